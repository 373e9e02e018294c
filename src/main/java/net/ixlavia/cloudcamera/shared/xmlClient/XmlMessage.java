package net.ixlavia.cloudcamera.shared.xmlClient;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Both elements are optional, so a message may carry either one or neither.
 */
@Root
class XmlMessage
{
    @Element(required = false)
    RemoteFuncCall FuncCall;            //Message is a function call

    @Element(required = false)
    FuncAck FuncAck;                    //Message is a function call result ack
}
