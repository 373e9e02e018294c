/*
 * Shows the latest image from one camera full-screen, with its name, capture time and date, and
 * battery level, plus buttons to share the image, trigger an event, open settings or motion view,
 * and arm or disarm the camera. Camera data comes from CameraListManager: the activity registers
 * as an update receiver in onCreate and unregisters in onDestroy, and each callback posts
 * UpdateDisplay(false) to the image view's UI thread. UpdateDisplay resolves the camera through
 * FindBestCamInfo, which may replace camID, and redraws the JPEG only when the image is newer than
 * the one shown. Each touch restarts a 4-second timer that fades the button bar out. onResume and
 * onPause switch live-view mode on and off in EventSync and CameraListManager and publish the
 * instance through mThis.
 */
package net.ixlavia.cloudcamera.viewer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.SharedImageContentProvider;
import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.JpegViewTouchCallback;
import net.ixlavia.cloudcamera.shared.NativeJpegSurfaceViewBuffer;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.billing.BillingHelper;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.viewer.ViewerPauseActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver;
import net.ixlavia.cloudcamera.viewer.events.EventSync;
import net.ixlavia.cloudcamera.viewer.shared.Settings;

@SuppressWarnings("boxing")
public class LiveViewActivity extends ViewerPauseActivity implements CameraUpdateReceiver, JpegViewTouchCallback {
	/**
	 * One static timer thread runs the hide tasks for every instance; touchTimerTask holds the
	 * single pending task, which TouchedImage replaces under touchSyncObject.
	 */
	private static Timer touchTimer = new Timer();
	private static TimerTask touchTimerTask = null;

