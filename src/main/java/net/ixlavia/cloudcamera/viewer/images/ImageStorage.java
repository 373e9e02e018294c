/*
 * Maps each CamImage to a file under the app's files directory, with the path built from camID,
 * eventID and image ID turned into strings. Init records the roots once, and Root repeats it with
 * the context kept by StoredPreferences for callers that never ran it. StoreImage writes the whole
 * data array and RetrieveImage reads the whole file back, while the Delete methods remove a
 * camera's or an event's directory tree, or the entire image root.
 */
package net.ixlavia.cloudcamera.viewer.images;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;

/**
 * Keeps full-size image bytes as files in the app's private storage, one file per image under
 * images/camID/eventID/imageID (live images under the empty event id).
 */
public class ImageStorage {
    /**
     * Set only by the first Init call that has a non-null context; later calls leave both roots as
     * they are.
     */
    private static File root = null;
    private static File publicCacheRoot = null;

    /**
     * Synchronized so that two threads calling Init together cannot both set the roots.
     * getExternalCacheDir returns null when external storage is unavailable, in which case the
     * internal cache directory is used.
     */
    public static synchronized void Init(Context context) {
        if (root == null && context != null) {
            root = new File(context.getFilesDir(), "images");
            File externalCache = context.getExternalCacheDir();
            publicCacheRoot = externalCache != null ? externalCache : context.getCacheDir();
        }
    }

    /**
     * Callers that never ran Init (the login screen clearing data) get the context that
     * StoredPreferences holds.
     */
    private static File Root() {
        // Init is a no-op once root is set, so this costs only the null check after the first
        // call.
        Init(StoredPreferences.GetContext());
        return root;
    }

    private static File EventDir(Long camID, UUID eventID) {
        return new File(new File(Root(), String.valueOf(camID)), String.valueOf(eventID));
    }

    private static File ImageFile(CamImage image) {
        return new File(EventDir(image.camID, image.eventID), String.valueOf(image.ID));
    }

    public static boolean StoreImage(CamImage image) {
        FileOutputStream out = null;
        try {
            File file = ImageFile(image);
            // mkdirs creates the missing camID and eventID directories. Its result is ignored, so
            // a directory that cannot be made shows up as an exception from the FileOutputStream
            // and a false return.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            // An existing file for the same image is overwritten.
            out.write(image.data);
            return true;
        } catch (Exception e) {
            CamLogger.Error(e, false);
            return false;
        } finally {
            Close(out);
        }
    }

    /**
     * Fills image.data from its file.
     */
    public static boolean RetrieveImage(CamImage image) {
        DataInputStream in = null;
        try {
            File file = ImageFile(image);
            // The array is sized from the file's length. A missing file reports a length of 0,
            // then FileInputStream throws, so the method returns false and image.data is left
            // unchanged.
            byte[] data = new byte[(int) file.length()];
            in = new DataInputStream(new FileInputStream(file));
            // readFully throws EOFException if the file holds fewer bytes than its reported
            // length, which also gives false.
            in.readFully(data);
            image.data = data;
            return true;
        } catch (Exception e) {
            CamLogger.Error("Could not read stored image " + image.ID);
            return false;
        } finally {
            Close(in);
        }
    }

    public static void DeleteCamera(Long camID) {
        Delete(new File(Root(), String.valueOf(camID)));
    }

    public static void DeleteEvent(Long camID, UUID eventID) {
        Delete(EventDir(camID, eventID));
    }

    public static void DeleteAll() {
        Delete(Root());
    }

    /**
     * Directory for the copies that other apps are given to share.
     */
    public static String GetPublicCacheRoot() {
        return publicCacheRoot.getPath();
    }

    private static void Delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are removed first because File.delete fails on a directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                Delete(child);
            }
        }
        file.delete();
    }

    /**
     * The stream can be null when opening it failed, and an exception from close is ignored.
     */
    private static void Close(java.io.Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            // nothing left to do
        }
    }
}
