/*
 * Holds a FuncCall and an RFuncAck as exposed Gson fields; either may be null.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import com.google.gson.annotations.Expose;

class JsonMessage {
    @Expose
    FuncCall FuncCall;
    @Expose
    RFuncAck FuncAck;
}
