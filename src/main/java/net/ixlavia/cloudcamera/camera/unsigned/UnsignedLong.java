package net.ixlavia.cloudcamera.camera.unsigned;

/**
 * A number that NumberPack packs and unpacks as an unsigned 64-bit value.
 */
public class UnsignedLong extends UnsignedNumber {
    public UnsignedLong(long value) {
        super(value);
    }
}
