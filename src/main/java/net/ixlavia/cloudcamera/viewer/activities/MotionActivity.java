package net.ixlavia.cloudcamera.viewer.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.MotionView;
import net.ixlavia.cloudcamera.shared.NativeJpegSurfaceViewBuffer;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.viewer.ViewerPauseActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver;
import net.ixlavia.cloudcamera.viewer.shared.Settings;

/*
 *
 This activity allows a user to set up motion detection using a touch screen.
 The camera view and its detected motion are shown, and the active motion blocks can be added, removed or reset and then saved.
 */
public class MotionActivity extends ViewerPauseActivity implements CameraUpdateReceiver
{
	public static LiveViewActivity mThis = null;

	private ImageButton buttonSave = null;
	private ImageButton buttonAdd = null;
	private ImageButton buttonRemove = null;
	private ImageButton buttonClear = null;

	private NativeJpegSurfaceViewBuffer viewImage = null;
	private MotionView surfaceViewMotion = null;

	private final int	MODE_ADD = 1;
	private final int	MODE_REMOVE = 2;

	private Long camID =-1L;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Settings.Init(getApplicationContext());

		setContentView(R.layout.activity_motion);

		viewImage = (NativeJpegSurfaceViewBuffer)findViewById(R.id.motionViewCamImage);
		surfaceViewMotion = (MotionView)findViewById(R.id.motionViewMotion);

		buttonSave = (ImageButton) findViewById(R.id.imageButtonMotionSave);
		buttonAdd = (ImageButton) findViewById(R.id.imageButtonMotionAdd);
		buttonRemove = (ImageButton) findViewById(R.id.imageButtonMotionRemove);
		buttonClear = (ImageButton) findViewById(R.id.imageButtonMotionClear);

		Utility.AddFlashHandler(buttonSave, false, Color.TRANSPARENT, Color.GREEN, 200);
		Utility.AddFlashHandler(buttonClear, false, Color.TRANSPARENT, Color.RED, 200);

		buttonSave.setOnClickListener(
			new View.OnClickListener()
			{
			@Override
			public void onClick(View v){
				SaveSettings();
			}
		}
		);

		buttonAdd.setOnClickListener(
			new View.OnClickListener()
			{
			@Override
			public void onClick(View v){
				SetMode(MODE_ADD);
			}
		}
		);

		buttonRemove.setOnClickListener(
			new View.OnClickListener()
			{
			@Override
			public void onClick(View v){
				SetMode(MODE_REMOVE);
			}
		}
		);

		buttonClear.setOnClickListener(
			new View.OnClickListener()
			{
			@Override
			public void onClick(View v){
				// Changes only the view. Nothing is stored until Save is pressed.
				surfaceViewMotion.SetAllBlocks(true);
			}
		}
		);

		//intent uses this
		long passedCamID = getIntent().getLongExtra("camID",-1);
		// -1 means no camera was passed. An ID with no known info is ignored here, and the first
		// display then waits for onResume.
		if (passedCamID != -1)
		{
			CamInfo info = CameraListManager.GetCamInfo(passedCamID);
			if (info != null)
			{
				camID = passedCamID;
				StoredPreferences.SetLastViewedCamera(camID);
				UpdateDisplay(true);
			}

		}

		CameraListManager.AddUpdateReceiver(this);

