package net.ixlavia.cloudcamera.camera.unsigned;

/**
 * A number that NumberPack packs and unpacks as an unsigned 16-bit value.
 */
public class UnsignedShort extends UnsignedNumber {
    public UnsignedShort(long value) {
        super(value);
    }
}
