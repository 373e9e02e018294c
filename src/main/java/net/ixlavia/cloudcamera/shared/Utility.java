package net.ixlavia.cloudcamera.shared;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the camera and the viewer. Times ("UW" times) are milliseconds since
 * the epoch, the same base on camera, viewer and server.
 */
public final class Utility {
    /**
     * The last activity that was resumed, kept by SharedInitialize; showDialog shows on it.
     */
    static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    public static long GetUWTime() {
        return System.currentTimeMillis();
    }

    public static Date GetUTCDateFromUW(long uw) {
        return new Date(uw);
    }

    /**
     * Interruption just ends the sleep early.
     */
    public static void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // wake early
        }
    }

    public static boolean ThreadRunning(Thread t) {
        return t != null && t.isAlive();
    }

    /**
     * The server's Guid.Empty, used as "no event".
     */
    public static UUID GetEmptyUUID() {
        return new UUID(0L, 0L);
    }

    public static String GetLocalTimeDateString(long uw, Context c) {
        return GetLocalDateString(uw, c) + " " + GetLocalTimeString(uw, c);
    }

    public static String GetLocalTimeString(long uw, Context c) {
        return DateFormat.getTimeFormat(c).format(new Date(uw));
    }

    public static String GetLocalDateString(long uw, Context c) {
        return DateFormat.getDateFormat(c).format(new Date(uw));
    }

    public static void ShortToast(Context c, String text) {
        Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Flashes the button's background in flashColor for durationMs when it is touched, then goes
     * back to baseColor. The touch is not consumed, so the button's own click listener still runs.
     */
    public static void AddFlashHandler(final ImageButton b, boolean flag, final int baseColor, final int flashColor, final int durationMs) {
        b.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    b.setBackgroundColor(flashColor);
                    b.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            b.setBackgroundColor(baseColor);
                        }
                    }, durationMs);
                }
                return false;
            }
        });
    }

    /**
     * Writes one frame as ConnectManager.ReadInput reads it: 0xFF, then type, little-endian
     * length (5 + data length) and data, with FE sent as FE 00 and FF as FE 01. False on any
     * failure, including no stream yet.
     */
    public static boolean SendMessage(OutputStream out, byte msgCode, byte[] data) {
        try {
            ByteBuffer msg = ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            msg.put(msgCode).putInt(5 + data.length).put(data);
            ByteArrayOutputStream frame = new ByteArrayOutputStream(msg.capacity() + 16);
            frame.write(0xFF);
            for (byte b : msg.array()) {
                if (b == (byte) 0xFE || b == (byte) 0xFF) {
                    frame.write(0xFE);
                    frame.write(b == (byte) 0xFE ? 0x00 : 0x01);
                } else {
                    frame.write(b);
                }
            }
            out.write(frame.toByteArray());
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String GetVersionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            CamLogger.Error("version not found");
            return null;
        }
    }

    /**
     * Shows a one-button GenericDialogFragment on the last resumed activity; does nothing when
     * there is none.
     */
    public static void showDialog(String title, String message, String buttonText) {
        Activity activity = currentActivity.get();
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            CamLogger.Warn("No activity to show dialog: " + message);
            return;
        }
        GenericDialogFragment dialog = new GenericDialogFragment();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(buttonText);
        try {
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            CamLogger.Error(e, false);
        }
    }

    public static boolean ValidateIPV4(String s) {
        String part = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
        return s != null && s.matches(part + "\\." + part + "\\." + part + "\\." + part);
    }

    /**
     * One string per live thread: its name, then one "at" line per stack frame.
     */
    public static ArrayList<String> LogAllStackTraces() {
        ArrayList<String> stacks = new ArrayList<String>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            StringBuilder sb = new StringBuilder("Thread " + entry.getKey().getName());
            for (StackTraceElement element : entry.getValue()) {
                sb.append("\n    at ").append(element);
            }
            stacks.add(sb.toString());
        }
        return stacks;
    }

    /**
     * In bytes.
     */
    public static long GetSystemFreeMemory(Context c) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.availMem;
    }

    /**
     * The last battery level that the battery broadcast told, -1 before the first call.
     */
    static volatile int batteryLevel = -1;
    static BroadcastReceiver batteryWatcher = null;

    /**
     * Percent 0-100 from the battery broadcast, -1 when unknown. It comes with every stored frame,
     * so only the first call registers (and reads the sticky broadcast); the receiver keeps the
     * level current after that.
     */
    public static synchronized int GetBatteryLevel(Context c) {
        if (batteryWatcher == null) {
            batteryWatcher = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent battery) {
                    batteryLevel = BatteryPercent(battery);
                }
            };
            batteryLevel = BatteryPercent(c.getApplicationContext().registerReceiver(batteryWatcher, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        }
        return batteryLevel;
    }

    private static int BatteryPercent(Intent battery) {
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100 / scale;
    }

    /**
     * Rotation in degrees from the JPEG's EXIF orientation tag (the tags StorageManager writes:
     * 1 = 0, 6 = 90, 3 = 180, 8 = 270); 0 when there is none.
     */
    public static int GetImageOrientation(byte[] jpeg) {
        int exif = 1;
        try {
            int p = 2;
            while (p + 4 <= jpeg.length && (jpeg[p] & 0xFF) == 0xFF) {
                int marker = jpeg[p + 1] & 0xFF;
                int length = ((jpeg[p + 2] & 0xFF) << 8) | (jpeg[p + 3] & 0xFF);
                if (marker == 0xDA) {
                    break; // image data starts, no more headers
                }
                if (marker == 0xE1 && new String(jpeg, p + 4, 4, "US-ASCII").equals("Exif")) {
                    // TIFF header after "Exif\0\0": byte order, 42, offset of the first IFD
                    ByteBuffer tiff = ByteBuffer.wrap(jpeg, p + 10, length - 8).slice();
                    tiff.order(tiff.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    int ifd = tiff.getInt(4);
                    int entries = tiff.getShort(ifd) & 0xFFFF;
                    for (int i = 0; i < entries; i++) {
                        int entry = ifd + 2 + i * 12;
                        if ((tiff.getShort(entry) & 0xFFFF) == 0x0112) {
                            exif = tiff.getShort(entry + 8);
                        }
                    }
                    break;
                }
                p += 2 + length;
            }
        } catch (Exception e) {
            // not a readable JPEG: treat as upright
        }
        switch (exif) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }
}
