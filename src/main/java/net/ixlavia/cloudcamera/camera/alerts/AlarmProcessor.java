package net.ixlavia.cloudcamera.camera.alerts;

import java.util.ArrayList;

import net.ixlavia.cloudcamera.camera.settings.SettingsListener;
import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.rules.ActionHandler;
import net.ixlavia.cloudcamera.shared.rules.CamRule;

/**
 * The camera processor is responsible for checking the various responses from
 * detection and using those to trigger alerts
 *
 */
public class AlarmProcessor implements SettingsListener {
    private static Thread alarmThread = null;
    /**
     * ruleLock guards the rules list and every rule's trigger state, and is also the monitor that
     * Start and TriggerLoop wait on; Shutdown notifies it to cut those waits short.
     */
    private static Object ruleLock = new Object();
    private static boolean shutdown = true;
    /**
     * Motion reported before this time is dropped rather than queued; SettingsUpdated sets it 3000
     * ms ahead.
     */
    private static long manualLockoutUntil = 0;
    private static ArrayList<CamRule> rules = new ArrayList<CamRule>(); // the current list of rules for alerts

    /**
     * Initializes everything and starts the thread running
     */
    public static void Start() {
        // Cleared before the wait loop so that a Shutdown issued while settings are still invalid
        // makes Start return without creating the thread.
        shutdown = false;
        SettingsRPC.AddListener(new AlarmProcessor());
        // Blocks the caller, polling every 500 ms, until settings are valid.
        while (!SettingsRPC.SettingsValid()) {
            synchronized (ruleLock) {
                if (!shutdown) {
                    try {
                        ruleLock.wait(500);
                    } catch (InterruptedException e) {
                        CamLogger.Error(e, true);
                    }
                }
            }
            if (shutdown) {
                return;
            }
        }
        // Taken only once settings are valid; later changes arrive through SettingsUpdated.
        rules = SettingsRPC.GetCurrentRules();
        alarmThread = new Thread(new Runnable() {
            @Override
            public void run() {
                TriggerLoop();
            }
        });
        alarmThread.start();
    }

    /**
     * Called to bring all operations to a stop
     */
    public static void Shutdown() {
        shutdown = true;
        // Keeps notifying until the thread ends, because a single notify can land before the
        // thread has entered its wait.
        while (Utility.ThreadRunning(alarmThread)) {
            synchronized (ruleLock) {
                ruleLock.notify();
            }
            Utility.Sleep(200);
        }
    }

    /**
     * Called by the motion detector to indicate that some movement was detected
     */
    public static void MotionTriggered() {
        if (Utility.GetUWTime() < manualLockoutUntil) {
            CamLogger.Info("Manual lockout on motion");
        } else {
            CamRule.MotionTriggered();
        }
    }

    /**
     * Supplies the back method to call various action handlers that actually do something about motion
     *
     * @param callback the handler to receive the prearranged callbacks
     */
    public static void SetActionHandler(ActionHandler callback) {
        CamRule.SetActionHandler(callback);
    }

