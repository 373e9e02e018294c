package net.ixlavia.cloudcamera.camera.unsigned;

/**
 * A number that NumberPack packs and unpacks unsigned; the subclass gives the width.
 */
public abstract class UnsignedNumber extends Number {
    private final long value;

    UnsignedNumber(long value) {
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
