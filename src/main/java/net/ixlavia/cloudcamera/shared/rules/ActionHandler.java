/*
 * Callback for rule actions (audio alarm, event recording, text alert), each tagged with an alarm
 * source.
 */
package net.ixlavia.cloudcamera.shared.rules;

public interface ActionHandler
{
	public void TriggerAudioAlarm(long alarmSource, long endTimeMS);
	public void RecordEvent(long alarmSource, long endTimeMS, boolean wake, byte[] motionImage);
	public void SendTextAlert(long alarmSource, String textString);
}
