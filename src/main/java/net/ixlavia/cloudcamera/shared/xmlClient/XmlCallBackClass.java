package net.ixlavia.cloudcamera.shared.xmlClient;

/**
 * Declares no members, so implementing it adds no methods to write.
 */
public interface XmlCallBackClass {
    //Marker interface for callback classes
}
