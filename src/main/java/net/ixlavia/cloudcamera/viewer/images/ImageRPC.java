package net.ixlavia.cloudcamera.viewer.images;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.xmlClient.CustomMessageReceiver;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlCallBackClass;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlSync;
import net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver;

public class ImageRPC implements CustomMessageReceiver, XmlCallBackClass {

    private static CameraUpdateReceiver updateCallback = null;

    public ImageRPC() {
    }

    public static void Init() {
        CamImage serverImage = new CamImage();
        XmlSync.RegisterClass(serverImage);
    }

    //register a callback to be called every time an image is received from the cloud
    public static void SetImageReceiver(CameraUpdateReceiver newImagecallback) {
        updateCallback = newImagecallback;
    }

    //obtain images for a given set of image IDs
    public static CamImage[] GetImages(XmlSync xmlSync, UUID[] imageIDs) {
        CamLogger.Info("Calling XCGetImages with " + imageIDs.length + " image IDs");
        //convert all the parameters to a paramsArrayList
        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(imageIDs);

        //call the XC...() function on the remote cloud service
        long startTime = Utility.GetUWTime();
        CamImage[] images = (CamImage[]) xmlSync.CallRemoteFunction(true, 20000, "XCGetImages", CamImage[].class, paramsArrayList);
        if (images != null) {
            int byteCount = 0;
            for (CamImage nextImage : images) {
                byteCount += nextImage.data.length;
            }
            long totalTime = Utility.GetUWTime() - startTime;
            CamLogger.Info("Got " + images.length + " images in " + totalTime + " ms. " + (images.length == 0 ? 0 : totalTime / images.length) + " ms per image");
            CamLogger.Info("Total data " + byteCount / 1024 + " KB. " + byteCount * 1000.0 / totalTime / 1024 + " KB/sec");
            CamLogger.Info("XCGetImages succeded");
        } else {
            CamLogger.Info("XCGetImages failed");
        }
        return images;
    }

    public static CamImage[] GetLatestImages(XmlSync xmlSync, Long[] camIDs) {
        CamLogger.Info("Calling XCGetLatestImages");
        //convert all the parameters to a paramsArrayList
        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(camIDs);

        //call the XC...() function on the remote cloud service
        CamImage[] images = (CamImage[]) xmlSync.CallRemoteFunction(true, 20000, "XCGetLatestImages", CamImage[].class, paramsArrayList);
        if (images == null) {
            CamLogger.Info("XCGetLatestImages failed");
        }
        return images;
    }

    //this function will notify the registered callback with any received images
    public static boolean XCReceiveImage(CamImage img) {
        if (updateCallback != null) {
            updateCallback.ImageUpdate(img);
        }
        return true;
    }

    //use this callback to de-serialize the image
    @Override
    public void ReceiveMessage(byte msgType, byte[] msg) {
        long startTime = Utility.GetUWTime();
        CamImage image = null;
        if (msgType == 4) {
            //get just the json part of the message
            //extract length
            int jsonLength = ByteBuffer.wrap(msg, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();

            //extract json
            try {
                image = CamImage.FromJson(new String(Arrays.copyOfRange(msg, 4, 4 + jsonLength), "UTF-8"));

                int pos = 4 + jsonLength;
                //motion blocks
                if (image.hasMotion) {
                    int motionLength = ByteBuffer.wrap(msg, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    pos += 4;
                    image.motionBlocks = Arrays.copyOfRange(msg, pos, pos + motionLength);
                    pos += motionLength;
                }

                //thumbnail
                if (image.hasThumb) {
                    int thumbLength = ByteBuffer.wrap(msg, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    pos += 4;
                    image.thumb = Arrays.copyOfRange(msg, pos, pos + thumbLength);
                    pos += thumbLength;
                }

                //data
                if (image.hasData) {
                    int dataLength = ByteBuffer.wrap(msg, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    pos += 4;
                    image.data = Arrays.copyOfRange(msg, pos, pos + dataLength);
                    pos += dataLength;
                }

                long gotImage = Utility.GetUWTime();
                if (gotImage-startTime>100) {
                    CamLogger.Info("Json decode took " + (gotImage-startTime) + " ms!!");
                }
            } catch (Exception ex) {
                CamLogger.Error("Unable to decode image from json.");
                CamLogger.Error(ex, false);
                return;
            }

            //notify the callback
            if (updateCallback != null) {
                updateCallback.ImageUpdate(image);
            }
        }
    }

    //request images for a given set of image IDs
    public static boolean RequestImages(XmlSync xmlSync, UUID[] imageIDs, boolean thumbsToo) {
        CamLogger.Info("Calling XCImageRequest with " + imageIDs.length + " image IDs");
        //convert all the parameters to a paramsArrayList
        ArrayList<Object> paramsArrayList = new ArrayList<Object>();
        paramsArrayList.add(imageIDs);
        paramsArrayList.add(thumbsToo);

        //call the XC...() function on the remote cloud service
        Boolean success = (Boolean) xmlSync.CallRemoteFunction(true, 20000, "XCImageRequest", Boolean.class, paramsArrayList);
        boolean retVal = false;
        if (success != null && success == true) {
            //image request was received successfully
            retVal = true;
            CamLogger.Info("XCImageRequest succeded");
        } else {
            CamLogger.Info("XCImageRequest failed");
        }

        //convert return data to bool
        return retVal;
    }


}
