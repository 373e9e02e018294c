/*
 * Keeps a pool of fixed 32 KB storage blocks in native memory and tracks in Java which reference
 * ID owns each block. Init sizes the pool, and FindAndMarkBlocks claims free blocks under
 * blockRefSync before a native call fills them. DeleteData frees them by reference.
 * UpdateResolutions must run before camera frames are accepted; UpdateCameraImage then pushes each
 * frame to native code under cameraStorageLock, and StoreCameraImage copies the current frame into
 * claimed blocks. ConvertImageToJpeg encodes stored raw blocks into a tagged JPEG, frees the raw
 * blocks and stores the JPEG under a new reference.
 */
package net.ixlavia.cloudcamera.camera.images;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;

public class StorageManager
{
    static
    {
        // The static block runs on first use of the class, so these libraries are loaded before
        // any native method declared at the end can be called.
        System.loadLibrary("motion");
        System.loadLibrary("native");
    }

    private static final int MIN_BUFFER_SIZE_MB = 32;
    private static final int MAX_BUFFER_SIZE_MB = 128;

    private static boolean storageReady = false;
    /**
     * This default only matters before Init, which recomputes it from the storage size; 4096
     * blocks of 32 KB is 128 MB.
     */
    private static int numBlocks = 4096; // 32K blocks
    private static int numBlocksRemaining = numBlocks;
    /**
     * Each entry holds the reference ID that owns that block, or -1 when the block is free. The
     * array is null before Init and after ReleaseStorage.
     */
    private static long[] storageBlockContents = null;
    /**
     * The next reference ID to hand out. It is incremented on every allocation attempt that passes
     * validation, including failed ones, so IDs are not reused until storage is reinitialised.
     */
    private static long currentDataNum = 0;
    /**
     * Guards storageBlockContents, numBlocks, numBlocksRemaining and currentDataNum together, so
     * that a block scan and its updates are seen as one step.
     */
    private static final Object blockRefSync = new Object();

    /**
     * Guards the native copy of the latest camera frame. UpdateCameraImage only tries the lock
     * without waiting, so frames that arrive while it is held are dropped.
     */
    private static final Lock cameraStorageLock = new ReentrantLock();

    /**
     * Held across both the encode and the store of a JPEG. storeTaggedJpeg receives only block
     * IDs, so the encoded result stays on the native side between those two calls.
     */
    private static final Lock jpegCompressorLock = new ReentrantLock();

    private static long storagePrintoutInterval = 10000; // in uw time;
    private static long lastStoragePrintout = 0;

    /**
     * Stays false until the first frame reaches native code; StoreCameraImage refuses to store
     * anything before then.
     */
    private static boolean cameraImageValid = false;
    static boolean settingsValid = false;

    /**
     * Set by SetOrientation and read by ConvertImageToJpeg: the degrees go into thumbOrientation
     * and the EXIF value is written into the JPEG.
     */
    static int orientDegrees = 0;
    static short exif = 0;

    // Suggests a memory amount in MB to be allocated for image storage based on current free memory.
    public static int RecommendBufferSizeMB(Context appContext)
    {
        int mbMem;
        // Free memory converted to MB. For example, 600 MB free gives 128, 80 MB gives 32, and 150
        // MB gives 150 / 3 = 50. Exactly 256 MB falls into the last branch and gives 85.
        Long availMem = Utility.GetSystemFreeMemory(appContext) / (1024 * 1024);
        if (availMem > 256)
            mbMem = MAX_BUFFER_SIZE_MB;
        else if (availMem < 96)
            mbMem = MIN_BUFFER_SIZE_MB;
        else
            mbMem = (int) (availMem / 3); // use 1/3rd

        return mbMem;
    }

    /**
     * Converts MB into 32 KB blocks, so 64 MB gives 64 * 1048576 / 32768 = 2048 blocks. The table
     * is only built when storage is not ready, so calling Init again does not resize it until
     * ReleaseStorage has run.
     */
    public static void Init(long storageMB)
    {
        synchronized (blockRefSync)
        {
            if (!storageReady)
            {
                // blocks are fixed 32K size.
                numBlocks = (int) ((storageMB * 1024 * 1024) / (32 * 1024));
                // create block content references
                storageBlockContents = new long[numBlocks];
                for (int i = 0; i < numBlocks; i++)
                    storageBlockContents[i] = -1; // 0 is valid ref
                // Passes the block count to native code so that native storage matches the size of
                // the Java ownership table.
                setStorageSize(numBlocks);
                numBlocksRemaining = numBlocks;
            }
        }

        storageReady = true;

        CamLogger.Info("StorageManager using " + storageMB + " MB");
    }

