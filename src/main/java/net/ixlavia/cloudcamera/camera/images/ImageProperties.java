/*
 * Holds the camera size and the four image levels derived from it as static state, and converts
 * between resolution levels, dimensions and raw NV21 buffer sizes. SetCameraResolution caps the
 * camera size at 1920x1080, derives the lower levels by halving, and picks the motion downscale
 * factor. Until it runs, the image size fields stay -1 while the levels keep their 1080p defaults.
 */
package net.ixlavia.cloudcamera.camera.images;

import android.graphics.Point;

public class ImageProperties
{

    public static Point highImageRes = new Point(1920, 1080);
    public static Point medImageRes = new Point(960, 540);
    public static Point lowImageRes = new Point(480, 270);
    public static Point thumbImageRes = new Point(240, 135);

    public static int cameraActualWidth = -1;
    public static int cameraActualHeight = -1;
    public static int cameraImageWidth = -1;
    public static int cameraImageHeight = -1;
    /**
     * Divisor from the capped camera size to the motion detection input size.
     */
    public static int motionResizeFactor = 8;

    private static boolean cameraResInitialized = false;

    public static int GetMotionInputHeight()
    {
        return cameraImageHeight / motionResizeFactor;
    }

    public static int GetMotionInputWidth()
    {
        return cameraImageWidth / motionResizeFactor;
    }

    public static boolean IsResolutionInitialized()
    {
        return cameraResInitialized;
    }

    /**
     * Example: for 1280x720 the levels are 1280x720, 640x360, 320x180 and 160x90; 720/8 = 90 and
     * 1280/8 = 160 are both above 64, so the factor is 8 and the motion input is 160x90.
     */
    public static void SetCameraResolution(int cameraHeight, int cameraWidth)
    {
        cameraActualWidth = cameraWidth;
        cameraActualHeight = cameraHeight;

        // Height and width are capped separately, so 1920x1200 becomes 1920x1080 and its aspect
        // changes.
        if (cameraHeight > 1080) cameraImageHeight = 1080;
        else cameraImageHeight = cameraHeight;
        if (cameraWidth > 1920) cameraImageWidth = 1920;
        else cameraImageWidth = cameraWidth;

        highImageRes = new Point(cameraImageWidth, cameraImageHeight);
        medImageRes = new Point(cameraImageWidth / 2, cameraImageHeight / 2);
        lowImageRes = new Point(cameraImageWidth / 4, cameraImageHeight / 4);
        thumbImageRes = new Point(cameraImageWidth / 8, cameraImageHeight / 8);

        // Picks the largest factor that keeps both motion dimensions above 64; 2 is used
        // otherwise, even when that leaves them at 64 or below.
        if (cameraImageHeight / 8 > 64 && cameraImageWidth / 8 > 64)
        {
            motionResizeFactor = 8;
        }
        else if (cameraImageHeight / 4 > 64 && cameraImageWidth / 4 > 64)
        {
            motionResizeFactor = 4;
        }
        else
        {
            motionResizeFactor = 2;
        }

        cameraResInitialized = true;
    }

    /**
     * Stream numbers 0 to 3 run from HIGH down to THUMB; any other number gives THUMB.
     */
    public static ImageResolution ConvertStreamNumToResolution(int stream)
    {
        switch (stream)
        {
            case 0:
                return ImageResolution.HIGH;
            case 1:
                return ImageResolution.MED;
            case 2:
                return ImageResolution.LOW;
            case 3:
            default:
                return ImageResolution.THUMB;
        }
    }

    /**
     * A full-size luma plane plus interleaved chroma at half size each way, rounded up: for
     * 240x135 that is 32400 + 120*68*2 = 48720 bytes.
     */
    private static int NV21DataSize(int Width, int Height)
    {
        return Width * Height + (((Width + 1) / 2) * ((Height + 1) / 2)) * 2;
    }

    public static int GetRawImageSize(ImageResolution res)
    {
        switch (res)
        {
            case THUMB:
                return NV21DataSize(thumbImageRes.x, thumbImageRes.y);
            case LOW:
                return NV21DataSize(lowImageRes.x, lowImageRes.y);
            case MED:
                return NV21DataSize(medImageRes.x, medImageRes.y);
            case HIGH:
            default:
                return NV21DataSize(highImageRes.x, highImageRes.y);
        }
    }

    /**
     * Number of halvings from the capped camera size to each level, matching the /2, /4 and /8 in
     * SetCameraResolution.
     */
    public static int GetResolutionScaleSteps(ImageResolution res)
    {
        switch (res)
        {
            case LOW:
                return 2;
            case MED:
                return 1;
            case HIGH:
                return 0;
            case THUMB:
            default:
                return 3;
        }
    }

    public static int GetWidth(ImageResolution res)
    {
        switch (res)
        {
            case LOW:
                return lowImageRes.x;
            case MED:
                return medImageRes.x;
            case HIGH:
                return highImageRes.x;
            case THUMB:
            default:
                return thumbImageRes.x;
        }
    }

    public static int GetHeight(ImageResolution res)
    {
        switch (res)
        {
            case LOW:
                return lowImageRes.y;
            case MED:
                return medImageRes.y;
            case HIGH:
                return highImageRes.y;
            case THUMB:
            default:
                return thumbImageRes.y;
        }
    }

    public static enum ImageResolution
    {
        THUMB,
        LOW,
        MED,
        HIGH
    }

    public static enum ImageDestination
    {
        PREROLL,
        UPLOAD
    }

}
