package net.ixlavia.cloudcamera.shared.rules;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.xmlClient.XmlPayload;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class CamRule implements XmlPayload
{	
	/**
	 * A motion-triggered rule only counts motion seen within this many milliseconds before the
	 * check time.
	 */
	public final static long maxMotionSpacing = 500;
	
	/**
	 * Shared by every rule and guarded by motionLock, so writes in MotionTriggered and reads in
	 * CheckTriggered don't race.
	 */
	private static long lastMotion = 0;	
	private static Object motionLock = new Object();
	/**
	 * One handler serves all rules; while it is null, PerformAction only updates the timing
	 * fields.
	 */
	private static ActionHandler actionHandler = null;	
		
	// ---------- Storable parameters ----------
	@Element public boolean enabled;											// whether the record is enabled (if true, performs the actions)
	@Element public boolean motionTrigger;										// whether this record is triggered by motion alone
	@Element public boolean playsAudio;											// whether this record should play audio
	@Element public boolean recordsVideo;										// whether this record should record video
	@Element public boolean sendsTextAlert;										// whether this record should send text messages as alert
	@Element public float volume;												// volume for the audio play, set by the alarm manager into the parameters
	@Element public boolean alertViewers;										// if true, sends viewers an alert (opens them)
	@Element public boolean onlyActiveWhenCameraOff;							// whether this rule should perform its actions if the user's camera is off
	@Element public long delay;													// delay before immediately starting rule
	@Element public long runTime;												// rule length on each press
	@Element public long maxTime;												// time rule can be pressed for
	@Element public long lockout;												// rule cannot be restarted for this amount of time after stopping
	@Element public long audioFile;												// if plays audio, which audio file to play
	@Element public long minActive;												// minimum milliseconds trigger remains above threshold
	@Element public String alertTextString = "Alert";									// Message to be sent with text alerts
	@Element public long alarmSource = 0;										// Source of alarm (0 for no special source)
	// ---------- State variables ----------
	public boolean triggered = false;							// whether this rule is triggered
	public long lastTrigger = 0;								// when this rule was last triggered
	public long firstTrigger = 0;								// when this rule was first triggered (time for which it's been active)
	public long delayTrigger = -1;								// delay trigger time (where the app was when we started waiting 'delay' seconds for rule activation)		
	public boolean delayTriggeredByOverride = false;			// whether delay trigger was activated by a call to PerformAction with override
	
	public long ruleStartTimeMS = 0;							// time when rule was triggered (by this rule or another)
	public long ruleEndTimeMS = 0;								// time when rule will stop running (by this rule or another)
	
	// ---------- Static methods ----------
	// for checking if rule triggers
	public static void MotionTriggered()
	{
		synchronized(motionLock)
		{
			lastMotion = Utility.GetUWTime();
	    }
	}
	
	public static void SetActionHandler(ActionHandler callback)
	{
		actionHandler = callback;
	}	    
	
	// ---------- Instance methods ----------
	// start the actions for the rule
	public void PerformAction(long timenow, boolean offlineMode)
	{		
		// A new run starts when the last one has ended or none has ever started; otherwise the
		// running rule is extended.
		if(timenow > ruleEndTimeMS || ruleStartTimeMS == 0)
		{
			// timed out or never ran, but might still be in lockout stage
			if(timenow > ruleEndTimeMS + lockout)
			{
				// Reaching here means the lockout after the previous end has passed. The run is
				// capped at maxTime, e.g. runTime 5000 and maxTime 3000 give a 3000 ms run.
				ruleStartTimeMS = timenow;
					
				if(runTime < maxTime)				
					ruleEndTimeMS = ruleStartTimeMS + runTime;					
				else				
					ruleEndTimeMS = ruleStartTimeMS + maxTime;				

				CamLogger.Info("Run rule for " + (ruleEndTimeMS-timenow) + " ms");				
			}
			else
			{
				CamLogger.Info("Rule locked out");
				return;
			}				
		}
		else
		{
			// Each extension adds runTime, but the end never passes start + maxTime; e.g. start 0,
			// end 5000, runTime 5000, maxTime 8000 gives end 8000.
			if(ruleEndTimeMS + runTime < ruleStartTimeMS + maxTime)
			{
				CamLogger.Info("Extending rule");			
				ruleEndTimeMS += runTime;				
			}
			else
			{
				CamLogger.Info("Extending rule to max time");
				ruleEndTimeMS = ruleStartTimeMS + maxTime;				
			}
		}
		
		// Actions fire on both a fresh start and an extension, each time with the updated end
		// time.
		if(actionHandler != null)
		{
			if(playsAudio)
				actionHandler.TriggerAudioAlarm(alarmSource, ruleEndTimeMS);
			// No motion image is passed from here.
			if(recordsVideo)
				actionHandler.RecordEvent(alarmSource, ruleEndTimeMS, alertViewers, null);
			if(sendsTextAlert)
				actionHandler.SendTextAlert(alarmSource, alertTextString);
		}
	}
	
	/**
	 * True only from a start up to ruleEndTimeMS inclusive; a rule never started (start 0) is
	 * never running.
	 */
	public boolean RuleRunning(long timenow)
	{
		if(timenow <= ruleEndTimeMS)
		{
			// running only if the rule was ever started
			if(ruleStartTimeMS == 0)
				return false;
			else		
				return true;
		}
		else
			return false;	
	}
	
	// to check if rule should trigger this pass, just check other conditions as well (motion)
	public boolean CheckTriggered(long timenow)
	{				
		// Rules not triggered by motion always pass; motion rules need motion within
		// maxMotionSpacing of timenow.
		if(motionTrigger)
		{
			synchronized(motionLock)
			{
				if(timenow - lastMotion > maxMotionSpacing)
					return false;
			}
		}
		
		return true;
	}	
}
