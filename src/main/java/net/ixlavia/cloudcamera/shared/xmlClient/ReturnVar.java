/*
 * Carries a return type through Simple XML as the string from XmlSync.EncodeType; only that string
 * is serialized, so ReadValue must rebuild clazz after parsing.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
class ReturnVar
{
    @Attribute
    String type;
    Class<?> clazz;

    public ReturnVar(Class<?> returnClass)
    {
        clazz = returnClass;
        type = XmlSync.EncodeType(returnClass);
    }
    public boolean ReadValue()
    {
        clazz = XmlSync.DecodeType(type);
        return type != null;
    }
    public ReturnVar()
    {
    }

}