    /**
     * Drops the ownership table and the native storage together. Afterwards the methods that check
     * storageReady log errors until Init runs again.
     */
    public static void ReleaseStorage()
    {
        synchronized (blockRefSync)
        {
            storageReady = false;
            storageBlockContents = null;
            releaseStorage();
        }
    }

    /**
     * Rounds up to whole blocks: 32768 bytes needs 1 block, 32769 needs 2, and 0 needs 0.
     */
    public static int CalcBlocksRequired(int dataLength)
    {
        // image is stored in 32K blocks
        return (dataLength + 32767) / (32 * 1024);
    }

    /**
     * Reads one native block into buffer by block index; it does not check which reference owns
     * that block.
     */
    public static boolean RetrieveBlock(byte[] buffer, int blkNum, int len)
    {
        boolean res = false;

        if (!storageReady)
        {
            CamLogger.Error("Retrieved block when storage not available");
            return res;
        }

        res = retrieveBlock(buffer, blkNum, len);

        return res;
    }

    // Finds data blocks in storage, marks them with the refID and also returns the addresses
    private static long FindAndMarkBlocks(int dataLen, int[] blockIds, int blocksRequired)
    {
        long refID;

        if (dataLen == 0)
        {
            CamLogger.Warn("Request for 0 length image storage");
            return -1;
        } else if (blockIds == null)
        {
            CamLogger.Warn("Null block array passed");
            return -1;
        } else if (blockIds.length != blocksRequired || (32 * 1024) * blocksRequired < dataLen)
        {
            CamLogger.Warn("Incorrect block array");
            return -1;
        }

        int numFound = 0;
        synchronized (blockRefSync)
        {
            // Taking the ID and incrementing the counter in the same locked section gives
            // concurrent callers distinct IDs.
            refID = currentDataNum;
            for (int i = 0; i < numBlocks; i++)
            {
                if (storageBlockContents[i] == -1)
                {
                    // found empty block
                    blockIds[numFound] = i;
                    storageBlockContents[i] = refID;
                    numFound++;
                    numBlocksRemaining--;
                    if (numFound >= blocksRequired)
                        break;
                }
            }
            currentDataNum++;
        }

        if (numFound < blocksRequired)
        {
            CamLogger.Warn("StorageManager not enough blocks. Found " + numFound + " out of " + blocksRequired);
            // Frees the blocks that this attempt had already marked, so a failed allocation holds
            // no blocks.
            DeleteData(refID);
            return -1;
        }

        // storage diagnostics
        if (lastStoragePrintout + storagePrintoutInterval < Utility.GetUWTime())
        {
            CamLogger.Warn("Remaining storage blocks " + numBlocksRemaining);
            lastStoragePrintout = Utility.GetUWTime();
        }

        return refID;
    }

    // This is not called from any external class
    private static long StoreData(byte[] data)
    {
        long dataRef = -1;
        int blocksRequired = CalcBlocksRequired(data.length);
        int[] blockIDs = new int[blocksRequired];
        dataRef = FindAndMarkBlocks(data.length, blockIDs, blocksRequired);
        if (dataRef == -1)
        {
            CamLogger.Warn("StoreData can't get blocks");
            return -1;
        }

        boolean res = storeBlocks(data, data.length, blockIDs);
        if (!res)
        {
            CamLogger.Warn("StorageManager block storage failed");
            DeleteData(dataRef);
            return -1;
        }

        return dataRef;
    }

    // Finds blocks at a given reference ID. Returns array of found block ids.
    public static int[] FindBlocks(long ref, int blocksRequired)
    {
        int blocksFound = 0;
        int[] blocks = new int[blocksRequired];
        synchronized (blockRefSync)
        {
            for (int i = 0; i < numBlocks; i++)
            {
                if (storageBlockContents[i] == ref)
                {
                    blocks[blocksFound] = i;
                    blocksFound++;
                    if (blocksFound >= blocksRequired)
                        break;
                }
            }
        }

        if (blocksFound < blocksRequired)
        {
            CamLogger.Warn("StorageManager can't find stored image ref " + ref + ". Found " + blocksFound + " out of " + blocksRequired + ". Remaining " + numBlocksRemaining);
            return null;
        }

        return blocks;
    }

    // This is not called from any external class
    private static byte[] RetrieveData(long dataRef, int dataLen)
    {
        int blocksRequired = CalcBlocksRequired(dataLen);
        // read data
        int[] blocks = FindBlocks(dataRef, blocksRequired);
        if (blocks == null)
        {
            CamLogger.Warn("StorageManager data blocks not found");
            DeleteData(dataRef);
            return null;
        }

        byte[] data = new byte[dataLen];

        boolean res = retrieveBlocks(data, dataLen, blocks);
        if (res)
            DeleteData(dataRef);
        else
        {
            DeleteData(dataRef);
            CamLogger.Warn("StorageManager failed to retrieve data");
            return null;
        }

        return data;
    }

