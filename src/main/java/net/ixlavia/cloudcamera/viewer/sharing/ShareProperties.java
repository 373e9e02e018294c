/*
 * Describes one camera's share from an owner to a viewer, with an access level. Gson decodes it
 * from JSON as a single object or an array.
 */
package net.ixlavia.cloudcamera.viewer.sharing;

import com.google.gson.Gson;

public class ShareProperties {

    public static final int NOTHING = 0;
    public static final int VIEW = 1;
    public static final int CONTROL = 2;
    /**
     * OWNER is a separate marker value, not the next step after CONTROL.
     */
    public static final int OWNER = 999;
    public static final int UNKNOWN = -1;

    public String owner;
    public String viewer;
    public long camID;
    public int level;


     static public ShareProperties[] ArrayFromJson( String info ) {
        Gson gson = new Gson();
        return gson.fromJson( info, ShareProperties[].class);
    }

    static public ShareProperties FromJson( String info ) {
        Gson gson = new Gson();
        return gson.fromJson( info, ShareProperties.class);
    }
}
