/*
 * Simple XML mapping of a call acknowledgment: name and uuid attributes plus an optional Return
 * element.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

// Used for processing the acknowledge message.
@Root
class FuncAck {
    @Attribute
    String name;
    @Attribute
    String uuid;
    @Element(required = false)
    XmlArg Return;
}
