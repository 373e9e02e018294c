/*
 * Edits one camera's settings. On resume it reads the camera's CamInfo from CameraListManager into
 * toggles and four-step seek bars. Any later change of a control is read back, mapped to concrete
 * values, written into the same shared settings object and announced through
 * CameraListManager.SettingsChange. The disableUpdate flag keeps these two directions apart,
 * because setting a control from code also fires its listener. As a CameraUpdateReceiver it
 * reloads the controls when its camera changes elsewhere and closes on deletion or lost updates,
 * while owners get delete and rename actions that run as retrying AsyncTasks.
 */
package net.ixlavia.cloudcamera.viewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.billing.BillingHelper;
import net.ixlavia.cloudcamera.shared.preferences.AudioPreferences;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.shared.webclient.WebResponse;
import net.ixlavia.cloudcamera.viewer.ViewerPauseActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver;

public class CamSettingsActivity extends ViewerPauseActivity implements CameraUpdateReceiver, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * The instance now in the foreground, set in onResume and cleared in onPause, so
     * MovetoCameraSettings can retarget a running screen; it is null while the screen is paused or
     * not yet created.
     */
    public static CamSettingsActivity mThis = null;

    // live frame intervals indexed by [stream quality][speed setting]
    static final long[][] liveFrameIntervals =  {   {10000,3000,1000,500},
                                            {10000,3000,1000,200},
                                            {10000,3000,500,100},
                                            {10000,3000,500,100}
                                        };

    /**
     * Motion sensitivity levels stored as minBlocks; a smaller value means higher sensitivity, so
     * seek bar step 3 maps to 25 and step 0 maps to 300.
     */
    final int lowSensitivity = 300;
    final int medSensitivity = 100;
    final int highSensitivity = 50;
    final int highestSensitivity = 25;

    /**
     * Event frame intervals in milliseconds for event speed steps 0 (slowest) to 3 (fastest).
     */
    final long slowestEventInterval = 10000;
    final long slowEventInterval = 3000;
    final long fastEventInterval = 1000;
    final long fastestEventInterval = 500;

    /**
     * Maximum event lengths in milliseconds for duration steps 0 to 3, stored as the first rule's
     * maxTime.
     */
    final long shortestEventLength = 5000;
    final long shortEventLength = 10000;
    final long longEventLength = 20000;
    final long longestEventLength = 30000;

	/**
	 * Stays -1 unless the intent carries an id that CameraListManager knows; SetCamera may replace
	 * it later.
	 */
	private Long camID = (long) -1;
	private ToggleButton toggleAlarm = null;
	private ToggleButton toggleMute = null;
    private ToggleButton toggleFlashRecord = null;
    private ToggleButton toggleFlashView = null;
	private SeekBar qualityBar = null;
	private SeekBar speedBar = null;
    private SeekBar eventQualityBar = null;
    private SeekBar eventSpeedBar = null;
    private SeekBar eventMaxLengthBar = null;
    private TextView textViewEventDuration = null;
    private TextView textViewCameraName = null;
    private Button buttonChangeCamName = null;

    private LinearLayout soundLayout = null;
    TextView textViewSoundName;

    private Button buttonDeleteCamera = null;
    private SeekBar seekBarPreroll = null;
    private TextView textViewPreroll = null;
    private SeekBar seekBarMotionsensitivity = null;
    private TextView textViewMotionsensitivity = null;

	/**
	 * True while UpdateControlsWithSettings pushes settings into the controls, so the listeners
	 * fired by setChecked and setProgress do not write the same values back and send another
	 * SettingsChange.
	 */
	boolean disableUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camsettings);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SoundPickerActivity.InitSounds(this);

		// A missing extra gives -1, and an id that CameraListManager does not know also leaves
		// camID at -1.
		long passedCamID = this.getIntent().getLongExtra("camID", -1);
		if (passedCamID != -1)
		{
			CamInfo info = CameraListManager.GetCamInfo(passedCamID);
			if (info != null)
				camID = passedCamID;
		}
		// finish only schedules closing, so the rest of onCreate still runs and binds the views;
		// onResume then finds no settings for -1 and finishes again.
		if (camID == -1)
			FailAndReturnToList("This does not seem to be a valid camera");
		// Registered here and removed in onDestroy, so update callbacks arrive for the whole life
		// of the activity, including while it is paused.
		CameraListManager.AddUpdateReceiver(this);

		textViewCameraName = (TextView) findViewById(R.id.textViewCamName);
		toggleAlarm = (ToggleButton) findViewById(R.id.switchAlarmEnable);
		toggleMute = (ToggleButton) findViewById(R.id.switchMute);
        toggleFlashRecord = (ToggleButton) findViewById(R.id.switchFlashRecord);
        toggleFlashView = (ToggleButton) findViewById(R.id.switchFlashView);
        buttonDeleteCamera = (Button) findViewById(R.id.buttonDeleteCamera);
		speedBar = (SeekBar) findViewById(R.id.seekBarLiveViewSpeed);
		qualityBar = (SeekBar) findViewById(R.id.seekBarLiveViewQuality);
        eventQualityBar = (SeekBar) findViewById(R.id.seekBarEventQuality);
        eventSpeedBar= (SeekBar) findViewById(R.id.seekBarEventSpeed);
        eventMaxLengthBar = (SeekBar) findViewById(R.id.seekBarEventDuration);
        textViewEventDuration = (TextView) findViewById(R.id.textViewEventDurationValue);
        buttonChangeCamName = (Button) findViewById(R.id.buttonChangeName);
        soundLayout = (LinearLayout) findViewById(R.id.layoutChooseSound);
        textViewSoundName = (TextView) findViewById(R.id.textViewSoundName);

        seekBarPreroll = (SeekBar) findViewById(R.id.seekBarPreroll);
        seekBarPreroll.setOnSeekBarChangeListener(this);
        textViewPreroll = (TextView) findViewById(R.id.textViewPreroll);
        seekBarMotionsensitivity = (SeekBar) findViewById(R.id.seekBarMotionsensitivity);
        seekBarMotionsensitivity.setOnSeekBarChangeListener(this);
        textViewMotionsensitivity = (TextView) findViewById(R.id.textViewMotionsensitivity);

		// Every toggle and seek bar routes to UpdateSettingsWithControls, which rereads all
		// controls rather than only the one that changed.
		toggleAlarm.setOnCheckedChangeListener(this);
		toggleMute.setOnCheckedChangeListener(this);
        toggleFlashRecord.setOnCheckedChangeListener(this);
        toggleFlashView.setOnCheckedChangeListener(this);
		qualityBar.setOnSeekBarChangeListener(this);
		speedBar.setOnSeekBarChangeListener(this);
        eventQualityBar.setOnSeekBarChangeListener(this);
        eventSpeedBar.setOnSeekBarChangeListener(this);
        eventMaxLengthBar.setOnSeekBarChangeListener(this);
	}

    /**
     * Sets the visibility and click handlers that depend on camID; onResume and SetCamera call it,
     * so it runs again whenever the camera may have changed. The alert sound row shows only when
     * camID equals this device's own id, while the delete, rename and sound handlers require that
     * the signed-in user owns the camera.
     */
    private void SetupPerCameraControl() {
        // only show alert settings for active cam
        if (IsMyCamera())
            soundLayout.setVisibility(View.VISIBLE);
        else
            soundLayout.setVisibility(View.GONE);
        final CamInfo info = CameraListManager.GetCamInfo(camID);

        // Delete and rename show only when settings have arrived and the camera's owner equals the
        // stored user name.
        if (info != null && info.settings != null && info.owner.equals(StoredPreferences.GetUserName())){
            buttonDeleteCamera.setVisibility(View.VISIBLE);
            findViewById(R.id.buttonDeleteCamera).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CamSettingsActivity.this);
                    myAlertDialog.setTitle("Delete Camera");
                    myAlertDialog.setMessage("Are you sure you want to delete the Camera?");
                    myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion starts only after confirmation; the task keeps retrying
                            // until it succeeds or is cancelled, and then closes this screen.
                            new DeleteCameraTask().execute();
                        }
                    });
                    myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    myAlertDialog.show();
                }
            });
            buttonChangeCamName.setVisibility(View.VISIBLE);
            if (AudioPreferences.IsAudioValid())
                textViewSoundName.setText(AudioPreferences.GetAudioName());
            else
                textViewSoundName.setText("No Sound Selected");
            findViewById(R.id.buttonSelectAlert).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Intent i = new Intent(getApplicationContext(), SoundPickerActivity.class);
                    startActivity(i);
                }
            });

        }else{
            buttonChangeCamName.setVisibility(View.GONE);
            buttonDeleteCamera.setVisibility(View.GONE);
        }
        // This listener is set for every camera, but the button is GONE for non-owners and the
        // click repeats the owner check plus CheckUserName, so a click without ownership does
        // nothing.
        buttonChangeCamName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (StoredPreferences.CheckUserName() && info != null && info.settings != null && info.owner.equals(StoredPreferences.GetUserName()))
                    GetNewCameraName(info.name);
            }
        });
    }

    /**
     * Opens settings only once the camera's settings have downloaded; otherwise it only shows a
     * toast. If a settings screen is in the foreground it is switched to the new camera first, and
     * a new activity is still started with the id as extra.
     */
    public static void MovetoCameraSettings(Activity activity, Long camID)
	{
		CamInfo info = CameraListManager.GetCamInfo(camID);
		if (info == null || info.settings == null)
			Utility.ShortToast(activity, "Settings still downloading...");
		else
		{
			if (mThis != null)
			{
				mThis.SetCamera(camID);
			}
			Intent i = new Intent(activity, CamSettingsActivity.class)
				.putExtra("camID", camID);
			activity.startActivity(i);
		}
	}

	/**
	 * Does not validate the id; UpdateControlsWithSettings finishes the activity if the new id has
	 * no settings.
	 */
	public void SetCamera(long newCamID)
	{
		camID = newCamID;
        SetupPerCameraControl();
		UpdateControlsWithSettings();
	}

	/**
	 * True when the camera shown is this device itself, compared against the stored device id.
	 */
	private boolean IsMyCamera()
	{
		return camID.equals(StoredPreferences.GetDeviceID());
	}

	/**
	 * Keeps the portrait lock after configuration changes, matching onCreate.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	/**
	 * Copies the stored settings into the controls. Each seek bar has four steps, and a stored
	 * value is placed on the first step whose threshold it meets.
	 */
	private void UpdateControlsWithSettings()
	{
		disableUpdate = true;
		CamInfo info = CameraListManager.GetCamInfo(camID);
		if (info == null || info.settings == null)
		{
			CamLogger.Error("null settings in camera settings activity");
			finish();
			return;
		}

		textViewCameraName.setText(info.name);

        toggleAlarm.setChecked(info.settings.armed);
		toggleMute.setChecked(info.settings.mute);

		// these are opposites since 0 is the best quality but it's at the bottom of the disply.
		qualityBar.setProgress(3 - info.settings.liveStream);

        long frameInterval = info.settings.liveFrameInterval;
		// Thresholds come from the row of the current stream quality and are tried from fastest to
		// slowest, so an interval between two columns rounds to the slower step: for stream 1, 250
		// ms fails 200 but meets 1000, giving step 2.
		if (frameInterval <= liveFrameIntervals[info.settings.liveStream][3])
			speedBar.setProgress(3);
		else if (frameInterval <= liveFrameIntervals[info.settings.liveStream][2])
			speedBar.setProgress(2);
		else if (frameInterval <= liveFrameIntervals[info.settings.liveStream][1])
			speedBar.setProgress(1);
		else 
			speedBar.setProgress(0);

        // these are opposites since 0 is the best quality but it's at the bottom of the disply.
        eventQualityBar.setProgress(3 - info.settings.eventStream);

        long eventframeInterval = info.settings.eventFrameInterval;
        // Same slow-rounding scheme with fixed limits: 700 ms exceeds 500 but meets 1000, giving
        // step 2.
        if (eventframeInterval <= fastestEventInterval)
            eventSpeedBar.setProgress(3);
        else if (eventframeInterval <= fastEventInterval)
            eventSpeedBar.setProgress(2);
        else if (eventframeInterval <= slowEventInterval)
            eventSpeedBar.setProgress(1);
        else
            eventSpeedBar.setProgress(0);

        // Needs the settings to hold at least one rule; only rule 0's maxTime is shown and edited.
        long maxEventLength = info.settings.rules.get(0).maxTime;
        int eventSeconds = (int) (maxEventLength / 1000);
        textViewEventDuration.setText(eventSeconds + " s");
        // Tried from the longest down, so a value between steps rounds down: 15000 ms shows "15 s"
        // and step 1.
        if (maxEventLength >= longestEventLength)
            eventMaxLengthBar.setProgress(3);
        else if (maxEventLength >= longEventLength)
            eventMaxLengthBar.setProgress(2);
        else if (maxEventLength >= shortEventLength)
            eventMaxLengthBar.setProgress(1);
        else
            eventMaxLengthBar.setProgress(0);

        // Preroll is a frame count kept in steps of 3; 6 frames gives step 2, and results outside
        // 0..3 are clamped.
        int preRollProgress = Math.round(info.settings.maxPreroll/3.0f);
        if (preRollProgress < 0) preRollProgress = 0;
        if (preRollProgress > 3) preRollProgress = 3;
        seekBarPreroll.setProgress(preRollProgress);
        // Preroll time is frames times the event frame interval: 6 frames at 1000 ms shows "6 s".
        int preRollTimeSeconds = Math.round(info.settings.maxPreroll * info.settings.eventFrameInterval / 1000.0f);
        textViewPreroll.setText(preRollTimeSeconds + " s");

        toggleFlashRecord.setChecked(info.settings.flashOnRecording);
        toggleFlashView.setChecked(info.settings.flashOnViewing);

        // Clamped to 25..300 before a step is chosen, so 10 shows as Highest and 500 as Low; 80
        // fails 25 and 50 but meets 100, giving Med and step 1.
        int motionSensitivity = info.settings.minBlocks;
        if (motionSensitivity < highestSensitivity) motionSensitivity = highestSensitivity;
        if (motionSensitivity > lowSensitivity) motionSensitivity = lowSensitivity;
        if (motionSensitivity <= highestSensitivity){
            textViewMotionsensitivity.setText("Highest");
            seekBarMotionsensitivity.setProgress(3);
        } else if (motionSensitivity <= highSensitivity){
            textViewMotionsensitivity.setText("High");
            seekBarMotionsensitivity.setProgress(2);
        } else if (motionSensitivity <= medSensitivity){
            textViewMotionsensitivity.setText("Med");
            seekBarMotionsensitivity.setProgress(1);
        } else {
            textViewMotionsensitivity.setText("Low");
            seekBarMotionsensitivity.setProgress(0);
        }

		disableUpdate = false;
	}

	/**
	 * Reads every control back into the shared settings object and sends it through
	 * CameraListManager.SettingsChange; each listener calls it, so one change rewrites all fields.
	 * Does nothing while disableUpdate is set.
	 */
	private void UpdateSettingsWithControls()
	{
        if (disableUpdate)
            return;
        // Arming needs a finished subscription check and permission from BillingHelper. Unchecking
        // the toggle here fires onCheckedChanged again, and that nested call saves the settings
        // with the alarm off before this call returns.
        if (toggleAlarm.isChecked()) {
            if (!BillingHelper.SubscriptionChecked()) {
                toggleAlarm.setChecked(false);
                Utility.ShortToast(this,"Checking subscription...");
                return;
            }
            if (!BillingHelper.CanArmCameras()) {
                toggleAlarm.setChecked(false);
                BillingHelper.ShowBuyDialog(this);
                return;
            }
        }

        CamInfo info = CameraListManager.GetCamInfo(camID);
        if (info == null || info.settings == null)
        {
            CamLogger.Error("null settings in camera settings activity");
            finish();
            return;
        }

        textViewCameraName.setText(info.name);
        info.settings.armed = toggleAlarm.isChecked();
        info.settings.mute = toggleMute.isChecked();

        // Any result outside 0..3 falls back to 0, the best quality.
        int quality = 3 - qualityBar.getProgress();
        if (quality > 3 || quality < 0) quality = 0;
        info.settings.liveStream = quality;

        int speed = speedBar.getProgress();
        if (speed > 3 || speed < 0) speed = 0;
        // Looked up after liveStream is stored, so the interval fits the new quality: bar progress
        // 1 gives stream 2, and speed 3 then gives 100 ms.
        info.settings.liveFrameInterval = liveFrameIntervals[info.settings.liveStream][speed];


        int eventquality = 3 - eventQualityBar.getProgress();
        if (eventquality > 3 || eventquality < 0) eventquality = 0;
        info.settings.eventStream = eventquality;

        int eventSpeed = eventSpeedBar.getProgress();
        if (eventSpeed > 3 || eventSpeed < 0) eventSpeed = 0;
        // Event speed must be stored before the preroll text below, which multiplies by
        // eventFrameInterval.
        switch (eventSpeed)
        {
            default:
                info.settings.eventFrameInterval = slowestEventInterval;
                break;
            case 1:
                info.settings.eventFrameInterval = slowEventInterval;
                break;
            case 2:
                info.settings.eventFrameInterval = fastEventInterval;
                break;
            case 3:
                info.settings.eventFrameInterval = fastestEventInterval;
                break;
        }

        // Out-of-range progress becomes 0, and the default case then picks the shortest length of
        // 5 s.
        int eventLengthValue = eventMaxLengthBar.getProgress();
        if (eventLengthValue > 3 || eventLengthValue < 0) eventLengthValue = 0;
        long eventLength;
        switch (eventLengthValue)
        {
            default:
                eventLength = shortestEventLength;
                break;
            case 1:
                eventLength = shortEventLength;
                break;
            case 2:
                eventLength = longEventLength;
                break;
            case 3:
                eventLength = longestEventLength;
                break;
        }
        int eventSeconds = (int) (eventLength / 1000);
        textViewEventDuration.setText(eventSeconds + " s");

        // Writes only rule 0, matching the value shown on load.
        info.settings.rules.get(0).maxTime=eventLength;


        // Steps 0..3 give 0, 3, 6 and 9 frames; 0 is below the floor of 2, so step 0 stores 2
        // frames.
        int preRollLength = seekBarPreroll.getProgress()*3;
        if (preRollLength > 10 || preRollLength < 2)
            preRollLength=2;
        info.settings.maxPreroll=preRollLength;
        // Uses the interval set above: 9 frames at 500 ms is 4.5, which rounds to "5 s".
        int preRollTimeSeconds = Math.round(preRollLength * info.settings.eventFrameInterval / 1000.0f);
        textViewPreroll.setText(preRollTimeSeconds + " s");

        info.settings.flashOnRecording = toggleFlashRecord.isChecked();
        info.settings.flashOnViewing = toggleFlashView.isChecked();

        // Step 0 and any unmatched value fall to the default, Low (300 minBlocks); higher steps
        // lower minBlocks.
        int motionSensitivity = seekBarMotionsensitivity.getProgress();
        if (motionSensitivity <0 ) motionSensitivity = 0;
        if (motionSensitivity >3 ) motionSensitivity = 3;
        switch (motionSensitivity) {
            case 1:
                info.settings.minBlocks = medSensitivity;
                textViewMotionsensitivity.setText("Med");
                break;
            case 2:
                info.settings.minBlocks = highSensitivity;
                textViewMotionsensitivity.setText("High");
                break;
            case 3:
                info.settings.minBlocks = highestSensitivity;
                textViewMotionsensitivity.setText("Highest");
                break;
            default:
                info.settings.minBlocks = lowSensitivity;
                textViewMotionsensitivity.setText("Low");
                break;
        }

        // Called last, after every field is written, so receivers see one consistent set of
        // settings.
        CameraListManager.SettingsChange(camID);
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		UpdateSettingsWithControls();
	}

	/**
	 * Shows the message through Utility and closes the screen.
	 */
	private void FailAndReturnToList(String message)
	{
		Utility.showDialog("Error", message, "OK");
		finish();
	}

    /**
     * Asks for a new name prefilled with the current one. An empty or whitespace-only entry is
     * ignored; otherwise a ChangeNameTask sends it with this screen's camID.
     */
    private void GetNewCameraName(final String oldName) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Enter a new camera name");
        alert.setMessage("");

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);
        input.setText(oldName);
        final Activity activity1 = this;
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = input.getText().toString();
                if (newName == null || newName.trim().isEmpty())
                    return;
                // deviceID, newName and activity are fields that the task reads in doInBackground,
                // so they are set before execute.
                ChangeNameTask task = new ChangeNameTask();
                task.deviceID = CamSettingsActivity.this.camID;
                task.newName = newName;
                task.activity=activity1;
                task.execute();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }
    /**
     * ChangeNameTask calls this from its background thread, so the dialog is built and shown
     * through runOnUiThread.
     */
    private void ShowDuplicateNameAlert() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(CamSettingsActivity.this);
                dlgAlert.setMessage("This camera name is already used");
                dlgAlert.setTitle("Duplicate Name");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(true);
                final AlertDialog dlg = dlgAlert.create();
                dlg.show();
                dlgAlert.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (dlg.isShowing()) {
                                    dlg.dismiss();
                                }
                            }
                        });
            }
        });
    }



    @Override
	public void ImageUpdate(CamImage image)
	{
	}

	@Override
	public void AllCameraUpdate()
	{
	}

	/**
	 * Only changes to this screen's camera trigger a reload; changes to other cameras are ignored.
	 */
	@Override
	public void CameraSettingsChange(long camid, CameraSettings settings)
	{
		if (camID.equals(camid))
		{
			ReloadSettings();
		}
	}
    /**
     * Publishes this instance for MovetoCameraSettings and refreshes the controls, which picks up
     * changes made while paused, such as a newly picked alert sound.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mThis = this;
        SetupPerCameraControl();
        UpdateControlsWithSettings();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mThis = null;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CameraListManager.RemoveUpdateReceiver(this);
    }

    /**
     * Posts to the toggle's UI thread queue, so the controls are touched only on the UI thread,
     * whichever thread delivers the update.
     */
    private void ReloadSettings()
	{
		toggleAlarm.post(new Runnable()
		{
			public void run()
			{
				UpdateControlsWithSettings();
			}
		});
	}

	@Override
	public void CameraAddOrUpdate(CamInfo info)
	{
		if (info.deviceID.equals(camID))
			ReloadSettings();
	}

	/**
	 * The parameter shadows the field, so this.camID is the screen's own camera.
	 */
	@Override
	public void CameraDelete(Long camID)
	{
		if (camID.equals(this.camID))
			finish();
	}

	/**
	 * Closes the screen whenever the update stream is reported lost, whatever camera is shown.
	 */
	@Override
	public void UpdatesLost()
	{
		finish();
	}

	/**
	 * Fires for setProgress calls from code as well as for user drags, which is why
	 * UpdateSettingsWithControls checks disableUpdate; fromUser is ignored.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		UpdateSettingsWithControls();
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

    @Override
    public void CameraDisconnect(long camid) {

    }

    @Override
    public void CameraConnect(long camid) {

    }

    /**
     * Deletes camID behind a modal progress dialog whose Cancel button sets cancelled;
     * onPostExecute closes the settings screen whether or not the delete went through.
     */
    private class DeleteCameraTask extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog dialog = new ProgressDialog(CamSettingsActivity.this);
        private boolean cancelled = false;

        @Override
        protected void onPreExecute()
        {
            this.cancelled = false;
            dialog.setMessage("Deleting camera");
            dialog.setCancelable(false);
            dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    DeleteCameraTask.this.cancelled = true;
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean result)
        {
            try
            {
                if (dialog.isShowing())
                    dialog.dismiss();
                finish();
            } catch (Exception e)
            {
                // Errors while dismissing or finishing are logged instead of being thrown.
                CamLogger.Error(e, true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Repeats DeleteCamera with no pause until it reports success. cancelled is checked
            // only after each attempt returns, so a cancel waits for the call in progress, and the
            // result is always true.
            while (true)
            {
                Object cancelObject = new Object();
                boolean deleted = CameraListManager.DeleteCamera(CamSettingsActivity.this, cancelObject, camID);
                if (deleted || cancelled)
                    return true;
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        dialog.setMessage("Retrying...");
                    }
                });
            }
        }
    }

	/**
	 * Sends the rename to the server in up to 10 attempts behind a cancelable progress dialog, and
	 * on success updates CameraListManager and the name label.
	 */
	private class ChangeNameTask extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog dialog = new ProgressDialog(CamSettingsActivity.this);
		public Long deviceID;
		public String newName;
		public Activity activity;
        private boolean cancelled = false;

		@Override
		protected void onPreExecute()
		{
            this.cancelled = false;
			dialog.setMessage("Changing camera name...");
			dialog.setCancelable(false);
			dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
                    ChangeNameTask.this.cancelled = true;
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		@Override
		protected void onPostExecute(final Boolean result)
		{
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected Boolean doInBackground(Void... params)
        {
            // Each attempt first stops if cancelled. Without a stored user name it shows
            // "Retrying..." and waits 1 s, a null response waits 3 s, and an unsuccessful response
            // goes to AccountController.HandleErrorResponse and waits 3 s. After 10 such attempts
            // it gives up without a message.
            for (int i = 0; i < 10; ++i)
            {
                if (cancelled)
                    return true;
                if (StoredPreferences.CheckUserName())
                {
                    Object cancelObject = new Object();
                    WebResponse response = WebClient.ChangeCamName(StoredPreferences.GetUserName(), StoredPreferences.GetUserToken(), deviceID, newName, cancelObject);
                    if (response == null)
                        Utility.Sleep(3000);
                    else
                    {
                        if (response.success)
                        {
                            // The response data is parsed as an int, and unparsable data keeps -2,
                            // so it is treated as a duplicate name. 1 means renamed, and any other
                            // value ends the task with no message.
                            int result = -2;
                            try
                            {
                                result = Integer.parseInt(response.data);
                            } catch (Exception e)
                            {
                                ;
                            }
                            if (result == 1)
                            {
                                // The label changes only if the local list accepted the new name,
                                // and it is set through runOnUiThread because this code runs in
                                // the background.
                                if (CameraListManager.SetCamName(deviceID, newName))
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            textViewCameraName.setText(newName);
                                        }
                                    });
                            } else if (result == -2)
                                ShowDuplicateNameAlert();
                            // Any successful response ends the loop, whatever its data.
                            return true;
                        } else
                        {
                            AccountController.HandleErrorResponse(null, activity, response);
                            Utility.Sleep(3000);
                        }
                    }
                } else
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            dialog.setMessage("Retrying...");
                        }
                    });
                    Utility.Sleep(1000);
                }
            }
			return true;
		}
	}
}
