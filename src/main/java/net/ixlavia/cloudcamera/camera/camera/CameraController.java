/*
 * Opens and configures a device camera through the android.hardware.Camera API, passes a share of
 * its preview frames to ImageProcessor, and switches the torch as recording and viewing change.
 * The expected order is AcquireCamera (opens the camera, sets parameters, allocates and queues
 * preview buffers), then StartCamera with a surface, then ReleaseCamera. All state is static, so
 * the CameraController instances created as camera and state callbacks share it, and cameraSync
 * guards access to the camera. onPreviewFrame lets through only some frames, using a divider that
 * adapts to the measured frame interval, and requeues a buffer after every frame.
 */
package net.ixlavia.cloudcamera.camera.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import net.ixlavia.cloudcamera.camera.images.CameraStateReceiver;
import net.ixlavia.cloudcamera.camera.images.ImageProcessor;
import net.ixlavia.cloudcamera.camera.images.StorageManager;
import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;

@SuppressWarnings({"deprecation", "HardCodedStringLiteral", "FieldCanBeLocal"})
public class CameraController implements Camera.PreviewCallback, Camera.AutoFocusCallback, CameraStateReceiver {
    // All buffers are queued at once on the first AddPreviewBuffer call after acquiring, and then
    // one is requeued per frame.
    private final static int numPreviewBuffers = 2;

    // Cached parameters that setCameraDisplayOrientation and SetFlashState apply again, so changes
    // made to this object build up across calls.
    static Camera.Parameters parameters = null;
    static Camera camera = null;
    static int camNumber = -1;
    static Object cameraSync = new Object();
    // A frame is passed on when the frame counter reaches this value; it is a float so it can move
    // in 0.1 steps.
    private static float previewDivider = 1; // used to slow down if the phone has bad preview performance
    private static int previewFrameCounter = 0;
    // Time of the last frame passed to ImageProcessor, not of the last frame received.
    private static long frameTime = Utility.GetUWTime();
    // Set only after startPreview succeeds; SetFlashState does nothing while it is false.
    static boolean cameraRunning = false;

    private static int previewWidth = 0;
    private static int previewHeight = 0;

    private static ArrayList<byte[]> previewBuffers = null;
    // -1 means no buffers have been queued with the current camera yet.
    private static int nextPreviewBuffer = -1;

    static boolean recording = false;
    static boolean viewing = false;
    static boolean supportsTorch = false;

