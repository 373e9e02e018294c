/*
 * Camera-side screen: shows the camera preview on a SurfaceView and an optional motion overlay,
 * and mirrors the connection state of the settings and image clients in a checkbox. The camera is
 * acquired in onResume, the preview is started from surfaceChanged, and the camera is released in
 * surfaceDestroyed; ControlCamera only starts a camera that AcquireCamera obtained. The screen
 * dims after a minute without a touch, and each touch-down restarts that timer. The two native
 * libraries are loaded when the class is first used.
 */
package net.ixlavia.cloudcamera.camera;

import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.camera.camera.CameraController;
import net.ixlavia.cloudcamera.camera.images.ImageClient;
import net.ixlavia.cloudcamera.camera.images.ImageProcessor;
import net.ixlavia.cloudcamera.camera.settings.SettingsClient;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.MotionView;
import net.ixlavia.cloudcamera.shared.preferences.AudioPreferences;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectCallback;
import net.ixlavia.cloudcamera.viewer.activities.CamSettingsActivity;
import net.ixlavia.cloudcamera.viewer.events.EventSync;
import net.ixlavia.cloudcamera.viewer.shared.NotificationHandler;

public class CameraActivity extends CameraPauseActivity implements ConnectCallback, SurfaceHolder.Callback {

    /**
     * cameraAcquired links AcquireCamera and ControlCamera: it is set only on a successful acquire
     * and cleared whenever the camera is released.
     */
    boolean netRunning = false;
    boolean cameraAcquired = false;
    ImageButton settingsButton = null;
    ImageButton motionButton = null;

    CheckBox checkBoxOnline;
    CheckBox checkBoxRecording;

    SurfaceView cameraView;
    MotionView surfaceViewMotion;

    /**
     * Reference to the activity for use inside anonymous listeners, where this means the listener.
     */
    CameraActivity mthis = this;
    boolean motionShown = false;

    static {
        System.loadLibrary("native");
        System.loadLibrary("motion");
    }

    OrientationEventListener myOrientationEventListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioPreferences.Init(this);
        setContentView(R.layout.activity_camera);
        checkBoxOnline = (CheckBox) findViewById(R.id.checkBoxCameraConnected);
        checkBoxRecording = (CheckBox) findViewById(R.id.checkBoxCameraRecording);
        cameraView = (SurfaceView) findViewById(R.id.surfaceViewCamera);
        cameraView.getHolder().addCallback(this);
        surfaceViewMotion = (MotionView) findViewById(R.id.surfaceViewCameraMotion);
        // The overlay view is handed to ImageProcessor and starts hidden until the motion button
        // is pressed.
        ImageProcessor.SetMotionView(surfaceViewMotion);
        surfaceViewMotion.setVisibility(View.GONE);

