/*
 * Shows the images of one stored event as a scrubbable, playable sequence. onCreate takes an event
 * UUID from the intent, and ChangeEvent loads that event's downloaded images into the parallel
 * arrays images and rotations. RefreshImage then draws the image at currentImageIndex and sets the
 * state of the buttons. Playback runs a TickClass on playTimer that moves the index forward every
 * 400 ms until the last image; touches, the seek bar and onPause/onStop pause it. As a camera
 * update receiver, the activity swaps in updated images of its event and leaves when its camera is
 * deleted.
 */
package net.ixlavia.cloudcamera.viewer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.SharedImageContentProvider;
import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.JpegViewTouchCallback;
import net.ixlavia.cloudcamera.shared.NativeJpegSurfaceViewBuffer;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.viewer.ViewerPauseActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver;
import net.ixlavia.cloudcamera.viewer.events.EventDBManager;
import net.ixlavia.cloudcamera.viewer.events.EventSync;
import net.ixlavia.cloudcamera.viewer.images.ImageDBManager;
import net.ixlavia.cloudcamera.viewer.shared.Settings;

public class EventViewActivity extends ViewerPauseActivity implements
		SeekBar.OnSeekBarChangeListener, CameraUpdateReceiver, JpegViewTouchCallback {
	/**
	 * Set in onCreate and onResume and cleared in onPause; the click handlers pass it as the
	 * context, and GoBack calls onBackPressed through it.
	 */
	public static EventViewActivity mThis = null;
	/**
	 * Stays the empty UUID unless the intent names an event that EventDBManager finds; ChangeEvent
	 * looks up whatever value it holds.
	 */
	private UUID eventID = Utility.GetEmptyUUID();
	private TextView viewCameraName = null;
	private TextView viewImageTime = null;
	private TextView viewImageDate = null;
	private NativeJpegSurfaceViewBuffer viewImage = null;
	private SeekBar viewSeekBar = null;
	private ImageButton viewPlayPauseButton = null;
	private ImageButton shareButton = null;
	private ImageButton downloadImageButton = null;
	private ImageButton multiDownImageButton = null;
	private ImageButton deleteButton = null;
	private ProgressBar progressBarDownload = null;
	RelativeLayout infoLayout;
	LinearLayout controlsLayout;
	private Bitmap playIcon = null;
	private Bitmap pauseIcon = null;
	/**
	 * True between onResume and onPause/onStop; CameraDelete and ImageUpdate ignore callbacks
	 * while it is false.
	 */
	boolean visible = false;

	@Override
	protected void onStop() {
		visible = false;
		// Stops playback so the play timer does not keep advancing frames while the activity is
		// hidden.
		if (playing) {
			PlayPauseClick();
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		visible = true;
		super.onResume();
		mThis = this;
		// Shows the controls again, restarts the landscape hide timer and pauses any playback that
		// is still running.
		TouchedImage();
	}

	@Override
	protected void onPause() {
		visible = false;
		if (playing) {
			PlayPauseClick();
		}
		mThis = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the AddUpdateReceiver call made in onCreate, so camera callbacks stop reaching
		// this instance.
		CameraListManager.RemoveUpdateReceiver(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mThis = this;
		super.onCreate(savedInstanceState);
		Settings.Init(getApplicationContext());
		// Registers for camera and image callbacks; RemoveUpdateReceiver in onDestroy is its pair.
		CameraListManager.AddUpdateReceiver(this);

		setContentView(R.layout.activity_event_view);

		viewCameraName = (TextView) findViewById(R.id.textViewEventCamName);
		viewImageTime = (TextView) findViewById(R.id.textViewEventImageTime);
		viewImageDate = (TextView) findViewById(R.id.textViewEventImageDate);
		viewImage = (NativeJpegSurfaceViewBuffer) findViewById(R.id.eventCamImage);
		viewSeekBar = (SeekBar) findViewById(R.id.seekBarEventView);
		viewPlayPauseButton = (ImageButton) findViewById(R.id.imageButtonPlayPause);
		shareButton = (ImageButton) findViewById(R.id.imageButtonShareEventImage);
		downloadImageButton = (ImageButton) findViewById(R.id.imageButtonDownloadImage);
		multiDownImageButton = (ImageButton) findViewById(R.id.imageButtonMultiDown);
		progressBarDownload = (ProgressBar) findViewById(R.id.progressBarImageDownload);
		infoLayout = (RelativeLayout) findViewById(R.id.camInfoLayout);
		controlsLayout = (LinearLayout) findViewById(R.id.layoutEventViewControls);
		deleteButton = (ImageButton) findViewById(R.id.imageButtonDeleteEvent);

		viewSeekBar.setOnSeekBarChangeListener(this);

		// Both icons are decoded once; PlayPauseClick and TickClass switch the button between
		// them.
		playIcon = BitmapFactory.decodeResource(getResources(),
				android.R.drawable.ic_media_play);
		pauseIcon = BitmapFactory.decodeResource(getResources(),
				android.R.drawable.ic_media_pause);

		// Stays hidden until RefreshImage finds that the current image is not marked downloaded.
		progressBarDownload.setVisibility(View.GONE);
		
		Utility.AddFlashHandler(deleteButton, false, Color.TRANSPARENT, Color.RED, 200);
		Utility.AddFlashHandler(downloadImageButton, false, Color.TRANSPARENT, Color.GREEN, 200);
		Utility.AddFlashHandler(multiDownImageButton, false, Color.TRANSPARENT, Color.GREEN, 200);
		Utility.AddFlashHandler(viewPlayPauseButton, false, Color.TRANSPARENT, Color.GREEN, 200);
		Utility.AddFlashHandler(shareButton, false, Color.TRANSPARENT, Color.GREEN, 200);
		
		viewPlayPauseButton.setImageBitmap(playIcon);
		viewPlayPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PlayPauseClick();
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// images is null when the event has no downloaded images, so both the null check
				// and the bounds check are needed.
				if (images != null && images.length > currentImageIndex) {
					if (images[currentImageIndex] != null) {
						// Shares only a full image that is present; otherwise it requests one and
						// clears downloaded, so RefreshImage shows the progress bar until
						// ReplaceImage puts in a matching image.
						if (images[currentImageIndex].downloaded
								&& images[currentImageIndex].hasData) {
							SharedImageContentProvider.ShareEventImage(mThis,
									images[currentImageIndex].ID);
						} else {
							images[currentImageIndex].downloaded = false;

							Utility.ShortToast(mThis,
									"Downloading HD image");

							EventSync
									.RequestFullImage(images[currentImageIndex].ID);

							RefreshImage(false);
						}
					}
				}
			}
		});


		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (images != null && images.length > currentImageIndex) {
					if (images[currentImageIndex] != null) {
						// Flags the whole event of the shown image for deletion by camera and
						// event id, then closes the viewer.
						EventSync.FlagDeleteEvent(
							images[currentImageIndex].camID,
							images[currentImageIndex].eventID);

						finish();
					}
				}
			}
		});

		downloadImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (images != null && images.length > currentImageIndex) {
					if (images[currentImageIndex] != null) {
						// Clearing downloaded makes RefreshImage show the progress bar for this
						// image until a replacement arrives.
						images[currentImageIndex].downloaded = false;

						Utility.ShortToast(mThis, "Downloading HD image");

						EventSync.RequestFullImage(images[currentImageIndex].ID);

						RefreshImage(false);
					}
				}
			}
		});

		multiDownImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (images == null) return;
				// Marks every image as pending, then makes a single request for the whole event
				// rather than one request per image.
				for (int i = 0; i < images.length; i++) {
					if (images[i] != null) {
						images[i].downloaded = false;
					}
				}

				Utility.ShortToast(mThis, "Downloading all HD images");
				EventSync.RequestFullEvent(eventID);
				RefreshImage(false);
			}
		});

		// A missing or malformed extra makes UUID.fromString throw; the empty catch then leaves
		// passedEventID as the empty UUID.
		String passedEventidString = getIntent().getStringExtra("eventID");
		UUID passedEventID = Utility.GetEmptyUUID();

		try {
			passedEventID = UUID.fromString(passedEventidString);
		} catch (Exception e) {
		}

		// Only an id that exists in the event database replaces eventID.
		if (passedEventID.equals(Utility.GetEmptyUUID()) == false) {
			CamEvent event = EventDBManager.GetEvent(passedEventID);

			if (event != null) {
				eventID = passedEventID;
			}
		}

		// ChangeEvent fails when the event is missing, has no downloaded images or throws, and the
		// activity then closes.
		if (ChangeEvent() == false) {
			finish();
		}

		viewImage.SetTouchListener(this);

		TouchedImage();
	}

	/**
	 * Compares the raw width and height of the default display instead of reading Configuration;
	 * for example 1080x1920 is portrait and 1920x1080 is landscape.
	 */
	public int getScreenOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int orientation = 0;

		// A square display counts as landscape.
		if (display.getWidth() < display.getHeight()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}

		return orientation;
	}

	@Override
	public void TouchedImage() {
		int orientation = getScreenOrientation();

		if (playing) {
			viewImage.post(new Runnable() {
				@Override
				public void run() {
					PlayPauseClick();
				}
			});
		}

		ShowInterface(true);

		// touchTimer and touchTimerTask are static and so shared by all instances, while
		// touchSyncObject belongs to this one.
		synchronized (touchSyncObject) {
			if (touchTimerTask != null) {
				touchTimerTask.cancel();
				touchTimerTask = null;
				touchTimer.purge();

			}

			// in landscape the controls hide themselves after a short delay
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				touchTimerTask = new TimerTask() {
					@Override
					public void run() {
						synchronized (touchSyncObject) {
							// The identity check stops a task that started before a newer touch
							// replaced it from hiding controls that were just reopened.
							if (this == touchTimerTask) {
								viewImage.post(new Runnable() {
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
	}

	boolean controlsShowing = true;

	@SuppressLint("NewApi")
	private void ShowInterface(final boolean visible) {
		if (controlsShowing != visible) {
			controlsShowing = visible;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				int shortAnimTime = getResources().getInteger(
						android.R.integer.config_shortAnimTime);
				infoLayout.setVisibility(View.VISIBLE);
				controlsLayout.setVisibility(View.VISIBLE);

				controlsLayout
						.animate()
						.setDuration(shortAnimTime)
						.alpha(visible ? 1 : 0)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								controlsLayout.setVisibility(visible ? View.VISIBLE
										: View.GONE);
							}
						});
			} else {
				controlsLayout.setVisibility(visible ? View.VISIBLE
						: View.GONE);

			}
		}
	}

	private void ShowImageView(boolean show) {
		// INVISIBLE rather than GONE keeps the layout space of the views while no images are
		// loaded.
		int visibility = show ? View.VISIBLE : View.INVISIBLE;
		viewImageTime.setVisibility(visibility);
		viewImageDate.setVisibility(visibility);
		viewImage.setVisibility(visibility);
		viewCameraName.setVisibility(visibility);
	}

	/**
	 * -1 until an event loads; CameraDelete compares deleted camera ids against it.
	 */
	long cameraID = -1;

	/**
	 * Returns true only when the event exists and has at least one downloaded image. The arrays
	 * are filled at once, but the index reset, the seek bar range and the first draw are posted to
	 * viewImage's queue.
	 */
	private boolean ChangeEvent() {
		boolean result = false;
		try {

			final CamEvent event = EventDBManager.GetEvent(eventID);

			if (event != null) {

				cameraID = event.deviceID;

				final ArrayList<CamImage> eventImages = ImageDBManager
						.GetDownloadedEventImages(eventID);


				if (eventImages == null || eventImages.size() == 0) {
					ShowImageView(false);
					imagesLoaded = false;
					images = null;
					rotations = null;
					currentImageIndex = 0;
				} else {
					images = new CamImage[eventImages.size()];
					rotations = new int[eventImages.size()];

					for(int i = 0; i < eventImages.size(); i++)
					{
						CamImage image = eventImages.get(i);
						images[i] = image;
						if(image != null)
						{
							// The orientation of the full image comes first, then the thumbnail's,
							// then 0; null entries keep the array default of 0.
							if (image.hasData) {
								rotations[i] = image.getOrientation();
							} else if (image.hasThumb) {
								rotations[i] = image.thumbOrientation;
							} else {
								rotations[i] = 0;
							}
						}
					}

					viewImage.post(new Runnable() {
						@Override
						public void run() {
							viewCameraName.setText(CameraListManager.GetCameraName(event.deviceID));
							// The range is count minus one so progress maps straight to an index:
							// with 5 images the bar runs from 0 to 4.
							viewSeekBar.setMax(eventImages.size() - 1);

							currentImageIndex = 0;
							imagesLoaded = true;
							ShowImageView(true);
							RefreshImage(true);
						}
					});

					TouchedImage();

					result = true;
				}
			}

		} catch (Exception e) {
			CamLogger.Error("Error swapping events");
		}
		return result;
	}

	private void RefreshImageOnUI(final boolean resetZoom) {
		// Posts through a view so that calls from the play timer thread run RefreshImage on the UI
		// thread.
		shareButton.post(new Runnable() {
			@Override
			public void run() {
				RefreshImage(resetZoom);
			}
		});
	}

	private void RefreshImage(boolean resetZoom) {
		try {
			// imagesLoaded is false whenever ChangeEvent cleared images, so images is set once
			// this test passes.
			if (imagesLoaded && images.length > currentImageIndex) {
				if (images[currentImageIndex] != null) {
					CamImage currentImage = images[currentImageIndex];

					viewSeekBar.setProgress(currentImageIndex);

					viewImageTime.setText(Utility.GetLocalTimeString(
							currentImage.time, getApplicationContext()));
					viewImageDate.setText(Utility.GetLocalDateString(
							currentImage.time, getApplicationContext()));

					// Multi-download is dimmed and disabled only when every image is both
					// downloaded and has full data.
					boolean allDownloaded = true;
					for (int i = 0; i < images.length; i++) {
						if (images[i].downloaded == false || images[i].hasData == false)
						{
							allDownloaded = false;
							break;
						}
					}

					if (allDownloaded) {
						multiDownImageButton.setColorFilter(0xAA000000,
								PorterDuff.Mode.SRC_ATOP);
						multiDownImageButton.setEnabled(false);
					}
					else {
						multiDownImageButton.setColorFilter(null);
						multiDownImageButton.setEnabled(true);
					}

					// Follows the downloaded flag that the download and share buttons clear when
					// they send a request.
					if (currentImage.downloaded) {
						progressBarDownload.setVisibility(View.GONE);
					} else {
						progressBarDownload.setVisibility(View.VISIBLE);
					}

					if (currentImage.hasData) {
						downloadImageButton.setColorFilter(0xAA000000,
								PorterDuff.Mode.SRC_ATOP);
						downloadImageButton.setEnabled(false);
					} else {
						downloadImageButton.setColorFilter(null);
						downloadImageButton.setEnabled(true);
					}

					if (currentImage.downloaded && currentImage.hasData) {
						shareButton.setColorFilter(null);
					} else {
						shareButton.setColorFilter(0xAA000000,
								PorterDuff.Mode.SRC_ATOP);
					}

					if (currentImage.hasData) {
						// Adds 90 to the stored orientation and wraps at 360, so 270 becomes 0 and
						// 90 becomes 180; a thumbnail uses its own thumbOrientation instead of
						// rotations.
						int rotation = (rotations[currentImageIndex] + 90) % 360;
						viewImage
								.SetJpeg(currentImage.data, rotation, resetZoom);
					} else if (currentImage.hasThumb) {
						int rotation = (currentImage.thumbOrientation + 90) % 360;
						viewImage.SetJpeg(currentImage.thumb, rotation,
								resetZoom);
					} else {
						viewImage.ClearJpeg(Color.BLACK);
					}
				}
			}
		} catch (Exception e) {
			CamLogger.Error("Error refreshing image");
		}
	}

	private boolean playing = false;
	private Timer playTimer = null;
	/**
	 * One static Timer thread serves the touch-hide tasks of every instance.
	 */
	private static Timer touchTimer = new Timer();
	private static TimerTask touchTimerTask = null;

	private Object touchSyncObject = new Object();

	/**
	 * Runs on playTimer's thread. Each tick increases the index before it posts a redraw, so the
	 * last frame is drawn on the tick that ends playback. With 3 images starting at 0, the first
	 * tick shows 1 and the second shows 2, which reaches length - 1 and stops the timer.
	 */
	private class TickClass extends TimerTask {

		private Activity activity = null;

		public void SetActivity(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (imagesLoaded && playing) {
				currentImageIndex++;

				RefreshImageOnUI(false);

				if (currentImageIndex >= images.length - 1) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							viewPlayPauseButton.setImageBitmap(playIcon);
						}
					});
					playing = false;
					playTimer.cancel();
				}
			}
		}
	}

	/**
	 * Pausing cancels and drops the timer. Playing restarts from image 0, draws it, hides the
	 * controls and ticks every 400 ms after a 400 ms delay; nothing happens while no images are
	 * loaded.
	 */
	private void PlayPauseClick() {
		if (playing) {
			playTimer.cancel();
			playTimer = null;

			viewPlayPauseButton.setImageBitmap(playIcon);
			playing = false;

		} else {
			if (imagesLoaded) {
				currentImageIndex = 0;
				RefreshImage(false);
				playTimer = new Timer();
				TickClass ttTask = new TickClass();
				ttTask.SetActivity(this);
				playTimer.schedule(ttTask, 400, 400);
				viewPlayPauseButton.setImageBitmap(pauseIcon);
				ShowInterface(false);
				playing = true;
			}
		}

	}

	/**
	 * Unlike onCreate, a false result from ChangeEvent here does not finish the activity.
	 */
	public void SetEvent(UUID eventID) {
		this.eventID = eventID;
		ChangeEvent();
	}

	CamImage[] images = null;
	int[] rotations = null;
	boolean imagesLoaded = false;
	int currentImageIndex = 0;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		currentImageIndex = progress;
		RefreshImage(false);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (playing) {
			PlayPauseClick();
		}

		TouchedImage();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (playing) {
			PlayPauseClick();
		}

		TouchedImage();
	}

	/**
	 * Matches on image ID, replaces the entry, and recomputes its rotation with the same order of
	 * preference as ChangeEvent. Images that are not already in the array are ignored, and the
	 * view is redrawn with zoom reset only when a match was found.
	 */
	private void ReplaceImage(final CamImage image) {
		try {
			boolean found = false;
			if (images == null || images.length <= 0 || image == null) {
				return;
			}

			for (int i = 0; i < images.length; i++) {
				if (images[i] != null && images[i].ID.equals(image.ID)) {
					images[i] = image;
					if (image.hasData) {
						rotations[i] = image.getOrientation();
					} else if (image.hasThumb) {
						rotations[i] = image.thumbOrientation;
					} else {
						rotations[i] = 0;
					}
					found = true;
					break;
				}
			}
			if (found) {
				RefreshImageOnUI(true);
			}
		} catch (Exception e) {
			CamLogger.Error("Error swapping image");
			CamLogger.Error(e, true);
		}
	}

	@Override
	public void CameraAddOrUpdate(final CamInfo info) {

	}

	@Override
	public void CameraDelete(Long camID) {
		// Leaves only when the deleted camera is the one this event came from and the activity is
		// visible.
		if (camID.equals(cameraID) && visible) {
			GoBack();
		}
	}

	@Override
	public void AllCameraUpdate() {

	}

	@Override
	public void UpdatesLost() {

	}

	@Override
	public void CameraSettingsChange(long camid, CameraSettings settings) {

	}

	@Override
	public void CameraDisconnect(long camid) {

	}

	@Override
	public void ImageUpdate(final CamImage image) {
		// Only images of the shown event count, and only while visible; updates that arrive while
		// paused are dropped, and onResume does not reload them.
		if (image.eventID.equals(eventID) && visible) {
			ReplaceImage(image);
		}
	}

	@Override
	public void CameraConnect(long camid) {
	}

	/**
	 * Posts the back press so it runs on the UI thread even when a camera callback arrives from
	 * another thread.
	 */
	public void GoBack() {
		shareButton.post(new Runnable() {
			@Override
			public void run() {
				mThis.onBackPressed();
			}
		});
	}
}
