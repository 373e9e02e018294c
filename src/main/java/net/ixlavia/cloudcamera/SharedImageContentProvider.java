/*
 * Lets other apps receive a shared camera image through content URIs whose last path segment is
 * either "live" or an image UUID. ShareLiveImage and ShareEventImage write the JPEG bytes to a
 * fixed file in the public cache. They record the image orientation in static fields and then open
 * a send chooser carrying the content URI. The receiving app then calls query, which reports
 * metadata built from those static fields, and openFile, which hands back a read-only descriptor
 * on the cached file. The cached files and the orientation fields are shared by every call, so
 * each share overwrites the previous one of its kind.
 */
package net.ixlavia.cloudcamera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.viewer.images.ImageDBManager;
import net.ixlavia.cloudcamera.viewer.images.ImageStorage;

public class SharedImageContentProvider extends ContentProvider {

    /**
     * Last image passed to ShareLiveImage; its byte array is set to null once the file is written
     * and the chooser is started.
     */
    private static CamImage liveImage = null;
    /**
     * Orientation of the last event image shared, stored before the chooser starts so that a later
     * query can report it.
     */
    private static int lastEventOrientation = 0;
    private static int lastLiveOrientation = 0;
    /**
     * Byte length of the last live image shared, reported as the SIZE column for the live URI; it
     * stays -1 until a live share gets past startActivity.
     */
    public static int lastLiveSize = -1;

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        // Every URI reports JPEG, since both cached files are written from JPEG image data.
        return "image/jpeg";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here; the static share methods initialise the image stores themselves
        // before writing files.
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        Cursor cursor = null;
        try {
            // "live" in any letter case selects the live image. Any other segment must parse as a
            // UUID; if it does not, the parse throws, the exception is logged and the method
            // returns null. A null or blank segment also yields null.
            final String imageString = uri.getLastPathSegment();
            if ((imageString != null) && !imageString.trim().isEmpty()) {
                if (imageString.equalsIgnoreCase("live")) {
                    cursor = queryLive(projection, selection, selectionArgs, sortOrder);
                } else {
                    final UUID imageID = UUID.fromString(imageString);
                    cursor = queryEvent(imageID, projection, selection, selectionArgs, sortOrder);
                }
            }
        } catch (final Exception e) {
            CamLogger.Error(e, true);
        }
        return cursor;
    }

    /**
     * Exact, case-sensitive match of a column name against each projection entry.
     */
    private static boolean ProjectionPresent(final String[] project, final String value) {
        for (int i = 0; i < project.length; i++) {
            if (project[i].equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a select list in which every requested column is a constant expression with an alias,
     * then passes it with the image ID to ImageDBManager. For example, a null projection becomes
     * the five default columns plus "orientation", giving six expressions in that order.
     */
    private Cursor queryEvent(final UUID imageID, String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        if (projection == null) {
            projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA };
        }
        // Orientation is always appended when the caller did not ask for it, so the returned
        // cursor can carry one more column than requested.
        if (!ProjectionPresent(projection, "orientation")) {
            final String[] newFull = new String[projection.length + 1];
            for (int i = 0; i < projection.length; i++) {
                newFull[i] = projection[i];
            }
            newFull[newFull.length - 1] = "orientation";
            projection = newFull;
        }
        String command = "";
        boolean first = true;
        for (int i = 0; i < projection.length; i++) {
            final String name = projection[i];
            if (name.equals(MediaStore.Images.Media._ID)) {
                command += (first ? "" : ", ") + " '" + imageID.toString() + "' AS " + MediaStore.Images.Media._ID;
            } else if (name.equals(MediaStore.Images.Media.SIZE)) {
                // The only entry that is not a literal: length(data) is evaluated in the database
                // query, so the size reflects the stored bytes.
                command += (first ? "" : ", ") + " length(data) AS " + MediaStore.Images.Media.SIZE + " ";
            } else if (name.equals(MediaStore.Images.Media.DATA)) {
                command += (first ? "" : ", ") + " '" + GetEventImageFilename(getContext()) + "' AS " + MediaStore.Images.Media.DATA + " ";
            } else if (name.equals(MediaStore.Images.Media.MIME_TYPE)) {
                command += (first ? "" : ", ") + " 'image/jpeg' AS " + MediaStore.Images.Media.MIME_TYPE + " ";
            } else if (name.equals(MediaStore.Images.Media.DISPLAY_NAME)) {
                command += (first ? "" : ", ") + " 'eventImage' AS " + MediaStore.Images.Media.DISPLAY_NAME + " ";
            } else if (name.equals("orientation")) {
                // Reports the stored orientation plus 90, quoted as a string; for example, a
                // stored orientation of 180 is returned as '270'.
                command += (first ? "" : ", ") + " '" + (lastEventOrientation + 90) + "' AS orientation ";
            } else if (name.equals("datetaken")) {
                // The date taken is the current time at query time, formatted locally, not the
                // time the image was captured.
                command += (first ? "" : ", ") + " '" + Utility.GetLocalTimeDateString(Utility.GetUWTime(), getContext()) + "' AS datetaken ";
            } else {
                // A column this provider does not know is returned as NULL under its own name.
                command += (first ? "" : ", ") + " NULL AS \"" + name.replace("\"", "\"\"") + "\" ";
            }
            first = false;
        }

        return ImageDBManager.GetNameSizeForAttachment(command, imageID);

    }

    /**
     * Answers from memory with a MatrixCursor holding exactly one row. Its columns are the
     * requested projection, or the five defaults when none is given. Unlike queryEvent, no
     * orientation column is added.
     */
    private Cursor queryLive(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        String[] useProjection = projection;
        if (useProjection == null) {
            useProjection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA };
        }
        final MatrixCursor cursor = new MatrixCursor(useProjection);
        final ArrayList<Object> rowObjects = new ArrayList<Object>();
        for (int i = 0; i < useProjection.length; i++) {
            final String name = useProjection[i];
            if (name.equals(MediaStore.Images.Media._ID)) {
                rowObjects.add("11111111");
            } else if (name.equals(MediaStore.Images.Media.SIZE)) {
                rowObjects.add(lastLiveSize);
            } else if (name.equals(MediaStore.Images.Media.DATA)) {
                rowObjects.add(GetLiveImageFilename(getContext()));
            } else if (name.equals(MediaStore.Images.Media.MIME_TYPE)) {
                rowObjects.add("image/jpeg");
            } else if (name.equals(MediaStore.Images.Media.DISPLAY_NAME)) {
                rowObjects.add("liveImage");
            } else if (name.equals("orientation")) {
                // Same +90 offset as for event images, so a live orientation of 0 reports "90".
                rowObjects.add(Integer.toString(lastLiveOrientation + 90));
            } else if (name.equals("datetaken")) {
                rowObjects.add(Utility.GetLocalTimeDateString(Utility.GetUWTime(), getContext()));
            } else {
                // Unknown column names get a null cell, which keeps the row the same width as the
                // projection.
                rowObjects.add(null);
            }
        }

        cursor.addRow(rowObjects);

        return cursor;
    }

    /**
     * Returns false when the image has no bytes or when any step throws. liveImage is replaced
     * before that check, so even a rejected image becomes the current live image.
     */
    public static boolean ShareLiveImage(final Context context, final CamImage shareImage) {
        try {
            liveImage = shareImage;

            ImageDBManager.Init(context);
            ImageStorage.Init(context);
            if (!shareImage.hasData || (shareImage.data == null) || (shareImage.data.length == 0)) {
                return false;
            }
            // The file must exist before the chooser starts, because the receiver opens it through
            // openFile.
            CreateCachedFile(context, GetLiveImageFilename(context), shareImage.data, true);
            final Uri theUri = Uri.parse("content://net.ixlavia.cloudcamera.sharedimage/live");
            final Intent theIntent = new Intent(Intent.ACTION_SEND);
            theIntent.setType("image/*");
            theIntent.putExtra(Intent.EXTRA_STREAM, theUri);
            theIntent.putExtra(Intent.EXTRA_SUBJECT, "Image from 20:20 camera");
            theIntent.putExtra(Intent.EXTRA_TEXT, "My 20:20 camera captured this image");
            // The orientation is recorded before startActivity so that it is already set when the
            // receiving app queries.
            lastLiveOrientation = liveImage.getOrientation();
            context.startActivity(Intent.createChooser(theIntent, "Share Image"));
            lastLiveSize = liveImage.data.length;
            // The bytes are dropped after the share; from then on only the cached file and
            // lastLiveSize describe the image.
            liveImage.data = null;

        } catch (final Exception e) {
            CamLogger.Error(e, true);
            return false;
        }
        return true;
    }

    public static boolean ShareEventImage(final Context context, final UUID imageID) {
        try {

            ImageDBManager.Init(context);
            ImageStorage.Init(context);

            // The image is loaded by ID from ImageDBManager; a missing or empty payload returns
            // false without starting the chooser.
            final CamImage image = ImageDBManager.GetImage(imageID);
            if (!image.hasData || (image.data == null) || (image.data.length == 0)) {
                return false;
            }
            // All event shares write to the same EventImage.jpg, so a second share replaces the
            // file the first URI points at.
            CreateCachedFile(context, GetEventImageFilename(context), image.data, true);
            final Uri theUri = Uri.parse("content://net.ixlavia.cloudcamera.sharedimage/" + image.ID.toString());
            final Intent theIntent = new Intent(Intent.ACTION_SEND);
            theIntent.setType("image/*");
            theIntent.putExtra(Intent.EXTRA_STREAM, theUri);
            theIntent.putExtra(Intent.EXTRA_SUBJECT, "Image from 20:20 camera");
            theIntent.putExtra(Intent.EXTRA_TEXT, "My 20:20 camera captured this image");
            lastEventOrientation = image.getOrientation();
            context.startActivity(Intent.createChooser(theIntent, "Share Image"));

        } catch (final Exception e) {
            CamLogger.Error(e, true);
            return false;
        }
        return true;
    }

    /**
     * One fixed path for all event images, under ImageStorage's public cache root.
     */
    private static String GetEventImageFilename(final Context context) {
        return ImageStorage.GetPublicCacheRoot() + File.separator + "EventImage.jpg";
    }

    private static String GetLiveImageFilename(final Context context) {
        return ImageStorage.GetPublicCacheRoot() + File.separator + "LiveImage.jpg";
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

    /**
     * createNewFile leaves an existing file in place, and the FileOutputStream then truncates it,
     * so each call replaces the whole content. setReadable(true, false) grants read access to
     * every user, not only the owner.
     */
    public static void CreateCachedFile(final Context context, final String fileName, final byte[] image, final boolean worldReadable)
            throws IOException {
        final File cacheFile = new File(fileName);
        cacheFile.createNewFile();
        cacheFile.setReadable(true, false);
        final FileOutputStream fos = new FileOutputStream(cacheFile);
        fos.write(image);
        fos.flush();
        fos.close();
    }

    /**
     * Opens the cached file read-only whatever mode is requested. Every segment other than "live"
     * maps to the single event file, without checking its UUID. A blank segment returns null; a
     * missing file or any exception ends in FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        try {
            final String imageString = uri.getLastPathSegment();
            if ((imageString == null) || imageString.trim().isEmpty()) {
                return null;
            }
            if (imageString.equalsIgnoreCase("live")) {
                final File f = new File(GetLiveImageFilename(getContext()));
                if (f.exists()) {
                    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } else {
                final File f = new File(GetEventImageFilename(getContext()));
                if (f.exists()) {
                    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } catch (final Exception e) {
            CamLogger.Error(e, true);
        }

        throw new FileNotFoundException(uri.getPath());
    }
}
