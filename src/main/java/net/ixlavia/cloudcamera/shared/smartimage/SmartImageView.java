package net.ixlavia.cloudcamera.shared.smartimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that loads its SmartImage on a background thread and shows it when done. In a
 * recycled list row only the image asked for last is shown.
 */
public class SmartImageView extends ImageView {
    private static final ExecutorService loader = Executors.newFixedThreadPool(4);
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private SmartImage current = null;
    private String url = null;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The same URL again, already shown, is left as it is.
     */
    public void setImageUrl(String newUrl) {
        if (newUrl != null && newUrl.equals(url) && getDrawable() != null)
            return;
        url = newUrl;
        setImage(new WebImage(newUrl));
    }

    public void setImage(final SmartImage image) {
        current = image;
        setImageDrawable(null);
        final Context context = getContext().getApplicationContext();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = image.getBitmap(context);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current == image && bitmap != null)
                            setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