    /**
     * Loops through all the rules and processes triggers and timeouts
     */
    private static void TriggerLoop() {
        Thread.currentThread().setName("Alarm Manager");
        // One pass about every 100 ms plus processing time.
        while (!shutdown) {
            long timenow = Utility.GetUWTime();
            synchronized (ruleLock) {
                // Read once per pass so every rule in the pass sees the same armed state.
                boolean alarmEnabled = SettingsRPC.GetCameraArmed();
                // check for triggering and timeouts
                for (int ruleNo = 0; ruleNo < rules.size(); ruleNo++) {
                    CamRule rule = rules.get(ruleNo);
                    if (rule.enabled && rule.CheckTriggered(timenow)) {
                        // A rule counts only when its flag matches the disarmed state: flag true
                        // means it triggers only while disarmed, flag false only while armed.
                        if (rule.onlyActiveWhenCameraOff == !alarmEnabled) {
                            if (rule.triggered == false) {
                                CamLogger.Info("Rule " + ruleNo + " first trigger");
                                rule.triggered = true;
                                rule.firstTrigger = timenow;
                            } else {
                                CamLogger.Info("Rule " + ruleNo + " extra trigger");
                            }
                            rule.lastTrigger = timenow;
                        }
                    }
                    // A trigger stays held only while CheckTriggered keeps reporting. For example,
                    // with lastTrigger at 1000 the rule resets on the first pass after 1500, about
                    // five passes at the 100 ms period.
                    if (rule.triggered && // if the rule is triggered
                        (timenow - rule.lastTrigger) > 500) // but has expired
                    { // we can conclude we need to reset - this timeout depends on trigger being held on
                        rule.triggered = false;
                        CamLogger.Info("Rule " + ruleNo + " timed out after " + (timenow - rule.firstTrigger) + " msecs, min is " + rule.minActive + " ms\n");
                        rule.triggered = false;
                    }


                    // fire the action if needed
                    if (rule.enabled &&
                        rule.triggered &&
                        rule.onlyActiveWhenCameraOff == !alarmEnabled)

                    {
                        boolean offlineMode=false; // we have to decide whether the rule is tiggering when the camer alarm is deactivated
                        if (rule.onlyActiveWhenCameraOff && !alarmEnabled) // if the rule should only be active when cam is off, it is only possible if it isnt armed
                        {
                            offlineMode = true; // set the offline flag
                        }


                        // minActive below 150 ms counts as none. With a delay, each triggered pass
                        // pushes delayTrigger forward, so the action runs delay ms after the last
                        // triggered pass.
                        if (rule.minActive < 150) // no min active
                        {
                            CamLogger.Info("Perform rule " + ruleNo + " with no min active");
                            if (rule.delay > 0) {
                                CamLogger.Info("Delaying rule " + rule);
                                rule.delayTrigger = rule.delay + timenow;
                                rule.delayTriggeredByOverride = offlineMode; // we need this in order not to loose this information
                            } else {
                                rule.PerformAction(timenow,offlineMode);
                            }
                        } else if ((timenow - rule.firstTrigger) > rule.minActive) // processing active trigger
                        {
                            CamLogger.Info("Perform rule " + ruleNo + " after " + rule.delay + " delay triggered for " + (timenow - rule.firstTrigger) + "  > " + rule.minActive + " msecs");
                            if (rule.delay > 0) {
                                // A delay is scheduled only when the rule isn't already running; a
                                // running rule acts at once. delayTrigger <= 0 means none is
                                // pending, so a pending delay is not restarted.
                                if (rule.RuleRunning(timenow) == false) {
                                    if (rule.delayTrigger <= 0) // hasnt been triggered yet
                                    {
                                        CamLogger.Info("Delaying rule " + ruleNo);
                                        rule.delayTrigger = rule.delay + timenow;
                                        rule.delayTriggeredByOverride = offlineMode;
                                    }
                                } else {
                                    rule.PerformAction(timenow,offlineMode);
                                }
                            } else {
                                rule.PerformAction(timenow,offlineMode);
                            }
                        }
                    } else {
                        // Clearing here means a later match records a fresh firstTrigger, so
                        // minActive is measured from that match.
                        rule.triggered = false;
                    }

                    // trigger timed out delayed alerts
                    if ((rule.delayTrigger > 0) && (rule.delayTrigger < timenow)) {
                        CamLogger.Info("Running rule " + rule + " delayed by " + rule.delay);
                        rule.delayTrigger = -1;
                        rule.PerformAction(timenow,rule.delayTriggeredByOverride);
                        rule.delayTriggeredByOverride = false;
                    }
                }
            } // end of synchronized block

            // we can go sleep knowing that we wont necesarily have the report to us about additional movements
            // but thats okay because we are only interested in longer triggers
            synchronized (ruleLock) {
                if (shutdown == false) {
                    try {
                        ruleLock.wait(100);
                    } catch (InterruptedException e) {
                        CamLogger.Error(e, true);
                    }
                }
            }
        }

    }

    /**
     * Called when rules have changed
     */
    @Override
    public void SettingsUpdated() {
        synchronized (ruleLock) {
            CamLogger.Info("Updated alarm rules");
            // The whole list is replaced under the lock, so TriggerLoop never iterates a
            // half-swapped list. Motion is ignored for the next 3000 ms.
            manualLockoutUntil = Utility.GetUWTime() + 3000;
            rules = SettingsRPC.GetCurrentRules();
        }
    }

    /**
     * Not used here
     */
    @Override
    public void SettingsAuthenticated() {
    }

    /**
     * Called when an event is requested even though none was detected
     */
    @Override
    public void RequestEvent(long viewerID) {
        synchronized (ruleLock) {
            // Acts on the first rule only, whatever its enabled, trigger or armed state, always
            // with offlineMode false.
            if (rules != null && rules.size() > 0) {
                CamRule rule = rules.get(0);
                if (rule != null) {
                    rule.PerformAction(Utility.GetUWTime(),false);
                }
            }
        }
    }
}
