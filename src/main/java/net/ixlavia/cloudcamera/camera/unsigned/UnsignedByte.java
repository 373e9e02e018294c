package net.ixlavia.cloudcamera.camera.unsigned;

/**
 * A number that NumberPack packs and unpacks as an unsigned 8-bit value.
 */
public class UnsignedByte extends UnsignedNumber {
    public UnsignedByte(long value) {
        super(value);
    }
}