    // Deletes data blocks with specified reference
    public static void DeleteData(long ref)
    {
        if (storageReady)
        {
            synchronized (blockRefSync)
            {
                for (int i = 0; i < numBlocks; i++)
                {
                    if (storageBlockContents[i] == ref)
                    {
                        storageBlockContents[i] = -1;
                        numBlocksRemaining++;
                    }
                }
            }
        } else
        {
            CamLogger.Error("DeleteData when storage not available");
        }
    }

    /**
     * Sends the actual and target frame sizes and the motion resize factor to native code. Until
     * this has run, camera frames are ignored and StoreCameraImage returns null.
     */
    public static void UpdateResolutions()
    {
        setCameraParameters(ImageProperties.cameraActualHeight,
                ImageProperties.cameraActualWidth,
                ImageProperties.cameraImageHeight,
                ImageProperties.cameraImageWidth,
                ImageProperties.motionResizeFactor);

        settingsValid = true;
    }

    /**
     * The frame is copied natively only when the lock is free at once; otherwise the frame is
     * skipped without any log entry.
     */
    public static void UpdateCameraImage(byte[] data)
    {
        if (settingsValid && storageReady && cameraStorageLock.tryLock())
        {
            try
            {
                updateImage(data, data.length);
                cameraImageValid = true;
            }
            finally
            {
                cameraStorageLock.unlock();
            }
        }
    }

    /**
     * Waits up to timeOutMS for the frame lock and returns false on timeout or interruption. Call
     * UnLockCamImage only after a true result, because ReentrantLock.unlock throws
     * IllegalMonitorStateException when the thread does not hold the lock.
     */
    public static boolean LockCamImage(long timeOutMS)
    {
        boolean res;
        try
        {
            res = cameraStorageLock.tryLock(timeOutMS, TimeUnit.MILLISECONDS);
        } catch (Exception ex)
        {
            res = false;
        }
        return res;
    }

    public static void UnLockCamImage()
    {
        cameraStorageLock.unlock();
    }

    // returns the stored image info, or null if the image could not be stored
    public static ImageMessage StoreCameraImage(ImageProperties.ImageResolution resolution, Context appContext, byte[] motionBlocks)
    {
        ImageMessage image = null;
        if (cameraImageValid && ImageProperties.IsResolutionInitialized() && settingsValid && storageReady)
        {

            int imageSize = ImageProperties.GetRawImageSize(resolution);

            long dataRef = 0;
            try
            {
                int blocksRequired = CalcBlocksRequired(imageSize);
                int[] blockIDs = new int[blocksRequired];
                dataRef = FindAndMarkBlocks(imageSize, blockIDs, blocksRequired);
                if (dataRef == -1)
                {
                    CamLogger.Warn("Could not store camera image");
                    return image;
                }

                if (!cameraStorageLock.tryLock(5000, TimeUnit.MILLISECONDS))
                {
                    CamLogger.Warn("StorageManager could not lock camera image");
                    DeleteData(dataRef);
                    return image;
                }

                try
                {
                    // The resolution's scale steps are passed as the native scale factor.
                    boolean succ = storeCameraImage(imageSize, blockIDs, ImageProperties.GetResolutionScaleSteps(resolution));

                    if (!succ)
                    {
                        CamLogger.Warn("StorageManager camera image storage failed");
                        DeleteData(dataRef);
                        return image;
                    }
                } catch (Exception ex)
                {
                    CamLogger.Warn("Store camera image exception: " + ex.toString());
                    DeleteData(dataRef);
                    return image;
                } finally
                {
                    cameraStorageLock.unlock();
                }
            }
            catch (Exception ex)
            {
                CamLogger.Error(ex, true);
                return image;
            }

            // image.ref ties this message to its claimed blocks until they are read or converted.
            image = new ImageMessage();
            image.ID = UUID.randomUUID();
            image.height = ImageProperties.GetHeight(resolution);
            image.width = ImageProperties.GetWidth(resolution);
            image.ref = dataRef;
            image.battery = Utility.GetBatteryLevel(appContext);
            image.SetDataLength(imageSize);
            image.time = Utility.GetUWTime();
            image.camID = StoredPreferences.GetDeviceID();
            // Motion blocks are attached only when the array is non-null and non-empty.
            if (motionBlocks != null && motionBlocks.length != 0)
                image.SetMotionBlocks(motionBlocks);
        }
        else
        {
            CamLogger.Warn("Camera image not valid at StoreCameraImage");
        }
        return image;
    }

    public static int GetActiveBlocks()
    {
        // Before Init this gives 4096 - 4096 = 0. After Init(64), storing one 100000-byte image
        // gives 4.
        return numBlocks - numBlocksRemaining;
    }

