/*
 * Runs motion detection on preview frames through native code on its own worker thread. NewData
 * marks a frame as ready, but only once ReConfigureMotion has set up the native detector; until
 * the image resolution and settings are ready it retries that setup at most every 2000 ms.
 * Processor waits on syncObject, copies the luminosity buffer under the camera image lock, runs
 * the native detector and hands the output, and any detection, to the MotionListener. syncObject
 * guards newImage, motionInput and the native calls, and is also the wait/notify monitor. Start
 * launches the thread; Shutdown sets the flag and wakes the thread until it exits.
 */
package net.ixlavia.cloudcamera.camera.alerts;

import net.ixlavia.cloudcamera.camera.images.ImageProperties;
import net.ixlavia.cloudcamera.camera.images.StorageManager;
import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;

@SuppressWarnings({"AccessStaticViaInstance", "HardCodedStringLiteral"})
public class MotionDetect {
    private static int minBlocks;
    private static Thread detectThread = null;
    // Set by NewData and cleared by Processor, so several frames that arrive before one pass lead
    // to just one detection pass.
    private static boolean newImage = false;
    // While null, detection still runs but nobody receives its output.
    private static MotionListener motionTarget = null;
    static Object syncObject = new Object();
    private static boolean shutdown = true;

    // Sets up the native detector with the input size, block size, minimum block count, luminosity
    // threshold and per-block enable map.
    private static native void motionSettings(int width, int height, int blockWidth, int blockHeight, int minBlocks, float pixDifference, byte[] blockEnabled);

    private static native void getMotionBuffer(byte[] luminosityBuffer);

    // Fills output with the per-frame detection result and returns true when the detector reports
    // motion.
    private static native boolean motionTaskRun(byte[] input, byte[] output);

    // Not synchronized; the worker thread reads this field on each pass.
    public static void SetMotionTarget(MotionListener newMotionTarget) {
        motionTarget = newMotionTarget;
    }

    static {
        // Runs once at class load, before any native method above can be called; a missing library
        // throws UnsatisfiedLinkError here.
        System.loadLibrary("motion");
        System.loadLibrary("native");
    }

    private static byte[] motionInput = null;
    // The same 512-byte array is reused for every frame, so a listener that keeps it sees it
    // overwritten on the next pass.
    private static byte[] motionOutput = new byte[512];
    // Stays false until ReConfigureMotion succeeds; before then NewData drops frames and retries
    // the setup instead.
    private static boolean motionSettingsValid = false;
    private static long lastMotionSettingsReadyCheck = 0;

    public static boolean Start() {
        shutdown = false;
        detectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Processor();
            }
        });
        detectThread.start();
        return true;
    }

    public static void Shutdown() {
        shutdown = true;
        // Notifies again on each loop because the thread may be busy in a detection pass, not
        // waiting, when one notify is sent.
        while (Utility.ThreadRunning(detectThread)) {
            synchronized (syncObject) {
                syncObject.notify();
            }
            Utility.Sleep(200);
        }
    }

    // Does nothing until both the resolution and the settings are ready, and may be called again
    // to push new settings.
    public static void ReConfigureMotion() {
        if (ImageProperties.IsResolutionInitialized() && SettingsRPC.SettingsValid()) {
            synchronized (syncObject) {
                motionSettings( //
                    ImageProperties.GetMotionInputWidth(), //
                    ImageProperties.GetMotionInputHeight(), //
                    64, 64, // memblock resolution (should match native memblock res)
                    SettingsRPC.GetMotionMinBlocks(), // min number of difference mem blocks to recognize movement
                    SettingsRPC.GetMotionThreshold(), // % difference in luminosity of pixels to join mem block movement
                    SettingsRPC.GetMotionEnabledBlocks() // block map
                );
                // One byte per pixel of the motion input, e.g. 320 x 240 gives 76,800 bytes; it is
                // reallocated on every reconfiguration.
                motionInput = new byte[ImageProperties.GetMotionInputHeight() * ImageProperties.GetMotionInputWidth()];
                motionSettingsValid = true;
            }
        }
    }

    public static void NewData() {
        synchronized (syncObject) {
            if (motionSettingsValid) {
                newImage = true;
                // The worker is only woken while running; after Shutdown the flag is still set but
                // nobody waits on it.
                if (shutdown == false) {
                    syncObject.notify();
                }
            }
        }
        if (!motionSettingsValid) {
            // Throttles setup attempts so frames arriving before setup is possible retry at most
            // once every 2000 ms.
            if ((Utility.GetUWTime() - lastMotionSettingsReadyCheck) > 2000) {
                lastMotionSettingsReadyCheck = Utility.GetUWTime();
                ReConfigureMotion();
            }
        }
    }

    private static void Processor() {
        Thread.currentThread().setName("Movement Detector");
        while (!shutdown) {
            boolean performDetect = false;
            synchronized (syncObject) {
                if (newImage) {
                    performDetect = true;
                    newImage = false;
                }
            }
            if (performDetect) {
                // If the camera image lock isn't obtained, this frame is skipped with a warning.
                // The unlock sits in finally so a failing copy can't leave the image locked. The
                // copy and the run share one hold of syncObject, so ReConfigureMotion can't
                // replace motionInput between them.
                if (StorageManager.LockCamImage(150)) {
                    boolean detected;
                    synchronized (syncObject) {
                        try {
                            getMotionBuffer(motionInput);
                        } finally {
                            StorageManager.UnLockCamImage();
                        }
                        detected = motionTaskRun(motionInput, motionOutput);
                    }
                    if (motionTarget != null) {
                        // Every processed frame is reported, whether or not motion was detected.
                        motionTarget.MotionUpdate(motionOutput);
                    }
                    if (detected) {
                        CamLogger.Info("Detected motion");
                        if (motionTarget != null) {
                            motionTarget.MotionDetected();
                        }
                    }
                } else {
                    CamLogger.Warn("Motion buffer unable to lock");
                }
            }
            synchronized (syncObject) {
                // A frame that came during the pass above is taken at once.
                if (shutdown == false && !newImage) {
                    try {
                        // Object.wait takes milliseconds, so the thread wakes at least every 10 s
                        // to check shutdown even when no frames arrive.
                        syncObject.wait(10000);
                    } catch (InterruptedException e) {
                        CamLogger.Error(e, true);
                    }
                }
            }
        }
    }
}
