/*
 * Adds little-endian readers to DataInputStream. Each one reads the big-endian value and reverses
 * its bytes. The unsigned forms then widen the result and mask it, and the float and double forms
 * reinterpret the reversed bits.
 */
package net.ixlavia.cloudcamera.camera.unsigned;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInputStream reads big-endian; these readers add the little-endian forms that
 * DataOutputStreamEndian writes (low byte first).
 */
public class DataInputStreamEndian extends DataInputStream {

    public DataInputStreamEndian(InputStream in) {
        super(in);
    }

    public final short readShortLittle() throws IOException {
        // Example: the bytes 0x34 0x12 come in as 0x3412 from readShort, and reversing them gives
        // 0x1234.
        return Short.reverseBytes(readShort());
    }

    public final int readUnsignedShortLittle() throws IOException {
        // Masking after widening turns -1 into 65535, so the result is always in 0..65535.
        return readShortLittle() & 0xFFFF;
    }

    public final int readIntLittle() throws IOException {
        return Integer.reverseBytes(readInt());
    }

    /**
     * 0 to 2^32-1.
     */
    public final long readUnsignedIntLittle() throws IOException {
        // The long mask keeps the int's sign bit as an ordinary bit, so -1 becomes 4294967295.
        return readIntLittle() & 0xFFFFFFFFL;
    }

    public final long readLongLittle() throws IOException {
        return Long.reverseBytes(readLong());
    }

    public final float readFloatLittle() throws IOException {
        return Float.intBitsToFloat(readIntLittle());
    }

    public final double readDoubleLittle() throws IOException {
        return Double.longBitsToDouble(readLongLittle());
    }
}
