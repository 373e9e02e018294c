package net.ixlavia.cloudcamera.camera;

import android.content.Context;

import net.ixlavia.cloudcamera.camera.images.ImageClient;
import net.ixlavia.cloudcamera.camera.images.ImageProcessor;
import net.ixlavia.cloudcamera.camera.settings.SettingsClient;
import net.ixlavia.cloudcamera.shared.AbstractAppActiveService;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.SharedInitialize;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.shared.NotificationHandler;

/**
 * Keeps the camera services running while the activity is in the foreground or manual starts are
 * outstanding. They continue for RUN_TIME_AFTER_LAST_CLIENT after the last client leaves.
 */
public class CameraBackgroundService extends AbstractAppActiveService {
    final static long GCMIDInterval = 1000 * 60 * 60 * 24;
    /**
     * Net count of ManualResume minus ManualPause, so the calls must be paired. It is not clamped
     * at zero.
     */
    static Integer manualStarts = 0;
    /**
     * Guards manualStarts, activityRunning and the runner; manualStarts itself can't, as each ++ or
     * -- makes it a different object.
     */
    static final Object manualStartsLock = new Object();
    static boolean activityRunning = false;
    static Thread backGroundRunner = null;
    static Object backgroundNotifierObject = new Object();
    static Long lastClientAwakeTime = 0l;
    static boolean keepRunning = false;
    /**
     * A grace period of 60000 ms after the last client leaves.
     */
    final static Long RUN_TIME_AFTER_LAST_CLIENT = 1000l * 60;
    static Context context = null;

    public static void ManualResume(final Context appContext) {
        CamLogger.Info("Camera manual resume");
        synchronized (manualStartsLock) {
            if (context == null) {
                context = appContext;
            }
            manualStarts++;
            ControlBackground();
        }
    }

    public static void ManualPause(final Context appContext) {
        CamLogger.Info("Camera manual pause");
        synchronized (manualStartsLock) {
            manualStarts--;
            ControlBackground();

        }
    }

    @Override
    protected void onAppPause() {
        CamLogger.Info("Camera app pause");
        synchronized (manualStartsLock) {
            activityRunning = false;
            ControlBackground();
        }
    }

    @Override
    protected void onAppResume() {
        CamLogger.Info("Camera app resume");
        synchronized (manualStartsLock) {
            if (context == null) {
                context = this.getApplicationContext();
            }
            activityRunning = true;
            ControlBackground();
        }

    }

    /**
     * Callers hold manualStartsLock. When no client remains, the stop time is recorded and
     * the runner is woken so it switches from an untimed wait to a timed one.
     */
    static void ControlBackground() {
        boolean isRunning = false;
        if ((manualStarts > 0) || activityRunning) {
            isRunning = true;
        }
        if (isRunning) {
            keepRunning = true;
            if (!Utility.ThreadRunning(backGroundRunner)) {
                backGroundRunner = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RunnerTask();
                    }
                });
                backGroundRunner.start();
            }
        } else {
            keepRunning = false;
            if (Utility.ThreadRunning(backGroundRunner)) {
                // Set before notify, so the woken runner computes its wait from this time.
                lastClientAwakeTime = Utility.GetUWTime();
                synchronized (backgroundNotifierObject) {
                    backgroundNotifierObject.notify();

                    NotificationHandler.CheckMessagingRegistration(context);

                }
            }
        }
    }

    static void RunnerTask() {
        Thread.currentThread().setName("Camera Background Service");
        StartBackGround();

        // Keep the services up while a client is active, and for a while after the last one left
        while (keepRunning || (Utility.GetUWTime() < (lastClientAwakeTime + RUN_TIME_AFTER_LAST_CLIENT))) {
            synchronized (backgroundNotifierObject) {
                try {
                    if (!keepRunning) {
                        // Example: 60000 ms window minus 20000 ms already elapsed gives a 40000 ms
                        // wait. The 100 ms floor avoids wait(0), which waits forever, and negative
                        // waits, which throw.
                        Long waitTime = (lastClientAwakeTime + RUN_TIME_AFTER_LAST_CLIENT) - Utility.GetUWTime();
                        if (waitTime < 100) {
                            waitTime = 100l;
                        }
                        backgroundNotifierObject.wait(waitTime);
                    } else {
                        // An untimed wait; only a notify from ControlBackground ends it.
                        backgroundNotifierObject.wait();
                    }
                } catch (final Exception e) {
                    CamLogger.Error(e, true);
                }
            }
        }
        // Once the loop ends the services stop. A later resume starts a new thread and calls
        // StartBackGround again; a resume that came after the loop ended found this thread still
        // running and started none, so the new thread is started here.
        StopBackGround();
        synchronized (manualStartsLock) {
            backGroundRunner = null;
            if (keepRunning) {
                ControlBackground();
            }
        }

    }

    static void StartBackGround() {
        CamLogger.Info("Starting Camera Background Services");
        SharedInitialize.Init(context);
        CamInfo.Register();
        ImageClient.Init(context);
        SettingsClient.Run();
        ImageClient.Run();
        ImageProcessor.Start(context);

        CamLogger.Info("Camera Background Services Started");
    }

    static void StopBackGround() {
        CamLogger.Info("Stopping Camera Background Services");
        ImageClient.Shutdown();
        SettingsClient.Shutdown();
        ImageProcessor.Shutdown();

        CamLogger.Info("Camera Camera Services Stopped");

    }

}