        // Registers this activity with both clients, so ConnectChange runs when either client
        // connects or disconnects.
        SettingsClient.SetConnectNotifyReceiver(this);
        ImageClient.SetConnectNotifyReceiver(this);

        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(final int orientation) {
                int rotation = orientation;
                // An unknown orientation (-1, for example when the device lies flat) is treated as
                // 0.
                if (rotation == -1) {
                    rotation = 0;
                }
                // Map the device rotation to the orientation of the motion overlay
                if (rotation <= 45) {
                    surfaceViewMotion.SetOrientation(90);
                } else if (rotation <= 135) {
                    surfaceViewMotion.SetOrientation(180);
                } else if (rotation <= 225) {
                    surfaceViewMotion.SetOrientation(270);

                } else if (rotation <= 315) {
                    surfaceViewMotion.SetOrientation(0);

                } else {
                    surfaceViewMotion.SetOrientation(90);
                }

            }
        };

        // The listener is enabled only when the device has a usable sensor; otherwise the overlay
        // keeps its current orientation.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }

        settingsButton = (ImageButton) findViewById(R.id.imageButtonSettings);
        motionButton = (ImageButton) findViewById(R.id.imageButtonCameraMotion);
        // Before Honeycomb, a camera preview surface had to be declared as push-buffer type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            cameraView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                CamSettingsActivity.MovetoCameraSettings(mthis, StoredPreferences.GetDeviceID());
            }
        });

        motionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (motionShown) {
                    surfaceViewMotion.setVisibility(View.GONE);
                } else {
                    surfaceViewMotion.setVisibility(View.VISIBLE);
                }
                // Flips the flag so that the next press undoes this one.
                motionShown ^= true;
            }
        });
        NotificationHandler.CheckMessagingRegistration(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause passes false and resume passes true, so the live-view flag follows whether this
        // screen is in front.
        EventSync.SetPauseForLiveView(false);
        // Motion detection is locked out on both pause and resume, so the change of screen state
        // does not register as motion.
        ImageProcessor.LockOutMotion(5000);
        ResetBrightness();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventSync.SetPauseForLiveView(true);
        ImageProcessor.LockOutMotion(5000);
        // The order matters: the camera is acquired here before surfaceChanged can call
        // ControlCamera, which starts the preview only if the acquire succeeded.
        AcquireCamera();
        UpdateConnected();
        TriggerBrightnessTouch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myOrientationEventListener.disable();
    }

    private void ResetBrightness() {
        // Cancels any pending dim so that an old timer cannot darken the screen after the reset.
        motionButton.removeCallbacks(dimScreenRunnable);
        final WindowManager.LayoutParams winParams = getWindow().getAttributes();
        // A screenBrightness of -1 removes the window override and restores the system brightness.
        winParams.screenBrightness = -1;
        getWindow().setAttributes(winParams);
    }

    Runnable dimScreenRunnable = new Runnable() {
        @Override
        public void run() {
            final WindowManager.LayoutParams winParams = getWindow().getAttributes();
            // Near-minimum brightness while the preview keeps running.
            winParams.screenBrightness = 0.01f;
            getWindow().setAttributes(winParams);
        }
    };

    private void TriggerBrightnessTouch() {
        ResetBrightness();
        // postDelayed counts milliseconds, so the screen dims 60 seconds after the last
        // touch-down; the motion button only serves as the view that runs the timer.
        motionButton.postDelayed(dimScreenRunnable, 60000);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            TriggerBrightnessTouch();
        }
        // Returning false leaves the event unconsumed; only ACTION_DOWN resets the dim timer.
        return false;
    }

    private void AcquireCamera() {
        CamLogger.Warn("Grabbing camera");
        // Does nothing when the camera is already held, so repeated resumes do not reopen it.
        if (!cameraAcquired) {
            final int camNumber = CameraController.GetBestCamera();
            if (CameraController.AcquireCamera(camNumber)) {
                CamLogger.Warn("Camera Acquired");
                cameraAcquired = true;
            } else {
                cameraAcquired = false;
                // On failure the camera is released and processing paused, leaving cameraAcquired
                // false so that the next resume tries again.
                CameraController.ReleaseCamera();
                ImageProcessor.Pause();
                CamLogger.Info("camera acquire failed, releasing camera");
            }
        }
    }

    private void ControlCamera(final boolean start, final SurfaceHolder holder) {
        if (start) {
            if (cameraAcquired) {
                // ImageProcessor is restarted before the preview begins, so that it is running
                // when frames arrive.
                ImageProcessor.Restart();
                // If the preview fails to start, the camera is released and the flag cleared,
                // matching the state after a failed acquire.
                if (!CameraController.StartCamera(holder, this)) {
                    CameraController.ReleaseCamera();
                    ImageProcessor.Pause();
                    cameraAcquired = false;
                } else {
                    CamLogger.Info("preview started");
                }
            } else {
                CamLogger.Warn("camera not acquired in surfaceCreated");
            }
        } else {
            if (cameraAcquired) {
                CameraController.ReleaseCamera();
                cameraAcquired = false;
                ImageProcessor.Pause();

                CamLogger.Info("camera released");
            }
        }
    }

    public void UpdateConnected() {
        // Posting through the checkbox runs the update on the UI thread, so ConnectChange can be
        // called from any thread. The box is checked only while both clients report a connection.
        checkBoxOnline.post(new Runnable() {

            @Override
            public void run() {
                if (SettingsClient.IsConnected() && ImageClient.IsConnected()) {
                    checkBoxOnline.setChecked(true);
                } else {
                    checkBoxOnline.setChecked(false);
                }

            }
        });
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // The preview is started here rather than in surfaceCreated, because surfaceChanged
        // follows creation and carries the final surface size. It runs again on every later change
        // of the surface.
        ControlCamera(true, holder);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // The camera is released as soon as its surface goes away, so the preview never draws into
        // a destroyed surface.
        ControlCamera(false, holder);
    }

    @Override
    public void ConnectChange(final boolean connected) {
        UpdateConnected();
    }

}