		//start with "add" mode
		surfaceViewMotion.SetTouch(true, true);
		SetMode(MODE_ADD);
		viewImage.SetMotionView(surfaceViewMotion);
	}

	private void SaveSettings()
	{
		CamInfo info = CameraListManager.GetCamInfo(camID);

		if (info == null || info.settings==null)
		{	//we failed to find the correct info, or the current camera hasn't been set
			CamLogger.Error("Bad settings in camera settings activity");
			return;
		}

		//update settings with values from GUI
		info.settings.motionEnabledBlocks = surfaceViewMotion.GetActiveMotion();
		// The new block set is assigned first so the change notification carries it.
		CameraListManager.SettingsChange(camID);
	}


	private void SetMode(int mode)
	{
		switch (mode)
		{
			case MODE_ADD:
				buttonRemove.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				buttonAdd.setBackgroundColor(getResources().getColor(android.R.color.background_light));

				surfaceViewMotion.SetTouch(true, true);
				break;

			case MODE_REMOVE:
			// Any unknown mode is handled as remove mode.
			default:
				buttonAdd.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				buttonRemove.setBackgroundColor(getResources().getColor(android.R.color.background_light));

				surfaceViewMotion.SetTouch(true, false);
				break;
		}
	}

	//focus current camera
	public void SetCamera(long newCamID)
	{
		camID = newCamID;
		// The new camera's image is drawn whatever its time.
		lastImageTime = 0;
		UpdateDisplay(true);
	}

	private void UpdateDisplay(boolean updateActiveBlocks)
	{
		CamInfo info = FindBestCamInfo();

		if (info == null)
			return;

		// The camera actually found becomes the current one, so a fallback choice sticks.
		camID = info.deviceID;

		// Only creation, SetCamera and a settings change pass true, whatever frame is shown.
		// Image and connection updates leave the user's unsaved block edits alone.
		if (updateActiveBlocks && info.settings != null && info.settings.motionEnabledBlocks != null)
		{
			surfaceViewMotion.SetActiveMotion(info.settings.motionEnabledBlocks);
		}

		if (info.currentImage != null)
		{
			// Only a frame newer than the last one drawn is shown. lastImageTime starts at 0, so
			// the first frame with a positive time is always drawn.
			if(info.currentImage.time > lastImageTime)
			{
				int rotation = info.currentImage.getOrientation();
				// Shifts the camera orientation by a quarter turn and wraps it into 0-359, e.g. 0
				// becomes 90 and 270 becomes 0. The same value rotates both the image and the
				// motion overlay, so the two stay aligned.
				rotation = (rotation+90)%360;

				viewImage.SetJpeg(info.currentImage.data, rotation, false);
				long newTime = Utility.GetUWTime();
				CamLogger.Error((newTime-lastImage)+" ms since last image");
				lastImage = newTime;
				lastImageTime = info.currentImage.time;

				// The overlay is only touched when the frame carries detected blocks and the
				// camera settings hold enabled blocks. Otherwise the previous overlay stays as it
				// was.
				if (info.currentImage.motionBlocks != null && info.settings != null && info.settings.motionEnabledBlocks != null)
				{
					surfaceViewMotion.SetOrientation(rotation);
					surfaceViewMotion.SetDetectedMotion(info.currentImage.motionBlocks);
				}
			}
		} else
		{
			// With no current image the view is cleared to opaque black.
			viewImage.ClearJpeg(Color.BLACK);
			lastImageTime = 0;
		}

		StoredPreferences.SetLastViewedCamera(camID);

	}
	long lastImage = 0;
	long lastImageTime = 0;

	/**
	 * Preference order is the current camID, then the last viewed camera, then the first listed
	 * camera other than this device that has info. Returns null if none qualifies.
	 */
	private CamInfo FindBestCamInfo()
	{
		CamInfo info =null;

		//prefer the current camera if defined
		if (camID!=-1)
		{
			info = CameraListManager.GetCamInfo(camID);
		}

		//prefer the last known camera if defined and available
		if (info==null && StoredPreferences.IsLastViewedCameraValid())
		{
			Long camID = StoredPreferences.GetLastViewedCamera();
			info = CameraListManager.GetCamInfo(camID);
		}

		if (info==null)
		{	//find the first valid camera that isn't me
			Long[] camIDs = CameraListManager.GetCameraIDs();

			//get our ID - and use to avoid showing ourselves as an option
			Long ourID = StoredPreferences.GetDeviceID();

			if (camIDs.length<1)
			{
			}
			else if (camIDs.length==1 && camIDs[0].equals(ourID))
			{
			}
			else
			{
			}

			// camID is reset to -1 before the scan, so it stays -1 when no other camera yields
			// info.
			camID = (long)-1;  //all were invalid
			//if we still don't have info, use the first valid camera
			for (int i=0; i<camIDs.length; i++)
			{
				// This device's own ID is skipped so it is never picked as the camera to edit.
				if (camIDs[i].equals(ourID)==false)
				{
					info = CameraListManager.GetCamInfo(camIDs[i]);

					//in case no "last camera", and no current. Use the first valid one
					if (info!=null)
					{
						return info;
					}
				}

			}
		}
		return info;

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Posted so the display update runs on the UI thread after onResume returns.
		viewImage.post(new Runnable() {
			@Override
			public void run(){
				UpdateDisplay(false);
				//live view - show full pictures etc
				if (camID!=-1)
					CameraListManager.SetLiveViewCamera(camID);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		mThis = null;
		// Live view is stopped while paused. onResume turns it on again for camID.
		CameraListManager.DisableLiveView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CameraListManager.RemoveUpdateReceiver(this);
	}


	//Update image from camera
	@Override
	public void ImageUpdate(CamImage image)
	{
		// Only frames from the shown camera cause a redraw.
		if (image.camID.equals(camID))
		{
			viewImage.post(new Runnable() {
				@Override
				public void run(){UpdateDisplay(false);}
			} );
		}
	}

	@Override
	public void CameraAddOrUpdate(CamInfo info)
	{
		viewImage.post(new Runnable() { @Override public void run(){UpdateDisplay(false);}} );
	}

	@Override
	public void CameraDelete(Long camID)
	{
		viewImage.post( new Runnable() { @Override public void run(){UpdateDisplay(false);}} );
	}

	@Override
	public void AllCameraUpdate()
	{
		viewImage.post( new Runnable() { @Override public void run(){UpdateDisplay(false);}} );
	}

	@Override
	public void UpdatesLost()
	{
		viewImage.post(new Runnable() { @Override public void run(){ UpdateDisplay(false);}} );
	}

	@Override
	public void CameraSettingsChange(long camid, CameraSettings settings)
	{
		// A settings change reloads the enabled blocks from the camera, replacing any edits that
		// have not been saved.
		viewImage.post(new Runnable() { @Override public void run(){UpdateDisplay(true);}} );
	}

	@Override
	public void CameraDisconnect(long camid)
	{
		viewImage.post(new Runnable() { @Override public void run(){ UpdateDisplay(false);}} );
	}

	@Override
	public void CameraConnect(long camid)
	{
		viewImage.post(new Runnable() { @Override public void run(){UpdateDisplay(false);	}} );
	}
}
