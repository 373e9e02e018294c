/*
 * Groups cameras served by one server address with the CameraClient for that server; the CamInfo
 * constructor copies the server but does not add that camera to cams.
 */
package net.ixlavia.cloudcamera.viewer.cameras;

import java.util.ArrayList;

class ViewConnection {
    CameraClient client=null;
    ArrayList<CamInfo> cams=new ArrayList<CamInfo>();
    String server;

    public ViewConnection(String newserver) {
        super();
        this.server = newserver;
    }

    public ViewConnection(CamInfo exampleCam){
        this.server = exampleCam.server;
    }
};
