package net.ixlavia.cloudcamera.viewer;

import android.content.Context;

import net.ixlavia.cloudcamera.shared.AbstractAppActiveService;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.SharedInitialize;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.events.EventsListWrapper;
import net.ixlavia.cloudcamera.viewer.shared.NotificationHandler;
import net.ixlavia.cloudcamera.viewer.sharing.ShareListManager;

//Service that stops and starts the various background classes.
public class ViewerBackgroundService extends AbstractAppActiveService {
    /**
     * 2 h in milliseconds, 7,200,000.
     */
    static final long AuthTokenInterval = 2 * 60 * 60 * 1000;
    /**
     * 24 h in milliseconds, 86,400,000. This is the wait between messaging registration checks
     * while the thread is kept running.
     */
    static final long GCMIDInterval = 24 * 60 * 60 * 1000;
    /**
     * Net count of ManualResume calls minus ManualPause calls. Together with activityRunning it
     * decides whether the background thread should run.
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
    static Long lastClientAwakeTime = 0L;
    static boolean keepRunning = false;
    /**
     * After the last client leaves, services stay up for 120,000 ms (2 min) before stopping.
     */
    final static Long RUN_TIME_AFTER_LAST_CLIENT = 2 * 60 * 1000L;
    static Context context = null;


    //region AppActiveService OnResume/OnPause/ManualControl

    //Try not to do heavy stuff here, so basically all call control background
    public static void ManualResume(Context appContext)
    {
        synchronized (manualStartsLock)
        {
            // Only the first context supplied is kept; later ones are ignored.
            if(context == null)context = appContext;

            CamLogger.ReloadSettings(context);
            manualStarts++;
            CamLogger.Info("Viewer manual resume count now " + manualStarts);
            ControlBackground();
        }
    }
    public static void ManualPause(Context appContext)
    {
        synchronized (manualStartsLock) {
            if(context == null)context = appContext;
            manualStarts--;
            CamLogger.Info("Viewer manual pause count now " + manualStarts);
            ControlBackground();
        }
    }
    @Override
    protected void onAppPause() {
        CamLogger.Info("Viewer app pause");
        synchronized (manualStartsLock) {
            if(context == null)context = getApplicationContext();
            activityRunning = false;
            ControlBackground();
        }
    }
    @Override
    protected void onAppResume() {
        synchronized (manualStartsLock) {
            if(context == null)context = getApplicationContext();
            CamLogger.ReloadSettings(context);
            CamLogger.Info("Viewer app resume");
            activityRunning = true;
            ControlBackground();
        }
    }
    //endregion


    //region Background Control

    static void ControlBackground()
    {
            // Runs while any manual start is outstanding or the activity is visible. For example,
            // a count of 0 or less with the activity paused takes the stop path.
            boolean shouldBeRunning = (!(manualStarts <= 0 && !activityRunning));
            //If running time to keep running
            if(shouldBeRunning)
            {
                keepRunning = true;
                // At most one runner thread at a time; a new one starts only after the previous
                // one has stopped the services.
                if(!Utility.ThreadRunning(backGroundRunner))
                {
                    //Not running, start thread
                    backGroundRunner = new Thread(new Runnable()
                    {
                        @Override
                        public void run() {
                            RunnerTask();
                        }
                    });
                    backGroundRunner.start();
                }
            }
            //else set next stop time
            else{
                keepRunning = false;
                if(Utility.ThreadRunning(backGroundRunner)) {
                    // The stop time is set before notifying, so the woken runner counts the
                    // remaining grace from it.
                    lastClientAwakeTime = Utility.GetUWTime();
                    synchronized (backgroundNotifierObject)
                    {
                        // Wakes the runner from its long wait so it switches to the grace
                        // countdown.
                        backgroundNotifierObject.notify();
                    }
                }
            }
    }
    /**
     * Starts services, loops until keepRunning is false and the grace period has passed, then
     * stops them. A resume within the grace period keeps the same thread and services running.
     */
    static void RunnerTask()
    {
        Thread.currentThread().setName("Viewer Background Service");

        StartBackGround();
        //If there's any timer left
        while(keepRunning || Utility.GetUWTime() < lastClientAwakeTime + RUN_TIME_AFTER_LAST_CLIENT)
        {
            synchronized (backgroundNotifierObject) {
                try {
                    if (!keepRunning) {
                        //Thread run time remaining
                        Long waitTime = (lastClientAwakeTime + RUN_TIME_AFTER_LAST_CLIENT) - Utility.GetUWTime();

                        // A floor of 100 ms keeps the wait positive: wait(0) would block until
                        // notified, and a negative value throws.
                        if(waitTime < 100)waitTime = 100L;

                        backgroundNotifierObject.wait(waitTime);
                    } else {
                        //Will occasionaly need to verify the messaging ID is correct
                        backgroundNotifierObject.wait(ViewerBackgroundService.GCMIDInterval);
                        // Runs whenever the wait returns, whether it timed out or was notified.
                        NotificationHandler.CheckMessagingRegistration(context);

                    }
                } catch (Exception e) {
                    // Errors are logged and the loop continues, so one failure does not end the
                    // services.
                    CamLogger.Error(e, true);
                }
            }
        }
        // Reached only once the grace period has expired with no client.
        StopBackGround();
        // A resume that came after the loop ended found this thread still running and started
        // none, so the new thread is started here.
        synchronized (manualStartsLock)
        {
            backGroundRunner = null;
            if(keepRunning)ControlBackground();
        }
    }
    //endregion

    //region Class Start/Stop
    //Actually create / destroy various background processes
    static void StartBackGround()
    {
        CamLogger.ReloadSettings(context);
        CamLogger.Info("Starting Viewer Background Services");

        //Shared utilities
        SharedInitialize.Init(context);

        //Register CamInfo
        CamInfo.Register();
        //Initialise events list
        EventsListWrapper.Init(context);

        //Shared multi-cam within thread
        CameraListManager.Start(context);

        //Shared multi-share within thread
        ShareListManager.Start(context);

        CamLogger.Info("Viewer Background Services Started");
    }
    /**
     * Stops services in reverse order of startup.
     */
    static void StopBackGround()
    {
        CamLogger.Info("Stopping Viewer Background Services");
        //Shared multi-share within thread
        ShareListManager.Shutdown();

        //Shared multi-cam within thread
        CameraListManager.Shutdown();

        //Shared notification/event alert receiver
        EventsListWrapper.Shutdown();

        CamLogger.Info("Viewer Background Services Stopped");
    }
    //endregion
}
