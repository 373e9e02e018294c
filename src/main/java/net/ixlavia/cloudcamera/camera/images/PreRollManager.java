/*
 * Keeps a ring buffer of the latest stored frames taken before an event, so an alarm can upload
 * what led up to it. PreRollTick stores a frame and, once the ring is full, overwrites the oldest
 * slot after deleting that image's stored data. GetPreRollImages returns the buffered images
 * oldest first and empties the ring. UpdatePrerollSettings sizes the ring from settings and must
 * run before any tick stores anything; all state is static and guarded by prerollLockObject.
 */
package net.ixlavia.cloudcamera.camera.images;

import android.content.Context;

import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.shared.CamLogger;

public class PreRollManager
{
    /**
     * Upper bound on the ring size, whatever the settings ask for.
     */
    private static final int prerollLimit = 20;
    private static int maxPrerolls = 10;
    /**
     * Next slot to write, and also the number of filled slots until the ring first wraps.
     */
    private static int currentPrerolls = 10;

    private static ImageMessage[] prerollInfos = null;
    /**
     * Set once the ring has wrapped, meaning every slot holds an image.
     */
    private static boolean prerollLooped = false;
    private static boolean prerollSetup = false;
    private static ImageProperties.ImageResolution prerollRes = ImageProperties.ImageResolution.MED;

    private static Object prerollLockObject = new Object();

    /**
     * Deletes the stored data of each filled slot and resets the ring to empty; before the ring
     * wraps only the slots below currentPrerolls are visited.
     */
    private static void ClearPreroll()
    {
        synchronized (prerollLockObject)
        {
            CamLogger.Info("Clearing preroll.");
            int numPrerolls = currentPrerolls;
            if (prerollLooped) numPrerolls = maxPrerolls;
            if (prerollInfos != null)
            {
                for (int i = 0; i < numPrerolls; i++)
                {
                    if (prerollInfos[i] != null)
                    {
                        StorageManager.DeleteData(prerollInfos[i].ref);
                        prerollInfos[i] = null;
                    }
                }
            }
            currentPrerolls = 0;
            prerollLooped = false;
        }
    }

    public static void ShutdownPreRoll()
    {
        ClearPreroll();
    }

    /**
     * Clears the ring at its old size before allocating the new array, so the old images' data is
     * deleted rather than left behind. The setting is clamped: 0 becomes 1 and 50 becomes 20.
     */
    public static void UpdatePrerollSettings()
    {
        synchronized (prerollLockObject)
        {
            ClearPreroll();
            int maxImages = SettingsRPC.GetMaxPreRoll();
            prerollRes = SettingsRPC.GetEventResolution();
            if (maxImages < 1) maxImages = 1;
            if (maxImages > prerollLimit) maxImages = prerollLimit;
            maxPrerolls = maxImages;
            prerollInfos = new ImageMessage[maxPrerolls];
            prerollSetup = true;
        }
    }

    public static void PreRollTick(Context appContext, byte[] currentMotion)
    {
        synchronized (prerollLockObject)
        {
            if (prerollSetup)
            {
                ImageMessage image = StorageManager.StoreCameraImage(prerollRes, appContext, currentMotion);
                // A failed store leaves the ring as it was.
                if (image == null || image.ref == -1)
                {
                    CamLogger.Warn("pre-roll can't store image");
                }
                else
                {
                    // Once wrapped, the slot about to be written holds the oldest image, so its
                    // stored data is released first.
                    if (prerollLooped) StorageManager.DeleteData(prerollInfos[currentPrerolls].ref);
                    prerollInfos[currentPrerolls] = image;
                    currentPrerolls++;
                    if (currentPrerolls == maxPrerolls)
                    {
                        currentPrerolls = 0;
                        prerollLooped = true;
                    }
                }
            }
        }
    }

    /**
     * Copies the ring oldest first: when wrapped, slots currentPrerolls to the end, then 0 up to
     * currentPrerolls. Example: 5 slots, wrapped, currentPrerolls 2 gives slots 2, 3, 4, 0, 1.
     * Returns an empty array before the ring is set up.
     */
    public static ImageMessage[] GetPreRollImages()
    {
        ImageMessage[] images;
        synchronized (prerollLockObject)
        {
            int arrayPtr = 0;
            if (prerollSetup)
            {
                int numUploads = currentPrerolls;
                if (prerollLooped) numUploads = maxPrerolls;
                images = new ImageMessage[numUploads];
                if (prerollLooped)
                {
                    for (int i = currentPrerolls; i < maxPrerolls; i++)
                    {
                        images[arrayPtr++] = prerollInfos[i];
                        prerollInfos[i] = null;
                    }
                }
                for (int i = 0; i < currentPrerolls; i++)
                {
                    images[arrayPtr++] = prerollInfos[i];
                    prerollInfos[i] = null;
                }
                // Slots were nulled while copying, so this resets the counters without deleting
                // the returned images' data, which the caller now holds.
                ClearPreroll();
            }
            else
            {
                images = new ImageMessage[0];
            }
        }
        return images;
    }

    public static int GetMaxPrerollLength()
    {
        synchronized (prerollLockObject)
        {
            return maxPrerolls;
        }
    }

    /**
     * Number of buffered images: 0 before setup, the full ring size once wrapped, otherwise the
     * count written so far.
     */
    public static int GetCurrentPrerollLength()
    {
        synchronized (prerollLockObject)
        {
            int numPrerollImages;
            if (!prerollSetup)
            {
                numPrerollImages = 0;
            }
            else
            {
                numPrerollImages = currentPrerolls;
                if (prerollLooped) numPrerollImages = maxPrerolls;
            }
            return numPrerollImages;
        }
    }
}
