package net.ixlavia.cloudcamera.shared.xmlClient;

/**
 * Declares no members, so implementing it adds no methods to write.
 */
public interface XmlPayload {
    //Marker interface for payload classes
}
