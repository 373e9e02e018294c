// Stand-in for the Facebook Android SDK 3.x; not the real SDK.
package com.facebook.model;

import org.json.JSONObject;

/** A user as /me answers it: {"id": ..., "name": ...}. */
public class GraphUser extends GraphObject {
    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getInnerJSONObject().optString("id", null);
    }

    public String getName() {
        return getInnerJSONObject().optString("name", null);
    }
}
