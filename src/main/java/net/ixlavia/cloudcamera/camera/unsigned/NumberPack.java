/*
 * Converts between lists of numbers and little-endian byte arrays, with the runtime class of each
 * list element choosing how that element is encoded. UnPackNumbers uses its list only as a layout
 * template: it reads one value per element after skipping offset bytes. PackNumbers writes each
 * element's own value and can append raw trailing bytes. Both methods report failure by printing
 * to stderr and returning null rather than throwing, so callers must check for null.
 */
package net.ixlavia.cloudcamera.camera.unsigned;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class NumberPack {

    /**
     * Only each template element's type matters; its value is ignored. For example,
     * [UnsignedShort, Integer] with offset 2 reads an unsigned short and then an int, starting at
     * data[2].
     */
    public static ArrayList<Number> UnPackNumbers(ArrayList<Number> numbers, long offset, byte[] data) {
        ArrayList<Number> readNumbers = new ArrayList<>();

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStreamEndian dis = new DataInputStreamEndian(bais);
        try {
            dis.skip(offset);
            for (Number num : numbers) {
                if (num instanceof UnsignedInt) {
                    readNumbers.add(dis.readUnsignedIntLittle());
                } else if (num instanceof UnsignedByte) {
                    readNumbers.add(dis.readUnsignedByte());
                } else if (num instanceof UnsignedShort) {
                    readNumbers.add(dis.readUnsignedShortLittle());
                } else if (num instanceof Long) {
                    readNumbers.add(dis.readLongLittle());
                } else if (num instanceof Short) {
                    readNumbers.add(dis.readShortLittle());
                } else if (num instanceof Float) {
                    readNumbers.add(dis.readFloatLittle());
                } else if (num instanceof Integer) {
                    readNumbers.add(dis.readIntLittle());
                } else if (num instanceof UnsignedLong) {
                    readNumbers.add(dis.readLongLittle());
                } else if (num instanceof Double) {
                    readNumbers.add(dis.readDoubleLittle());
                } else {
                    // An element of any other type aborts the whole unpack, even if earlier values
                    // were read.
                    System.err.println("unknown number format");
                    return null;
                }
            }
        } catch (Exception e) {
            // Any exception from skip or a read discards the values read so far, so the caller
            // never gets a partial list.
            System.err.println("Failed to read numbers");
            return null;
        } finally {
            // Close failures are swallowed so they cannot replace the result already decided.
            try {
                dis.close();
            } catch (Exception e) {
            }
            try {
                bais.close();
            } catch (Exception e) {
            }
        }
        return readNumbers;
    }

    /**
     * Packs the numbers with nothing appended after them.
     */
    public static byte[] PackNumbers(ArrayList<Number> numbers) {
        return PackNumbers(numbers, null);
    }

    /**
     * Values are written in list order with no padding or type tags, so the reader must already
     * know the layout. For example, [Integer 1, Short 2] gives 01 00 00 00 02 00, and any
     * extradata follows these bytes.
     */
    public static byte[] PackNumbers(ArrayList<Number> numbers, byte[] extradata) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStreamEndian dos = new DataOutputStreamEndian(baos);
        try {
            for (Number num : numbers) {
                if (num instanceof UnsignedShort) {
                    dos.writeUnsignedShortLittle(num.intValue());
                } else if (num instanceof Long) {
                    dos.writeLongLittle(num.longValue());
                } else if (num instanceof Short) {
                    dos.writeShortLittle(num.shortValue());
                } else if (num instanceof Float) {
                    dos.writeFloatLittle(num.floatValue());
                } else if (num instanceof Integer) {
                    dos.writeIntLittle(num.intValue());
                } else if (num instanceof Integer) {
                    dos.writeIntLittle(num.intValue());
                } else if (num instanceof UnsignedLong) {
                    dos.writeLongLittle(num.longValue());
                } else {
                    System.err.println("unknown number format");
                    return null;
                }
            }
            if (extradata != null) {
                dos.writeBytes(extradata);
            }
            dos.close();
        } catch (Exception e) {
            System.err.println("Failed to convert numbers");
            return null;
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
            try {
                baos.close();
            } catch (Exception e) {
            }
        }
        // toByteArray still works here because closing a ByteArrayOutputStream has no effect on
        // its contents.
        return baos.toByteArray();
    }
}
