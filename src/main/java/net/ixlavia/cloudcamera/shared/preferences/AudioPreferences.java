/*
 * Keeps the selected audio file (URL, name and type) in static state saved through
 * SecurePreferences, and plays it on one shared MediaPlayer for a limited time. Init stores the
 * context that saving and loading use, loads the saved selection, and calls StopAudio, which
 * creates the player. updateStateObject guards the selection fields, and audioLock guards the
 * player, the timer task and the playing flag. PlayAudio starts the sound looping and schedules a
 * TimerTask that resets the player when the duration runs out. Each task checks that it is still
 * the current one, so a replaced task does nothing.
 */
package net.ixlavia.cloudcamera.shared.preferences;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Timer;
import java.util.TimerTask;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.SharedConstants;

public class AudioPreferences {


    /**
     * These are the only type values SetAudioFile accepts; any other type marks the selection
     * invalid.
     */
    public final static int TYPE_2020 = 0;
    public final static int TYPE_MUSIC = 1;
    public final static int TYPE_RINGTONE = 2;
    private static Context appContext = null;
    /**
     * Guards the context and the selection fields; audioLock separately guards the playback state.
     */
    static final Object updateStateObject = new Object();
    private static Boolean audioValid = false;
    private static String audioUrl = null;
    private static String audioName = null;
    /**
     * -1 means there is no valid type, since IsAudioValid requires audioType >= 0.
     */
    private static int audioType = -1;
    public static Object audioLock = new Object();
    /**
     * While this is set, the start path of PlayAudio stops the current sound without starting a
     * new one.
     */
    private static boolean audioDisabled = false;
    private static MediaPlayer player = null;
    /**
     * One Timer thread runs every stop task; soundTimerTask holds the only task that may still
     * act.
     */
    private static Timer soundTimer = new Timer();
    private static TimerTask soundTimerTask = null;
    /**
     * True from the start of a timed sound until it is stopped or its task fires.
     */
    private static boolean playing = false;


    public static Context GetContext() {
        synchronized (updateStateObject) {
            return (appContext);
        }
    }


    /**
     * Bad input, such as type 3 or a name made only of spaces, clears the URL and type but leaves
     * the previous name; the result is saved either way.
     */
    public static void SetAudioFile(boolean valid, String url, int type, String name) {
        synchronized (updateStateObject) {
            if (type != TYPE_2020 && type != TYPE_MUSIC && type != TYPE_RINGTONE)
                valid = false;
            if (name == null || name.trim().isEmpty())
                valid = false;
            if (!valid) {
                audioValid = false;
                audioUrl = null;
                audioType = -1;
            } else {
                audioValid = true;
                audioUrl = url;
                audioType = type;
                audioName = name;
            }
            // The selection is saved while the lock is held, using the context set by Init.
            StorePreferences();
        }
    }


    public static boolean IsAudioValid() {
        synchronized (updateStateObject) {
            // All three must hold: the flag is set, a URL is present, and the type is 0 or more.
            return (audioValid && audioUrl != null && audioType >= 0);
        }
    }


    public static String GetAudioName() {
        synchronized (updateStateObject) {
            // Entering updateStateObject again here works because Java monitors are reentrant.
            if (!IsAudioValid())
                return (null);
            return (audioName);
        }
    }


    public static String GetAudioUrl() {
        synchronized (updateStateObject) {
            if (!IsAudioValid())
                return (null);
            return (audioUrl);
        }
    }


    public static int GetAudioType() {
        synchronized (updateStateObject) {
            if (!IsAudioValid())
                return (-1);
            return (audioType);
        }
    }


    public static void Init(Context context) {
        synchronized (updateStateObject) {
            appContext = context;
            RetrievePreferences();
            // Creates the shared player if none exists yet.
            StopAudio();
        }
    }


    public static void DisableAudio() {
        // Stopping and setting the flag under one lock keeps PlayAudio from starting a sound
        // between the two steps.
        synchronized (audioLock) {
            StopAudio();
            audioDisabled = true;
        }
    }


    public static void EnableAudio() {
        synchronized (audioLock) {
            audioDisabled = false;
        }
    }


