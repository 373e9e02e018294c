/*
 * Extends DataOutputStream with writers that put the lowest byte first, which NumberPack uses to
 * build little-endian byte arrays.
 */
package net.ixlavia.cloudcamera.camera.unsigned;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutputStream writes big-endian; these writers add little-endian forms that write straight to
 * the wrapped stream and add to written themselves, or go through writeLong, which counts, so
 * size() counts each of their bytes once.
 */
public class DataOutputStreamEndian extends DataOutputStream {

    public DataOutputStreamEndian(OutputStream out) {
        super(out);
    }

    public void writeByteLittle(int val) throws IOException {
        out.write((val) & 0xFF);
        written++;
    }

    /**
     * Overloads the inherited String form: the whole array goes out unchanged, and its length is
     * added to the count.
     */
    public void writeBytes(byte[] bytes) throws IOException {
        out.write(bytes);
        written += bytes.length;
    }

    public final void writeDoubleLittle(double val) throws IOException {
        writeLongLittle(Double.doubleToLongBits(val));
    }

    public final void writeFloatLittle(float val) throws IOException {
        writeIntLittle(Float.floatToIntBits(val));
    }

    /**
     * The low byte goes first, so 0x12345678 is written as 78 56 34 12.
     */
    public final void writeIntLittle(int val) throws IOException {
        out.write((val >>> 0) & 0xFF);
        out.write((val >>> 8) & 0xFF);
        out.write((val >>> 16) & 0xFF);
        out.write((val >>> 24) & 0xFF);
        written += 4;
    }

    /**
     * Reversing the bytes and passing them to the big-endian writeLong gives little-endian order:
     * 0x0102030405060708 is written as 08 07 06 05 04 03 02 01.
     */
    public final void writeLongLittle(long val) throws IOException {
        long valrev = Long.reverseBytes(val);
        writeLong(valrev);
    }

    /**
     * Values below zero are refused with an IOException. Anything else is written exactly as
     * writeLongLittle would write it.
     */
    public final void writeUnsignedLongLittle(long val) throws IOException {
        if (val < 0) {
            throw new IOException("cannot write negative numbers as unsigned");
        }
        long valrev = Long.reverseBytes(val);
        writeLong(valrev);
    }

    /**
     * Only the low 16 bits are written, so 0x12345 goes out as 45 23 and the 1 is dropped.
     */
    public final void writeShortLittle(int val) throws IOException {
        out.write((val >>> 0) & 0xFF);
        out.write((val >>> 8) & 0xFF);
        written += 2;
    }

    public final void writeUnsignedShortLittle(int val) throws IOException {
        out.write((val >>> 0) & 0xFF);
        out.write((val >>> 8) & 0xFF);
        written += 2;
    }

}