	/**
	 * -1 means no camera is chosen; it is boxed, so ImageUpdate compares it with equals.
	 */
	private Long			camID				= -1L;
	private TextView		viewCameraName		= null;
	private TextView		viewImageTime		= null;
	private TextView		viewImageDate		= null;
	private TextView		textViewBattery		= null;
	private TextView		textViewNoImage		= null;
	private NativeJpegSurfaceViewBuffer	viewImage			= null;
	private ImageButton		motionButton		= null;
	private ImageButton		settingsButton		= null;
	private ImageButton		recordButton		= null;
	private ImageButton		shareButton			= null;
	private ImageButton		armedButton			= null;
	/**
	 * Decoded once in onCreate and swapped onto the armed button by DisplayArmed.
	 */
	Bitmap					shieldIcon			= null;
	Bitmap					shieldNoTickIcon	= null;
	RelativeLayout			infoLayout			= null;
	LinearLayout			controlsLayout		= null;
	boolean					netRunning			= false;
	/**
	 * True from onCreate until the first onStop, so onStart checks the camera only when the
	 * activity is restarted.
	 */
	boolean					justCreated			= false;
	boolean					recordButtonRedCancelled = false;
	/**
	 * Reapplies the grey multiply tint that onCreate gives the record button.
	 */
	Runnable recordButtonIdleRunnable = new Runnable() {

		@Override
		public void run() {
			recordButton.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.MULTIPLY);
		}

	};

	/**
	 * Non-null only between onResume and onPause; click handlers use it as the Context.
	 */
	public static LiveViewActivity mThis = null;
	private Object touchSyncObject = new Object();

	/**
	 * Starts true, so the ShowInterface(true) call that TouchedImage makes during onCreate changes
	 * nothing.
	 */
	boolean controlsShowing = true;

	@Override
	protected void onStart() {
		super.onStart();
		// On a restart, leave if no camera was chosen, or if the camera is known but offline or
		// has no image; an unknown camera does not finish here.
		if (!justCreated) {
			if (camID < 0 ) {
				finish();
			}
			CamInfo info = FindBestCamInfo();
			if (info != null) {
				if ((!info.online) || (info.currentImage == null)) {
					finish();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		justCreated = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		justCreated = true;
		Settings.Init(getApplicationContext());
		setContentView(R.layout.activity_live_view);
		shieldIcon = BitmapFactory.decodeResource(getResources(), R.drawable.shield);
		shieldNoTickIcon = BitmapFactory.decodeResource(getResources(), R.drawable.shieldnotick);
		viewCameraName = (TextView) findViewById(R.id.textViewLiveViewCamName);
		viewImageTime = (TextView) findViewById(R.id.textViewLiveViewImageTime);
		viewImageDate = (TextView) findViewById(R.id.textViewLiveViewImageDate);
		textViewBattery = (TextView) findViewById(R.id.textViewBattery);
		textViewBattery.setVisibility(View.INVISIBLE);
		textViewNoImage = (TextView) findViewById(R.id.textViewNoImage);
		viewImage = (NativeJpegSurfaceViewBuffer) findViewById(R.id.liveViewCamImage);
		motionButton = (ImageButton) findViewById(R.id.imageButtonLiveViewMotion);
		settingsButton = (ImageButton) findViewById(R.id.imageButtonLiveViewSettings);
		recordButton = (ImageButton) findViewById(R.id.imageButtonRecord);
		shareButton = (ImageButton) findViewById(R.id.imageButtonShare);
		armedButton = (ImageButton) findViewById(R.id.imageButtonCameraArmed);
		Utility.AddFlashHandler(shareButton, false, Color.TRANSPARENT, Color.GREEN, 200);
		Utility.AddFlashHandler(recordButton, false, Color.TRANSPARENT, Color.RED, 400);
		Utility.AddFlashHandler(settingsButton, false, Color.TRANSPARENT, 0xFFFFB550, 200);
		infoLayout = (RelativeLayout) findViewById(R.id.camInfoLayout);
		controlsLayout = (LinearLayout) findViewById(R.id.LinearLayoutButtons);
		// Multiplying by grey dims the record and motion icons.
		recordButton.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.MULTIPLY);
		motionButton.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.MULTIPLY);
		motionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GotoMotionView();
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CamInfo info = CameraListManager.GetCamInfo(camID);
				// Shares only when the camera reports an image and one is loaded.
				if (info != null && info.hasImage && info.currentImage != null) {
					SharedImageContentProvider.ShareLiveImage(mThis, info.currentImage);
				}
			}
		});
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until the subscription check completes only a toast is shown; without a
				// subscription the buy dialog opens instead of triggering.
				if (!BillingHelper.SubscriptionChecked()) {
					Utility.ShortToast(LiveViewActivity.this, "Checking subscription...");
				} else if (!BillingHelper.CanArmCameras()) {
					BillingHelper.ShowBuyDialog(LiveViewActivity.mThis);
				} else {
					Utility.ShortToast(LiveViewActivity.this, "Triggering event");
					CameraListManager.TriggerCameraEvent(camID);
				}
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CamSettingsActivity.class).putExtra("camID", camID);
				startActivity(i);
			}
		});
		armedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CamInfo info = CameraListManager.GetCamInfo(camID);
				if (info != null && info.settings != null) {
					if (!BillingHelper.SubscriptionChecked()) {
						Utility.ShortToast(LiveViewActivity.this, "Checking subscription...");
					} else if (!BillingHelper.CanArmCameras()) {
						BillingHelper.ShowBuyDialog(LiveViewActivity.this);
					} else {
						// The local settings are flipped first so the icon and toast update at
						// once, then SettingsChange sends them for this camera.
						info.settings.armed = !info.settings.armed;
						if (info.settings.armed) {
							Utility.ShortToast(mThis,"Camera armed");
						} else {
							Utility.ShortToast(mThis,"Camera disarmed");
						}
						DisplayArmed(info.settings.armed);
						CameraListManager.SettingsChange(camID);
					}
				} else {
					// Settings have not arrived yet, so refresh the buttons and tell the user.
					AdjustVisibleControls();
					CamLogger.Error("Unable to arm camera. Settings not available");
					Utility.ShortToast(mThis,"Settings still downloading...");
				}
			}
		});
		// The passed ID is kept only if the manager knows it; otherwise camID stays -1 and
		// onResume resolves a camera through FindBestCamInfo or finishes.
		long passedCamID = getIntent().getLongExtra("camID", -1L);
		CameraListManager.AddUpdateReceiver(this);
		this.viewImage.SetTouchListener(this);
		// Starts the hide timer, so the controls fade after 4 seconds even if the user never
		// touches.
		TouchedImage();
		if (passedCamID != -1L) {
			CamInfo info = CameraListManager.GetCamInfo(passedCamID);
			if (info != null) {
				camID = passedCamID;
				StoredPreferences.SetLastViewedCamera(camID);
				UpdateDisplay(true);
			}
		}
		AdjustVisibleControls();
	}

	/**
	 * Armed shows the ticked shield in green; disarmed shows the plain shield in grey. The filter
	 * is cleared before the green tint is set.
	 */
	private void DisplayArmed(boolean armed) {
		if (armed) {
			armedButton.setImageBitmap(shieldIcon);
			armedButton.setColorFilter(null);
			armedButton.setColorFilter(0xFF44AA44, PorterDuff.Mode.MULTIPLY);
		} else {
			armedButton.setImageBitmap(shieldNoTickIcon);
			armedButton.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * Settings, record and motion buttons appear only for cameras whose settings this user can
	 * change; the shield shows disarmed until settings exist.
	 */
	private void AdjustVisibleControls() {
		final CamInfo cam = CameraListManager.GetCamInfo(camID);
		if (cam == null || !cam.CanChangeSettings()) {
			settingsButton.setVisibility(View.GONE);
			recordButton.setVisibility(View.GONE);
			motionButton.setVisibility(View.GONE);
		} else {
			settingsButton.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.VISIBLE);
			motionButton.setVisibility(View.VISIBLE);
		}
		if(cam != null) {
			DisplayArmed(cam.settings!=null?cam.settings.armed:false);
		}

	}

	/**
	 * Shows the controls, cancels any pending hide and schedules a new one. Example: touches at 0
	 * s and 3 s cancel the first task, so the controls hide at 7 s. purge drops cancelled tasks
	 * from the timer queue.
	 */
	@Override
	public void TouchedImage() {
		ShowInterface(true);
		synchronized(touchSyncObject) {
			if(touchTimerTask!=null) {
				touchTimerTask.cancel();
				touchTimerTask = null;
				touchTimer.purge();
			}
			// Hide the controls again after a few seconds without touches
			touchTimerTask = new TimerTask() {

				@Override
				public void run() {
					synchronized(LiveViewActivity.this.touchSyncObject) {
						// A task that was already running when a newer touch replaced it fails
						// this check and leaves the controls shown; the hide itself is posted to
						// the UI thread.
						if(this==touchTimerTask) {
							LiveViewActivity.this.viewImage.post(new Runnable() {

								@Override
								public void run() {
									ShowInterface(false);
								}

							});
						}
					}
				}

			};
			touchTimer.schedule(touchTimerTask, 4000);
		}
	}

	@SuppressWarnings("boxing")
	@SuppressLint("NewApi")
	private void ShowInterface(final boolean visible) {
		if (controlsShowing!=visible) {
			controlsShowing = visible;
			// On API 13+ fade the controls, otherwise just toggle their visibility.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

				// Both layouts are made visible before fading so a fade-in from GONE can be seen;
				// when hiding, onAnimationEnd sets the bar to GONE.
				infoLayout.setVisibility(View.VISIBLE);
				controlsLayout.setVisibility(View.VISIBLE);
				controlsLayout.animate().setDuration(shortAnimTime).alpha(visible ? 1 : 0)
						.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						controlsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				});
			} else {
				controlsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}


	private void GotoMotionView() {
		// If a motion screen is already resumed, switch it to this camera before starting it.
		if (MotionActivity.mThis != null) {
			MotionActivity.mThis.SetCamera(camID);
		}
		Intent i = new Intent(this, MotionActivity.class).putExtra("camID", camID);
		startActivity(i);
	}

	/**
	 * Switches the shown camera without recreating the activity; the zoom is reset and the
	 * controls reappear.
	 */
	public void SetCamera(long newCamID) {
		camID = newCamID;
		// The new camera's image is drawn whatever its time.
		lastImageTime = 0;
		UpdateDisplay(true);
		AdjustVisibleControls();
		TouchedImage();
	}
	/**
	 * lastImage is the wall-clock time of the last draw, used for the logged interval;
	 * lastImageTime is the capture time of the image on screen.
	 */
	long lastImage = 0;
	long lastImageTime = 0;
	int level = 0;
	/**
	 * resetScale is true from onCreate, onResume and SetCamera, and false from the update
	 * callbacks.
	 */
	private void UpdateDisplay(boolean resetScale) {
		CamInfo info = FindBestCamInfo();
		if (info != null) {
			// Storing the resolved ID keeps a fallback camera chosen by FindBestCamInfo.
			camID = info.deviceID;
			viewCameraName.setText(info.name);
			if (info.currentImage != null && (info.currentImage.hasData||info.currentImage.hasThumb)) {
				// An image no newer than the one shown is not redrawn, but the time and date text
				// is still refreshed.
				if (info.currentImage.time > lastImageTime) {
					textViewNoImage.setVisibility(View.GONE);
					int rotation = info.currentImage.getOrientation();
					// Adds a quarter turn to the stored orientation: 0 becomes 90, 270 becomes 0.
					rotation = (rotation+90)%360;
					viewImage.SetJpeg(info.currentImage.data,rotation, resetScale);
					long newTime = Utility.GetUWTime();
					CamLogger.Error((newTime-lastImage) + " ms since last image");
					lastImage = newTime;
					lastImageTime = info.currentImage.time;
					textViewBattery.setVisibility(View.VISIBLE);
					textViewBattery.setText(info.currentImage.battery+"%");
					// Below 25% the battery text turns red, otherwise green.
					if(info.currentImage.battery<25) {
						textViewBattery.setTextColor(Color.RED);
					} else {
						textViewBattery.setTextColor(Color.GREEN);
					}
				}
				viewImageTime.setText(Utility.GetLocalTimeString(info.currentImage.time,getApplicationContext()));
				viewImageDate.setText(Utility.GetLocalDateString(info.currentImage.time,getApplicationContext()));
			} else {
				textViewBattery.setVisibility(View.INVISIBLE);
				viewImage.ClearJpeg(Color.BLACK);
				// Resetting to 0 lets the next image draw whatever its capture time.
				lastImageTime = 0;
				viewImageTime.setText("");
				viewImageDate.setText("");
				// The no-image message differs for online and offline cameras.
				if (info.online) {
					textViewNoImage.setText(getResources().getString(R.string.liveviewNoImage));
				} else {
					textViewNoImage.setText(getResources().getString(R.string.liveviewNoImageOffline));
				}
				textViewNoImage.setVisibility(View.VISIBLE);
			}
			StoredPreferences.SetLastViewedCamera(camID);
		} else {
			textViewBattery.setVisibility(View.INVISIBLE);
			viewImage.ClearJpeg(Color.BLACK);
			lastImageTime = 0;
			viewImageTime.setText("");
			viewImageDate.setText("");
		}
	}

	/**
	 * Tries the current camID, then the stored last-viewed camera, then the first listed camera
	 * that is not this device. camID is set to -1 before that scan, and null comes back when
	 * nothing matches.
	 */
	private CamInfo FindBestCamInfo() {
		CamInfo info = null;
		if (camID!=-1L) {
			info = CameraListManager.GetCamInfo(camID);
		}
		if (info == null) {
			if (StoredPreferences.IsLastViewedCameraValid()) {
				// This local shadows the camID field, which is left unchanged here.
				Long camID = StoredPreferences.GetLastViewedCamera();
				info = CameraListManager.GetCamInfo(camID);
			}
			if (info==null) {
				Long[] camIDs = CameraListManager.GetCameraIDs();
				Long ourID = StoredPreferences.GetDeviceID();
				if (camIDs.length<1) {
				} else if (camIDs.length==1) { //just ourself
					if (camIDs[0].equals(ourID)) {
					}
				}
				camID = -1L;
				// Fall back to the first camera that isn't this device
				for (int i=0;i<camIDs.length;i++) {
					if(camIDs[i].equals(ourID)) {
						continue;
					}
					info = CameraListManager.GetCamInfo(camIDs[i]);
					if (info!=null) {
						return info;
					}
				}
			} else {
				return info;
			}
		} else {
			return info;
		}
		return info;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pauses EventSync while live view is showing; onPause resumes it.
		EventSync.SetPauseForLiveView(true);
		mThis = this;
		// Posted so the redraw runs on the UI thread after onResume returns; if no camera
		// resolves, the activity finishes.
		viewImage.post(new Runnable() {
			@Override
			public void run() {
				UpdateDisplay(true);
				if (camID != -1) {
					CameraListManager.SetLiveViewCamera(camID);
					CamInfo cam = CameraListManager.GetCamInfo(camID);
					// Same rule as AdjustVisibleControls, but the motion button is left as it was.
					if (cam == null || !cam.CanChangeSettings()) {
						settingsButton.setVisibility(View.GONE);
						recordButton.setVisibility(View.GONE);
					} else {
						settingsButton.setVisibility(View.VISIBLE);
						recordButton.setVisibility(View.VISIBLE);
					}
				} else {
					finish();
				}
			}
		});
		TouchedImage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventSync.SetPauseForLiveView(false);
		mThis = null;
		// Stops live view for the camera that onResume set.
		CameraListManager.DisableLiveView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver stays registered while the activity is stopped, so updates still post
		// redraws until it is destroyed.
		CameraListManager.RemoveUpdateReceiver(this);
	}

	@Override
	public void ImageUpdate(CamImage image) {
		// Only images for the shown camera cause a redraw; post moves the work onto the view's UI
		// thread.
		if (image.camID.equals(camID)) {
			viewImage.post(new Runnable() {
				@Override
				public void run() {
					UpdateDisplay(false);
				}
			});
		}
	}

	@Override
	public void CameraAddOrUpdate(CamInfo info) {
		// Any change to the camera list redraws, since FindBestCamInfo may now resolve a different
		// camera.
		viewImage.post(new Runnable() {
			@Override
			public void run() {
				UpdateDisplay(false);
			}
		});
	}

	@Override
	public void CameraDelete(Long camID) {
		// If the shown camera was deleted, the redraw falls back through FindBestCamInfo.
		viewImage.post(new Runnable() {
			@Override
			public void run() {
				UpdateDisplay(false);
			}
		});
	}

	@Override
	public void AllCameraUpdate() {
		viewImage.post(new Runnable() {
			@Override
			public void run() {
				UpdateDisplay(false);
			}
		});
	}

	@Override
	public void UpdatesLost() {
		viewImage.post(new Runnable() {
			@Override
			public void run() {
				UpdateDisplay(false);
			}
		});
	}

	@Override
	public void CameraSettingsChange(long camid, CameraSettings settings) {
		// The redraw reloads the camera data, including its new settings.
		viewImage.post(new Runnable() {
			@Override
			public void run() {
				UpdateDisplay(false);
			}
		});
	}

	@Override
	public void CameraDisconnect(long camid) {
		// An offline camera with no image shows the offline message on redraw.
		viewImage.post(new Runnable() {
			@Override
			public void run() {
				UpdateDisplay(false);
			}
		});
	}

	@Override
	public void CameraConnect(long camid) {
		// Redraws with the camera's current image and online state now that it is connected.
		viewImage.post(new Runnable() {
			@Override
			public void run() {
				UpdateDisplay(false);
			}
		});
	}

}
