/*
 * Simple XML transform that stores byte arrays as Base64 text; writing null gives an empty string,
 * and reading hands the text to the decoder.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import biz.source_code.base64Coder.Base64Coder;
import org.simpleframework.xml.transform.Transform;

public class ByteArrayTransform implements Transform<byte[]> {
    @Override
    public byte[] read(String value) throws Exception {
        return Base64Coder.decode(value);
    }

    @Override
    public String write(byte[] value) throws Exception {
        return (value == null ? "" : new String(Base64Coder.encode(value)));
    }
}
