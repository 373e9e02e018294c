/*
 * Wraps one value in an exposed item field for Gson; GetArgs returns that value.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import com.google.gson.annotations.Expose;

class JsonArg {
    @Expose
    public Object item = null;

    public JsonArg() {
    }

    public JsonArg(Object item) {
        this.item = item;
    }

    public Object GetArgs() {
        return item;
    }
}
