/*
 * Shows a JPEG on a surface after decoding it once into a native buffer. It draws a crop of that
 * buffer fitted to the view, scaled by a pinch zoom of 1 to 4 and centred on a point that
 * one-finger drags move. Swapping, freeing and drawing the buffer all happen under the object's
 * lock, so a draw never uses a buffer that is being replaced or freed. Touches only change the
 * zoom and centre and ask for a redraw; the draw clamps the centre and tells the motion overlay
 * where the image lands.
 */
package net.ixlavia.cloudcamera.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

/**
 * NativeJpegSurfaceView that decodes each JPEG once into a native JpegBuffer and draws it fitted to
 * the view, or zoomed (pinch) and panned (drag) from that buffer. A touch calls the touch listener;
 * a motion overlay is kept on the drawn image rectangle.
 */
public class NativeJpegSurfaceViewBuffer extends NativeJpegSurfaceView {
    static final float MAX_ZOOM = 4.0f;
    JpegBuffer buffer = null;
    float zoom = 1.0f;
    float centerX = 0;
    float centerY = 0;
    float lastTouchX = 0;
    float lastTouchY = 0;
    /**
     * Screen pixels per buffer pixel at the last draw; drags divide by it to move the centre in
     * buffer pixels.
     */
    float drawScale = 1.0f;
    /**
     * -1 forces the next draw to pass the image rectangle to the motion overlay, since a drawn
     * left is never -1.
     */
    int drawnLeft = -1;
    int drawnTop = -1;
    JpegViewTouchCallback touchCallback = null;
    MotionView motionView = null;
    ScaleGestureDetector scaleDetector;

    public NativeJpegSurfaceViewBuffer(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies, then clamps to 1..MAX_ZOOM: at zoom 3 a factor of 1.5 gives 4.5,
                // which is kept at 4.
                zoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                return true;
            }
        });
    }

    public void SetTouchListener(JpegViewTouchCallback callback) {
        touchCallback = callback;
    }

    public void SetMotionView(MotionView newMotionView) {
        motionView = newMotionView;
        drawnLeft = -1;
    }

    /**
     * Decodes the JPEG (rotated) into a new buffer and redraws. resetScale, or a new image size,
     * goes back to the whole image.
     */
    @Override
    public void SetJpeg(byte[] newJpeg, int newRotation, boolean resetScale) {
        JpegBuffer decoded = null;
        try {
            // Decoding runs outside the lock, so a draw in progress is not held up by it.
            decoded = JpegBuffer.FromJpeg(newJpeg, newRotation % 360);
        } catch (Throwable t) {
            CamLogger.Error("Jpeg not decoded: " + t);
        }
        synchronized (this) {
            JpegBuffer old = buffer;
            buffer = decoded;
            // A following frame of the same size keeps the current zoom and centre; a different
            // size returns to zoom 1 on the image's middle.
            if (buffer != null && (resetScale || old == null || old.width != buffer.width || old.height != buffer.height)) {
                zoom = 1.0f;
                centerX = buffer.width / 2.0f;
                centerY = buffer.height / 2.0f;
            }
            // Freed only after the field points to the new buffer, and inside the lock, so
            // DrawJpegToSurface never sees a freed buffer.
            if (old != null)
                old.FreeBuffer();
            super.SetJpeg(buffer != null ? newJpeg : null, newRotation, false);
        }
    }

    /**
     * Drops the image and fills the view with the background at once.
     */
    @Override
    public synchronized void ClearJpeg(int newBackGround) {
        super.ClearJpeg(newBackGround);
        if (buffer != null)
            buffer.FreeBuffer();
        buffer = null;
        surfaceRedrawNeeded(getHolder());
    }

    @Override
    synchronized void DrawJpegToSurface(Surface surf) {
        int w = getWidth();
        int h = getHeight();
        if (buffer == null || w <= 0 || h <= 0)
            return;
        // Example: a view of 800x600 and a buffer of 1600x1600 at zoom 1 give scale 0.375, crop
        // 1600x1600, left 100 and top 0. At zoom 2 the scale is 0.75 and the crop 1066x800, so
        // centerX is held in 533..1067 and centerY in 400..1200.
        float scale = Math.min((float) w / buffer.width, (float) h / buffer.height) * zoom;
        int cropWidth = Math.min(buffer.width, (int) (w / scale));
        int cropHeight = Math.min(buffer.height, (int) (h / scale));
        centerX = Math.max(cropWidth / 2.0f, Math.min(buffer.width - cropWidth / 2.0f, centerX));
        centerY = Math.max(cropHeight / 2.0f, Math.min(buffer.height - cropHeight / 2.0f, centerY));
        int srcX = (int) (centerX - cropWidth / 2.0f);
        int srcY = (int) (centerY - cropHeight / 2.0f);
        int left = (w - (int) (cropWidth * scale)) / 2;
        int top = (h - (int) (cropHeight * scale)) / 2;
        drawScale = scale;
        buffer.DrawCroppedScaledToSurface(surf, srcX, cropWidth, srcY, cropHeight, scale, left, top, backGround);
        // The overlay gets the drawn rectangle (width w-2*left, height h-2*top) only when its
        // position changed since the last draw.
        if (motionView != null && (left != drawnLeft || top != drawnTop))
            motionView.UpdateScaling(left, top, w - 2 * left, h - 2 * top);
        drawnLeft = left;
        drawnTop = top;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (touchCallback != null)
                    touchCallback.TouchedImage();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // Pans only with one finger and no pinch. The screen delta divided by
                    // drawScale moves the centre in buffer pixels, opposite to the finger, so the
                    // image follows it.
                    centerX -= (event.getX() - lastTouchX) / drawScale;
                    centerY -= (event.getY() - lastTouchY) / drawScale;
                }
                // Asks for a redraw during a pinch too, so the new zoom shows.
                synchronized (this) {
                    if (buffer != null)
                        surfaceRedrawNeeded(getHolder());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Drags on with the finger that stays down.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(stays);
                lastTouchY = event.getY(stays);
                // Returns before the shared update below, which would read pointer 0 even when
                // that is the finger being lifted.
                return true;
        }
        // Every event that reaches here stores its position as the start of the next drag step, so
        // ACTION_DOWN sets the drag origin.
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the native memory when the view leaves the window; a later SetJpeg decodes afresh.
        if (buffer != null)
            buffer.FreeBuffer();
        buffer = null;
        jpeg = null;
    }
}
