// Stand-in for the Facebook Android SDK 3.x; not the real SDK.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    /** The answer, or null when the request failed. */
    public GraphObject getGraphObject() {
        return graphObject;
    }
}
