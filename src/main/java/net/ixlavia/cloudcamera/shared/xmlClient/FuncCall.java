/*
 * Describes one remote call: a random UUID, the method name, each argument wrapped as a JsonArg,
 * and the expected return type as a ReturnVal. Gson writes only the @Expose fields when it is set
 * to exclude unmarked fields; the wait time, sent and acked flags, sent time and result are
 * unmarked.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.UUID;

class FuncCall {
    @Expose
    UUID uuid;
    @Expose
    String name;
    @Expose
    ArrayList<JsonArg> Args;
    @Expose
    ReturnVal ReturnType;
    Object returnVal = null;
    // How long to wait for the message to return
    Long waitTime;
    boolean sent, acked;
    Long sentTime;

    // singular constructor
    FuncCall(String method, Class<?> returnVar, ArrayList<Object> args, Long wait, GsonTypeAdapterFactory typeadaptor) {
        waitTime = wait;
        uuid = UUID.randomUUID();
        name = method;
        // Do arguments
        Args = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            Object arg = args.get(i);
            Args.add(new JsonArg(arg));
        }
        // Do return types
        ReturnType = new ReturnVal(returnVar, typeadaptor);
    }

    FuncCall() {
    }

    /**
     * Unwraps each JsonArg in order into a plain array.
     */
    public Object[] GetArgs() {
        ArrayList<Object> outArgs = new ArrayList<>();
        for (int i = 0; i < Args.size(); i++) {
            JsonArg arg = Args.get(i);
            outArgs.add(arg.GetArgs());
        }
        return outArgs.toArray();
    }
}
