package net.ixlavia.cloudcamera.shared.xmlClient;

import java.util.UUID;

import org.simpleframework.xml.transform.Transform;

/**
 * Stores UUIDs for Simple XML in their standard text form.
 */
public class UUIDTransform implements Transform<UUID> {
    @Override
    public UUID read(String value) throws Exception {
        return UUID.fromString(value);
    }

    @Override
    public String write(UUID value) throws Exception {
        return value.toString();
    }
}