    public static void StopAudio() {
        synchronized (audioLock) {
            // The first call only creates the player; later calls reset it only while a sound is
            // playing.
            if (player == null)
                player = new MediaPlayer();
            else
            if (playing)
                player.reset();
            // Cancelling and purging removes the pending stop task, so it can't reset a later
            // sound.
            if (soundTimerTask != null) {
                soundTimerTask.cancel();
                soundTimerTask = null;
                soundTimer.purge();
            }
            playing = false;
        }
    }

    /**
     * A duration of zero or less returns at once. With immediate set and a sound already playing,
     * the sound goes on and only its stop time moves to duration ms from now. Otherwise the
     * current sound stops and, unless audio is disabled, the stored URL starts looping for
     * duration ms.
     */
    public static void PlayAudio(final Context context, long duration, boolean immediate) {
        if (duration <= 0)
            return;
        synchronized (audioLock) {
            if (immediate && playing) {
                if (soundTimerTask != null) {
                    soundTimerTask.cancel();
                    soundTimerTask = null;
                    soundTimer.purge();
                }
                soundTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (audioLock) {
                            // A replaced task that still runs sees it is no longer soundTimerTask
                            // and returns without touching the player.
                            if (this != soundTimerTask || !playing)
                                return;
                            player.reset();
                            playing = false;
                        }
                    }
                };
                soundTimer.schedule(soundTimerTask, duration);
            } else {
                StopAudio();
                if (!audioDisabled) {
                    Uri playUri = Uri.parse(audioUrl);
                    try {
                        player.setDataSource(context, playUri);
                        player.prepare();
                    } catch (Exception e) {
                        CamLogger.Error(e, true);
                        // A sound that can't be prepared is not played, and the player is made
                        // ready for the next one.
                        player.reset();
                        return;
                    }
                    // Looping keeps the sound going until the task resets the player; for example,
                    // a duration of 5000 stops it about five seconds after it starts.
                    player.setLooping(true);
                    player.start();
                    soundTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (audioLock) {
                                if (this != soundTimerTask || !playing)
                                    return;
                                player.reset();
                                playing = false;
                            }
                        }
                    };
                    soundTimer.schedule(soundTimerTask, duration);
                    // The task can't see playing as false here, because it needs audioLock, which
                    // this method still holds.
                    playing = true;
                }
            }
        }
    }


    private static void StorePreferences() {
        // Reads and writes go to the "sound_preferences" store under
        // SharedConstants.PREFERENCES_KEY.
        SecurePreferences preferences = new SecurePreferences(AudioPreferences.appContext, "sound_preferences",
                SharedConstants.PREFERENCES_KEY, true);

        preferences.put("audioValid", audioValid.toString());
        // When the selection is invalid, only the flag is written, so older URL, name and type
        // entries stay stored; RetrievePreferences ignores them because it checks the flag first.
        if (audioValid) {
            preferences.put("audioUrl", audioUrl);
            preferences.put("audioName", audioName);
            preferences.put("audioType", Integer.toString(audioType));
        }

    }


    private static void RetrievePreferences() {
        SecurePreferences preferences = new SecurePreferences(AudioPreferences.appContext, "sound_preferences",
                SharedConstants.PREFERENCES_KEY, true);

        // Starts from the invalid state, so any missing or bad stored value leaves the selection
        // cleared.
        audioValid = false;
        audioUrl = null;
        audioName = null;
        audioType = -1;

        Boolean valid = preferences.getBoolean("audioValid");
        // Each failed check below writes false back, so a stored true flag with a missing type,
        // for example, is not tried again on later loads.
        if (valid != null && valid == true) {
            Integer type = preferences.getInteger("audioType");
            if (type == null || type < 0) {
                audioValid = false;
                preferences.put("audioValid", audioValid.toString());
            } else {
                String url = preferences.getString("audioUrl");
                if (url == null || url.trim().isEmpty()) {
                    audioValid = false;
                    preferences.put("audioValid", audioValid.toString());
                } else {
                    String name = preferences.getString("audioName");
                    if (name == null || name.trim().isEmpty()) {
                        audioValid = false;
                        preferences.put("audioValid", audioValid.toString());
                    } else {
                        audioUrl = url;
                        audioType = type;
                        audioName = name;
                        audioValid = true;
                    }
                }
            }
        }
    }
}
