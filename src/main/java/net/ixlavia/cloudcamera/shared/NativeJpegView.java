package net.ixlavia.cloudcamera.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thumbnail view. A JPEG is scaled, rotated and cropped to the view's size natively (JpegTools) when
 * drawn; a Bitmap is drawn scaled to fill (maxCrop) or to fit the view. Bad data leaves it blank.
 */
public class NativeJpegView extends View {
    byte[] jpeg = null;
    int rotation = 0;
    boolean maxCrop = true;
    Bitmap bitmap = null;
    boolean bitmapFromJpeg = false;
    int backGround = 0xFF000000;

    public NativeJpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetJpeg(byte[] newJpeg, int newRotation, boolean newMaxCrop) {
        jpeg = newJpeg;
        rotation = newRotation;
        maxCrop = newMaxCrop;
        bitmap = null;
        invalidate();
    }

    /**
     * Shows a ready bitmap; the int is not used (callers pass 1).
     */
    public void SetBitmap(Bitmap newBitmap, int unused, boolean newMaxCrop) {
        jpeg = null;
        bitmap = newBitmap;
        bitmapFromJpeg = false;
        maxCrop = newMaxCrop;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmapFromJpeg)
            bitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0)
            return;
        if (bitmap == null && jpeg != null) {
            try {
                bitmap = JpegTools.GetScaledJpegBitmap(jpeg, jpeg.length, maxCrop, rotation, backGround, w, h);
                bitmapFromJpeg = true;
            } catch (Throwable t) {
                CamLogger.Error("Thumbnail not drawn: " + t);
                jpeg = null;
            }
        }
        if (bitmap == null)
            return;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float scale = maxCrop ? Math.max((float) w / bw, (float) h / bh) : Math.min((float) w / bw, (float) h / bh);
        int dw = Math.round(bw * scale);
        int dh = Math.round(bh * scale);
        int left = (w - dw) / 2;
        int top = (h - dh) / 2;
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + dw, top + dh), null);
    }
}