    /**
     * Returns the id of the camera that is best suited to be used. A back-facing camera is
     * preferred, a front-facing one is only used when there is no back-facing camera
     *
     * @return the id of the camera
     */
    public static int GetBestCamera() {
        try {
            int numCams = Camera.getNumberOfCameras();
            if (numCams == 0) {
                CamLogger.Error("System has no cameras.");
                return -1;
            }
            // trolls through and selects the most appropriate camera out of all the ones available
            int firstBack = -1;
            int firstFront = -1;
            // Keeps the lowest index of each facing; cameras that are neither front nor back are
            // ignored.
            for (int cameraIndex = 0; cameraIndex < numCams; cameraIndex++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraIndex, cameraInfo);
                if (cameraInfo != null) {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        if (firstBack < 0) {
                            firstBack = cameraIndex;
                        }
                    } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (firstFront < 0) {
                            firstFront = cameraIndex;
                        }
                    }
                }
            }
            if (firstBack >= 0) {
                return firstBack;
            } else if (firstFront >= 0) {
                return firstFront;
            }
        } catch (Exception e) {
            CamLogger.Error("Exception finding camera: " + e.toString());
        }
        // Reached when there are no front or back cameras, or when a camera query throws.
        return -1;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        previewFrameCounter++;
        // E.g. with a divider of 1.3, the first frame leaves the counter at 1 (skipped) and the
        // second reaches 2 and is processed.
        if (previewFrameCounter >= previewDivider) {
            // adjust the divider to suit the performance of the phone without driving it mad
            long frameInterval = (Utility.GetUWTime() - frameTime);
            // Processed frames less than 100 ms apart raise the divider by 0.1. Above 1 it falls
            // by a whole step when it is over 2 and frames are more than 500 ms apart, otherwise
            // by 0.1 when frames are more than 200 ms apart.
            if (frameInterval < 100) {
                previewDivider += .1;
            }
            if (previewDivider > 1) {
                if ((previewDivider > 2) && (frameInterval > 500)) {
                    previewDivider--;
                } else if (frameInterval > 200) {
                    previewDivider -= .1;
                }
            }
            frameTime = Utility.GetUWTime();
            ImageProcessor.NewImage(data);
            previewFrameCounter = 0;
        }
        // Runs for skipped frames too; with setPreviewCallbackWithBuffer the camera only delivers
        // frames while a queued buffer is free.
        AddPreviewBuffer();
    }

    public static boolean AcquireCamera(@SuppressWarnings("SameParameterValue") int camID) {
        synchronized (cameraSync) {
            try {
                // Any instance works as a receiver because every field it touches is static.
                ImageProcessor.SetCameraStateReceiver(new CameraController());
                int numCams = Camera.getNumberOfCameras();
                if (numCams == 0) {
                    CamLogger.Error("System has no cameras.");
                    return false;
                }
                // Also rejects the -1 that GetBestCamera returns when it finds no camera.
                if (camID < 0 || camID >= numCams) {
                    return false;
                }

                camera = Camera.open(camID);
                camNumber = camID;
                camera.setPreviewCallbackWithBuffer(new CameraController());
                // Must come before SetupPreviewBuffers, which sizes buffers from the preview size
                // and format chosen here.
                SetupCameraParameters();
                SetupPreviewBuffers(numPreviewBuffers);
                AddPreviewBuffer();
                CamLogger.Info("Camera acquired");
                return true;
            } catch (Exception e) {
                CamLogger.Warn("Acquire camera fails");
                // Safe to call while cameraSync is held, since Java monitors are reentrant; a
                // half-set-up camera is closed.
                ReleaseCamera();
                CamLogger.Error("Setting up camera caused an exception: " + e.toString());
                return false;
            }
        }
    }

    public static boolean StartCamera(SurfaceHolder holder, Activity masterActivity) {
        synchronized (cameraSync) {
            if (camera != null) {
                try {
                    // Orientation and display are set before startPreview, and the preview size
                    // from SetupCameraParameters goes to ImageProcessor.
                    setCameraDisplayOrientation(masterActivity);
                    camera.setPreviewDisplay(holder);
                    ImageProcessor.SetCameraMaxRes(previewHeight, previewWidth);
                    // we can now also start the preview on the camera
                    camera.startPreview();
                    cameraRunning = true;
                    CamLogger.Info("Camera started");
                } catch (Exception e) {
                    cameraRunning = false;
                    CamLogger.Warn("StartCamera fails");
                    // A failed start releases the camera, so AcquireCamera must be called again
                    // before retrying.
                    ReleaseCamera();
                    CamLogger.Error(e, true);
                    return false;
                }
                return true;
            }
        }
        // Returned when no camera has been acquired.
        return false;
    }

    public static void ReleaseCamera() {
        synchronized (cameraSync) {
            if (camera == null) {
                return;
            }
            try {
                // Each step has its own try, so release is still attempted when stopPreview
                // throws.
                camera.stopPreview();
            } catch (Exception e) {
                CamLogger.Warn("stopPreview fails");
            }
            try {
                camera.release();
            } catch (Exception e) {
                CamLogger.Warn("release fails");
            }
            camera = null;
            cameraRunning = false;
            // The next camera gets all its buffers queued again.
            nextPreviewBuffer = -1;
        }
        CamLogger.Info("Camera released");
    }

    private static boolean SetupPreviewBuffers(int numBuffers) {
        // first lets get the size
        int previewFormatBytes = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
        if ((previewFormatBytes % 8) == 0) {
            previewFormatBytes = previewFormatBytes / 8;
        } else {
            previewFormatBytes = (previewFormatBytes / 8) + 1;
        }
        previewBuffers = new ArrayList<byte[]>();
        for (int i = 0; i < numBuffers; i++) {
            byte[] buffer = new byte[previewFormatBytes];
            previewBuffers.add(buffer);
        }
        // Always returns true.
        return true;
    }

    private static void AddPreviewBuffer() {
        synchronized (cameraSync) {
            if (camera != null) {
                if (nextPreviewBuffer == -1) {
                    // the first time this is called we will actually add all the buffers
                    for (int i = 0; i < previewBuffers.size(); i++) {
                        camera.addCallbackBuffer(previewBuffers.get(i));
                    }
                    nextPreviewBuffer = 0;
                } else {
                    // Requeues the buffers in turn, round-robin; any index outside the list is
                    // logged and nothing is queued.
                    if ((nextPreviewBuffer >= 0) && (nextPreviewBuffer < previewBuffers.size())) {
                        camera.addCallbackBuffer(previewBuffers.get(nextPreviewBuffer));
                        nextPreviewBuffer++;
                        if (nextPreviewBuffer >= previewBuffers.size()) {
                            nextPreviewBuffer = 0;
                        }
                    } else {
                        CamLogger.Warn("add preview buffer fail");
                    }
                }
            }
        }
    }

    /**
     * Adjusts the camera coordinate system to that of the orientation of the phone, and provides the
     * resulting orientation to the storage manager
     *
     * @param activity the activity so this can determine the current display orientation of the phone
     */
    public static void setCameraDisplayOrientation(Activity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        synchronized (cameraSync) {
            if (camera != null) {
                Camera.getCameraInfo(camNumber, info);
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                int result;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front camera: adds the display rotation and then mirrors, e.g. sensor 270
                    // and rotation 0 give 270, then (360 - 270) % 360 = 90.
                    result = ((info.orientation + degrees) % 360);
                    result = (360 - result) % 360;  // compensate the mirror
                } else {  // back-facing
                    // Back camera: subtracts the display rotation, e.g. sensor 90 and rotation 90
                    // give (0 + 360) % 360 = 0.
                    result = ((info.orientation - degrees) + 360) % 360;
                }
                camera.setDisplayOrientation(result);
                // Converts the display result for StorageManager, e.g. a result of 90 gives (450 -
                // 90) % 360 = 0 and 0 gives 90.
                StorageManager.SetOrientation(((450 - result) % 360)); // Need to update this information to the shared storage area
                // Applies the cached parameters again, including any flash mode set by
                // SetFlashState.
                camera.setParameters(parameters);
            }
        }
    }

    public static void DoAutoFocus() {
        synchronized (cameraSync) {
            if (camera != null) {
                // The completion callback onAutoFocus ignores its result.
                camera.autoFocus(new CameraController());
            }
        }
    }

    @TargetApi(14)
    private static void SetupIceCreamSandwichParameters() {
        // @TargetApi only silences lint; this runtime check keeps the API 14 lock calls off older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(true);
            }
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                parameters.setAutoWhiteBalanceLock(true);
            }
        }
    }

    private static void SetupCameraParameters() {
        synchronized (cameraSync) {
            if (camera != null) {
                // Starts from the camera's current parameters, so any value not set below stays at
                // the device default.
                parameters = camera.getParameters();
                parameters.setExposureCompensation(0);
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null) {
                    for (String mode : focusModes) {
                        // Auto focus is only chosen when the device lists it.
                        if (mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            break;
                        }
                    }
                }
                List<String> flashModes = parameters.getSupportedFlashModes();
                supportsTorch = false;
                if (flashModes != null) {
                    boolean supportsFlashTorch = false;
                    boolean supportsFlashOff = false;
                    for (String mode : flashModes) {
                        if (mode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            supportsFlashTorch = true;
                        }
                        if (mode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            supportsFlashOff = true;
                        }
                    }
                    // Torch counts as supported only when the device also offers off, so the light
                    // can be switched both ways.
                    if (supportsFlashOff && supportsFlashTorch) {
                        supportsTorch = true;
                    }
                }

                // sets zoom to nothing
                if (parameters.isZoomSupported()) {
                    parameters.setZoom(0);
                }
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                List<Camera.Size> prevSizes = parameters.getSupportedPreviewSizes();
                previewWidth = 0;
                previewHeight = 0;
                // Picks the largest height, breaking ties by width, e.g. 1280x720, 960x720 and
                // 640x480 yield 1280x720.
                for (int i = 0; i < prevSizes.size(); i++) {
                    if (prevSizes.get(i).height > previewHeight) {
                        previewHeight = prevSizes.get(i).height;
                        previewWidth = prevSizes.get(i).width;
                    } else if (prevSizes.get(i).height == previewHeight) {
                        if (prevSizes.get(i).width > previewWidth) {
                            previewHeight = prevSizes.get(i).height;
                            previewWidth = prevSizes.get(i).width;
                        }
                    }
                }
                parameters.setPreviewSize(previewWidth, previewHeight);
                // Android gives fps ranges scaled by 1000, so 10000 is 10 fps.
                List<int[]> previewFpsOptions = parameters.getSupportedPreviewFpsRange();
                int[] previewFps = null;
                for (int i = 0; i < previewFpsOptions.size(); i++) {
                    int[] fps = previewFpsOptions.get(i);
                    if (previewFps == null) {
                        previewFps = fps;
                    } else {
                        // The first range is kept. A later one is compared only when its maximum
                        // is under 12000 or under the current maximum; it wins if its maximum is
                        // closer to 10000, or equally close with a closer minimum. E.g.
                        // [15000,15000] then [7000,30000] (skipped) then [10000,10000] ends on
                        // [10000,10000].
                        if (fps[1] < 12000 || fps[1] < previewFps[1]) {
                            // we calculate if the fps is a better match than what we currently have
                            int myMinDiffTo10fps = Math.abs(previewFps[0] - 10000);
                            int myMaxDiffTo10fps = Math.abs(previewFps[1] - 10000);
                            int listMinDiffTo10fps = Math.abs(fps[0] - 10000);
                            int listMaxDiffTo10fps = Math.abs(fps[1] - 10000);
                            if (myMaxDiffTo10fps > listMaxDiffTo10fps) {
                                previewFps = fps;
                            } else if (myMaxDiffTo10fps == listMaxDiffTo10fps) {
                                if (myMinDiffTo10fps > listMinDiffTo10fps) {
                                    previewFps = fps;
                                }
                            }
                        }
                    }
                }
                if (previewFps != null) {
                    if (previewFps[1] > 10000) {
                        // Integer division, e.g. a 30000 maximum gives 35001 / 20000 = 1 and 40000
                        // gives 45001 / 20000 = 2.
                        previewDivider = (previewFps[1] + 5001) / (10000 * 2);
                    } else {
                        previewDivider = 1;
                    }
                    parameters.setPreviewFpsRange(previewFps[0], previewFps[1]);
                }
                parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);

                // NV21 is the format SetupPreviewBuffers reads back to size the buffers.
                parameters.setPreviewFormat(ImageFormat.NV21);
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    static void SetFlashState() {
        synchronized (cameraSync) {
            if ((camera != null) && cameraRunning && supportsTorch) {
                try {
                    // Runs on every call that gets past the checks above, even when the flash mode
                    // does not change.
                    ImageProcessor.LockOutMotion(5000);

                    // The cached parameters take the flash mode too, as setCameraDisplayOrientation
                    // applies them again.
                    if (SettingsRPC.ShouldFlashBeOn(recording, viewing)) {
                        Camera.Parameters p = parameters;
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(p);
                    } else {
                        Camera.Parameters p = parameters;
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(p);
                    }
                } catch (Exception e) {
                    CamLogger.Error(e, true);
                    // Any failure turns torch support off, so later calls skip the flash until the
                    // parameters are set up again.
                    supportsTorch = false;
                }
            }
        }
    }


    @Override
    public void ChangeRecordState(boolean nowRecording) {
        // The state is stored first because SetFlashState reads both flags to decide the torch.
        recording = nowRecording;
        SetFlashState();
    }

    @Override
    public void ChangeViewState(boolean nowViewing) {
        viewing = nowViewing;
        SetFlashState();
    }
}
