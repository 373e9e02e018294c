package net.ixlavia.cloudcamera.camera.unsigned;

/**
 * A number that NumberPack packs and unpacks as an unsigned 64-bit value.
 */
public class UnsignedLong extends Number {
    private final long value;

    public UnsignedLong(long value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }
}
