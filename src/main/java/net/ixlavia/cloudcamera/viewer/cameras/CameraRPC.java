/*
 * Wraps remote calls from the viewer to the camera server over an XmlSync connection, and handles
 * the calls the server makes back into the viewer. Each outgoing call puts its arguments in a list
 * and calls CallRemoteFunction with a method name, the expected result class and a timeout in
 * milliseconds. It then turns a null or failing reply into false or null after logging. Incoming
 * XC handlers forward events to the single CameraUpdateReceiver stored by Init; events that arrive
 * before Init are logged but not forwarded.
 */
package net.ixlavia.cloudcamera.viewer.cameras;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlCallBackClass;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;

public class CameraRPC implements XmlCallBackClass{
    /**
     * Static and shared by all handlers; a later Init replaces the previous receiver.
     */
    private static CameraUpdateReceiver camUpdateCallback =null;

    public static void Init(CameraUpdateReceiver newCamUpdateCallback){
        camUpdateCallback = newCamUpdateCallback;
    }

    public static boolean RequestLiveView(XmlSync con, Long camID) {

        CamLogger.Info("Calling XCRequestStream");

        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(camID);

        // The reply is a numeric status, where negative values mean failure; null means the call
        // produced no usable result.
        Long result = (Long) con.CallRemoteFunction(true, 20000, "XCRequestStream", Long.class, paramsArrayList);

        // Null and negative replies both return false; -6 is the one code logged as "Camera not
        // connected".
        if (result == null || result<0) {
            if (result != null) {
                CamLogger.Info("XCRequestStream failed with result " + result);
                if (result==-6){
                    CamLogger.Error("Camera not connected");
                }
            }
            else CamLogger.Info("XCRequestStream failed");

            return false;
        }
        else {
            CamLogger.Info("XCRequestStream succeded");
            return true;
        }

    }

    public static boolean ClearLiveViewCamera(XmlSync con){
        CamLogger.Info("Calling XCStopStream");

        ArrayList<Object> paramsArrayList = new ArrayList<Object>();

        // Success needs a non-null reply that is also true.
        Boolean result = (Boolean) con.CallRemoteFunction(true, 20000, "XCStopStream", Boolean.class, paramsArrayList);

        if (result == null || !result) {
            CamLogger.Info("XCStopStream failed");
            return false;
        }
        else {
            CamLogger.Info("XCStopStream succeded");
            return true;
        }
    }

    /**
     * The ids are sent as one array parameter; the reply array is returned as received, or null on
     * failure.
     */
    public static CameraSettings[] GetCameraSettings(XmlSync con, Long [] ids){
        CamLogger.Info("Calling XCGetDeviceSettings");

        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(ids);

        CameraSettings[] settings = (CameraSettings[]) con.CallRemoteFunction(true, 20000, "XCGetDeviceSettings", CameraSettings[].class, paramsArrayList);

        if (settings == null) {
            CamLogger.Info("XCGetDeviceSettings failed");
            return null;
        }
        else CamLogger.Info("XCGetDeviceSettings succeded");

        return settings;
    }

    public static CamStatus[] GetCameraStatus(XmlSync con, Long [] ids){
        CamLogger.Info("Calling XCGetDeviceStatus");

        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(ids);

        // Uses a 30-second timeout, longer than the other calls here.
        CamStatus[] settings = (CamStatus[]) con.CallRemoteFunction(true, 30000, "XCGetDeviceStatus", CamStatus[].class, paramsArrayList);

        if (settings == null) {
            CamLogger.Info("XCGetDeviceStatus failed");
            return null;
        }
        else CamLogger.Info("XCGetDeviceStatus succeded");

        return settings;
    }


    public static boolean SetCameraSettings(XmlSync con, Long [] ids, CameraSettings[] settings){
        CamLogger.Info("Calling XCSetDeviceSettings");

        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(ids);
        paramsArrayList.add(settings);

        Boolean result = (Boolean) con.CallRemoteFunction(true, 10000, "XCSetDeviceSettings", Boolean.class, paramsArrayList);


        // Only a missing reply counts as failure; a reply of false still returns true.
        if (result == null) {
            CamLogger.Info("XCSetDeviceSettings failed");
            return false;
        }
        else return true;
    }

    /**
     * Handler invoked by the server; it acknowledges with true even when no receiver is
     * registered.
     */
    public boolean XCUpdateCameraSettings (long id, CameraSettings settings){
        if (camUpdateCallback!=null) camUpdateCallback.CameraSettingsChange(id, settings);
        return true;
    }

    public static boolean XCCameraDisconnect(final long id) {
        CamLogger.Info("Camera " + id + " has disconnected");

        if (camUpdateCallback!=null) camUpdateCallback.CameraDisconnect(id);
        return true;
    }

    public static boolean XCCameraConnect(final long id) {
        CamLogger.Info("Camera " + id + " has connected");

        if (camUpdateCallback!=null) camUpdateCallback.CameraConnect(id);
        return true;
    }

    /**
     * Returns null on failure, so callers must check before indexing.
     */
    public static Boolean[] AreCamerasConnected(XmlSync con, Long [] ids){
        CamLogger.Info("Calling XCAreCamerasConnected");

        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(ids);

        Boolean[] connected = (Boolean[]) con.CallRemoteFunction(true, 20000, "XCAreCamerasConnected", Boolean[].class, paramsArrayList);

        if (connected == null) {
            CamLogger.Info("XCAreCamerasConnected failed");
        }


        return connected;
    }



    public static boolean SetViewerCameras(XmlSync con, Long [] ids){
        CamLogger.Info("Calling XCSetViewerCameras");

        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(ids);

        // Like SetCameraSettings, only a null reply is treated as failure; timeout is 15 seconds.
        Boolean result = (Boolean) con.CallRemoteFunction(true, 15000, "XCSetViewerCameras", Boolean.class, paramsArrayList);


        if (result == null) {
            CamLogger.Info("XCSetViewerCameras failed");
            return false;
        }
        else return true;
    }


    public static boolean TriggerEvent(XmlSync con, long camID) {
        CamLogger.Info("Calling XCTriggerEvent");

        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(camID);

        Boolean result = (Boolean) con.CallRemoteFunction(true, 20000, "XCTriggerEvent", Boolean.class, paramsArrayList);

        // Fails on a missing reply or a reply of false.
        if (result == null || !result) {
            CamLogger.Info("XCTriggerEvent failed");
            return false;
        }
        else {
            CamLogger.Info("XCTriggerEvent succeded");
            return true;
        }

    }
}
