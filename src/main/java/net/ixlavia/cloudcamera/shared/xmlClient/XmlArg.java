/*
 * Wraps one call argument for Simple XML together with its encoded type name. Null becomes type
 * "Void" with no content. Non-arrays and primitive arrays are stored whole in item. Object arrays
 * are spread into list, and any nested array is wrapped as a child XmlArg so that it can be
 * rebuilt. GetArgs reverses this: it returns item if set, otherwise list rebuilt recursively into
 * an Object[], otherwise null.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="item")
class XmlArg
{
    @Attribute
    String type;                        //Type of argument

    @Element(required = false)
    Object item;                              //Object of argument

    @ElementList(entry="item", required = false)
    ArrayList<Object> list;                  //List of inline arrays

    public XmlArg(Object obj)
    {
        if(obj == null)
        {
            type = "Void";
            list = null;
            item = null;
        }
        else {
            type = XmlSync.EncodeType(obj.getClass());

            if (obj.getClass().isArray()) {
                if (obj.getClass().getComponentType().isPrimitive()) {
                    //Primitive array, stored as a single item
                    list = null;
                    item = obj;
                } else {
                    //Not a primitive array, so we need to do our thing
                    Object[] obArray = (Object[]) obj;
                    item = null;

                    list = new ArrayList<Object>();
                    for (int i = 0; i < obArray.length; ++i) {
                        // Elements must be non-null, since getClass() on a null element throws
                        // NullPointerException.
                        if (obArray[i].getClass().isArray()) {
                            list.add(new XmlArg(obArray[i]));
                        } else {
                            list.add(obArray[i]);
                        }
                    }
                }
            } else {
                list = null;
                item = obj;
            }
        }
    }

    /**
     * True only when the value is held in item; list-backed and "Void" arguments return false.
     */
    public boolean ReadValue()
    {
        return item != null;
    }
    XmlArg()
    {
    }
    /**
     * Example: new XmlArg(new Object[]{"a", new int[]{1}}) stores list ["a", XmlArg(item
     * int[]{1})], and this returns Object[]{"a", int[]{1}}; a String[] comes back as Object[], not
     * String[].
     */
    public Object GetArgs()
    {
        Object out = null;
        if(item != null) {
            out = item;
        }
        else if(list != null){
            out = new Object[list.size()];
            for(int i = 0; i < list.size(); ++i)
            {
                Object inArg = list.get(i);
                if(inArg.getClass() == XmlArg.class) {
                    ((Object[]) out)[i] = ((XmlArg)inArg).GetArgs();
                }
                else{
                    ((Object[]) out)[i] = inArg;
                }
            }
        }
        return out;
    }
}
