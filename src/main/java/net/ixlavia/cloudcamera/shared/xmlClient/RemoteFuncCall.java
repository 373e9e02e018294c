/*
 * Builds a description of a remote function call that Simple XML can serialize: a random UUID as a
 * string, the method name, each argument wrapped as an XmlArg and the return type wrapped as a
 * ReturnVar. Only the annotated fields go into the XML, so the UUID object and the return class
 * must be rebuilt from their strings after parsing. GetArgs turns the wrapped arguments back into
 * plain objects.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import java.util.ArrayList;
import java.util.UUID;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
class RemoteFuncCall {
    @Attribute
    String uuid;                        //UUID to uniquely identify



    @Attribute
    String name;                        //Function name

    @ElementList(entry="Arg")
    ArrayList<XmlArg> Args;             //List of function calls arguments

    @Element
    ReturnVar ReturnType;               //Return type

    UUID uuidVal;                       //object to access the id
    boolean acked;                      //Has the message been acked
    Long sentTime;                      //Timestamp when sent
    Long waitTime;                      //Maximum time to wait
    boolean sent;
    Object returnVal = null;

    /**
     * args must be non-null, though its entries may be null; they become "Void" arguments. The
     * uuid string is taken from uuidVal, so the two stay equal.
     */
    RemoteFuncCall(String method, Class<?> returnVar, ArrayList<Object> args, Long wait)
    {
        this.waitTime = wait;
        uuidVal = UUID.randomUUID();
        this.uuid = uuidVal.toString();
        this.name = method;
        Args = new ArrayList<XmlArg>();
        for(int i = 0; i < args.size(); ++i)
        {
            Object arg = args.get(i);
            Args.add(new XmlArg(arg));
        }
        ReturnType = new ReturnVar(returnVar);
    }
    /**
     * Returns one entry per Args element, in order; object arrays come back as Object[] rebuilt by
     * XmlArg.GetArgs.
     */
    public Object[] GetArgs()
    {
        ArrayList<Object> outArgs = new ArrayList<Object>();
        for(int i = 0; i < Args.size(); ++i)
        {
            XmlArg arg = Args.get(i);
            outArgs.add(arg.GetArgs());
        }
        return outArgs.toArray();
    }
    /**
     * Must be called after parsing, since uuidVal and ReturnType.clazz are not in the XML; a
     * malformed uuid makes UUID.fromString throw IllegalArgumentException.
     */
    public void ReadParameters()
    {
        uuidVal = UUID.fromString(uuid);
        ReturnType.ReadValue();
    }
    RemoteFuncCall()
    {
    }
}
