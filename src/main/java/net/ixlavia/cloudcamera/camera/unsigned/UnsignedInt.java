package net.ixlavia.cloudcamera.camera.unsigned;

/**
 * A number that NumberPack packs and unpacks as an unsigned 32-bit value.
 */
public class UnsignedInt extends UnsignedNumber {
    public UnsignedInt(long value) {
        super(value);
    }
}