    // Maps camera orientation to the image rotation in degrees and the EXIF orientation tag value
    public static void SetOrientation(int orientation)
    {
        // Any value other than 90, 180 or 270 falls back to 0 degrees with EXIF value 1. The new
        // values take effect on the next ConvertImageToJpeg.
        switch (orientation)
        {
            case 90:
                orientDegrees = 270;
                exif = 8;
                break;
            case 180:
                orientDegrees = 180;
                exif = 3;
                break;
            case 270:
                orientDegrees = 90;
                exif = 6;
                break;
            default:
                orientDegrees = 0;
                exif = 1;
                break;
        }
    }

    /**
     * When storage is ready, the raw image's blocks are freed on every path, so image.ref no
     * longer points to raw data after this call. On success, image.ref and the data length
     * describe the new JPEG blocks; on failure the image is left with no stored data.
     */
    public static boolean ConvertImageToJpeg(ImageMessage image, int quality)
    {
        if (!storageReady)
        {
            CamLogger.Error("ConvertImageToJpeg when storage not available");
            return false;
        }

        int blocksRequired = image.GetImageStorageBlocksRequired();
        int[] blocks = FindBlocks(image.ref, blocksRequired);
        if (blocks == null)
        {
            CamLogger.Error("Failed to find image at reference: " + image.ref);
            DeleteData(image.ref);
            return false;
        }

        boolean res;
        try
        {
            if (jpegCompressorLock.tryLock(5000, TimeUnit.MILLISECONDS))
            {
                try
                {
                    long start = System.currentTimeMillis();
                    // Native code encodes the raw blocks and tags the result with battery, time,
                    // device ID and EXIF orientation. It returns the JPEG length, where 0 means
                    // failure.
                    int jpegLen = retrieveAndTagAsJpeg(image.GetImageSize(), blocks, image.height, image.width, quality, image.battery, image.time, StoredPreferences.GetDeviceID(), exif);
                    CamLogger.Info("jpeg encode size: " + jpegLen / 1024 + " KB. time: " + (System.currentTimeMillis() - start));
                    // The raw blocks are freed before the JPEG's blocks are claimed, so their
                    // space is available to the JPEG.
                    DeleteData(image.ref);

                    if (jpegLen == 0)
                    {
                        CamLogger.Warn("Jpeg encoding failed");
                        res = false;
                    } else
                    {
                        // A 204800-byte JPEG needs (204800 + 32767) / 32768 = 7 blocks.
                        blocksRequired = CalcBlocksRequired(jpegLen);
                        blocks = new int[blocksRequired];
                        long ref = FindAndMarkBlocks(jpegLen, blocks, blocksRequired);
                        if (ref == -1)
                        {
                            CamLogger.Warn("Could not find blocks for jpeg");
                            return false;
                        }

                        res = storeTaggedJpeg(blocks);
                        if (!res)
                        {
                            CamLogger.Warn("Jpeg storage failed");
                            DeleteData(ref);
                            return false;
                        }

                        // From here on, image describes the stored JPEG rather than the raw image.
                        image.ref = ref;
                        image.thumbOrientation = orientDegrees;
                        image.SetDataLength(jpegLen);
                        res = true;
                    }
                } finally
                {
                    jpegCompressorLock.unlock();
                }
            } else
            {
                res = false;
                CamLogger.Warn("StorageManager could not lock jpeg compressor");
                DeleteData(image.ref);
            }
        } catch (Exception ex)
        {
            res = false;
            CamLogger.Warn("StorageManager failed locking jpeg compressor");
            DeleteData(image.ref);
        }

        return res;
    }

    // ========================= native interface ================

    private static native boolean storeCameraImage(int dataLength, int[] blocks, int scaleFactor);

    private static native byte[] retrieveImageAsJpeg(int dataLength, int[] blocks, int height, int width, int quality);

    private static native int retrieveAndTagAsJpeg(int dataLength, int[] blocks, int outHeight, int outWidth, int quality, int battery, long time, long DeviceID, short orientation);

    private static native boolean storeBlocks(byte[] data, int dataLength, int[] blocks);

    private static native boolean retrieveBlocks(byte[] data, int dataLength, int[] blocks);

    /**
     * Writes the JPEG produced by the last retrieveAndTagAsJpeg call into the given blocks.
     */
    private static native boolean storeTaggedJpeg(int[] blocks);

    private static native boolean retrieveBlock(byte[] buff, int blockNum, int size);

    private static native void releaseStorage();

    private static native void updateImage(byte[] data, int size);

    /**
     * Called by Init with the computed block count.
     */
    private static native void setStorageSize(int numBlocks);

    private static native void setCameraParameters(int actualHeight, int actualWidth, int height, int width, int factor);
}
