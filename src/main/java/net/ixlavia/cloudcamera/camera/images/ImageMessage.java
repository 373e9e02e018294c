/*
 * Describes one stored image and serializes it as a chunked raw message: chunk 0 is a header built
 * by PrepareMessage, and each later chunk is one storage block of image data read from
 * StorageManager through ref. Only @Expose fields go into the JSON part of the header; motion
 * blocks and thumbnail follow it as binary sections. PrepareMessage must succeed before GetChunk
 * or GetDataLength, since both read jsonData, and DiscardingMessage clears the payload flags and
 * deletes the stored data.
 */
package net.ixlavia.cloudcamera.camera.images;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import net.ixlavia.cloudcamera.camera.shared.RawMessageTypes;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.xmlClient.ChunkedMessage;

public class ImageMessage implements ChunkedMessage {

    private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    @Expose
    public UUID ID;
    @Expose
    public long time;
    @Expose
    public long camID;
    /**
     * Storage handle for the image data; not exposed, so it is never put in the JSON header.
     */
    public long ref;
    @Expose
    public UUID eventID = Utility.GetEmptyUUID();
    @Expose
    public boolean lastEventImage = false;
    @Expose
    public boolean liveImage = false;
    @Expose
    public int width;
    @Expose
    public int height;
    @Expose
    public boolean hasThumb = false; //default is no thumbnails unless set
    byte[] thumb = null;
    @Expose
    public boolean hasData = false;
    @Expose
    public boolean hasMotion = false; //default to no motion unless set
    @Expose
    public int thumbOrientation = -1;
    byte[] motionBlocks = null;
    @Expose
    public int battery;
    private int imageSize;
    private int[] blocks = null;
    private int blocksRequired = 0;
    private int maxChunkSize = 0;
    private byte[] jsonData = null;

    public ImageMessage() {


    }

    public void SetMotionBlocks(byte[] blocks) {
        motionBlocks = blocks;
        hasMotion = true;
    }


    /**
     * Non-positive lengths are ignored, leaving hasData false, so PrepareMessage will then refuse
     * the message.
     */
    public void SetDataLength(int dataBytes) {
        if (dataBytes <= 0) return;
        hasData = true;
        imageSize = dataBytes;
    }

    public int GetImageStorageBlocksRequired() {
        return StorageManager.CalcBlocksRequired(imageSize);
    }


    /**
     * Returns false when there is no data, or when the storage blocks can't be found, in which
     * case the stored data is also deleted. Header layout: 4-byte JSON length and JSON, then
     * optional 4-byte length and motion bytes, optional 4-byte length and thumbnail, then only the
     * 4-byte image length, since image bytes come in later chunks. Example: 200-byte JSON with 512
     * motion bytes and no thumbnail gives 4+200+4+512+4 = 724 bytes.
     */
    @Override
    public boolean PrepareMessage() {
        if (!hasData || imageSize == 0) {
            CamLogger.Info("Preparing image with no data");
            return false;
        }
        blocksRequired = StorageManager.CalcBlocksRequired(imageSize);
        blocks = StorageManager.FindBlocks(ref, blocksRequired);
        if (blocks == null) {
            CamLogger.Warn("Failed finding image blocks");
            DiscardingMessage();
            return false;
        }


        // GetChunk reads data chunk n from blocks[n - 1], so each data chunk is one storage block
        // of at most this many bytes.
        maxChunkSize = 32768;
        int messageLength;
        // Header layout: little-endian length prefixes, each followed by its section

        try {
            byte[] jsonHeader = gson.toJson(this).getBytes("US-ASCII");

            byte[] jsonlengthArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(
                    jsonHeader.length).array();
            messageLength = jsonHeader.length + 4; //+4 is for the length of following array
            if (hasMotion) {
                messageLength += motionBlocks.length + 4;
            }
            if (hasThumb) {
                messageLength += thumb.length + 4;
            }
            if (hasData) {
                messageLength += 4; //+4 is only the length of the following image data
            }
            jsonData = new byte[messageLength];
            int wrtPtr = 0;
            System.arraycopy(jsonlengthArray, 0, jsonData, wrtPtr, jsonlengthArray.length);
            wrtPtr += jsonlengthArray.length;
            System.arraycopy(jsonHeader, 0, jsonData, wrtPtr, jsonHeader.length);
            wrtPtr += jsonHeader.length;
            if (hasMotion) {
                byte[] motionLengthArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(
                        motionBlocks.length).array();
                System.arraycopy(motionLengthArray, 0, jsonData, wrtPtr, motionLengthArray.length);
                wrtPtr += motionLengthArray.length;
                System.arraycopy(motionBlocks, 0, jsonData, wrtPtr, motionBlocks.length);
                wrtPtr += motionBlocks.length;
            }
            if (hasThumb) {
                byte[] thumbLengthArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(
                        thumb.length).array();
                System.arraycopy(thumbLengthArray, 0, jsonData, wrtPtr, thumbLengthArray.length);
                wrtPtr += thumbLengthArray.length;
                System.arraycopy(thumb, 0, jsonData, wrtPtr, thumb.length);
                wrtPtr += thumb.length;
            }
            if (hasData) {
                byte[] dataLengthArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(
                        imageSize).array();
                System.arraycopy(dataLengthArray, 0, jsonData, wrtPtr, dataLengthArray.length);
                wrtPtr += dataLengthArray.length;
            }
        } catch (UnsupportedEncodingException e) {
            CamLogger.Error(e, true);
        }
        return true;
    }

    @Override
    public void DiscardingMessage() {
        blocks = null;
        thumb = null;
        motionBlocks = null;
        hasThumb = false;
        hasMotion = false;
        hasData = false;
        imageSize = 0;
        StorageManager.DeleteData(ref);
    }

    /**
     * One header chunk plus one chunk per storage block.
     */
    @Override
    public int GetTotalChunks() {
        return blocksRequired + 1;
    }

    @Override
    public int GetChunk(int chunk, byte[] chunkbuffer) {
        int size;
        if (chunk == 0) {
            System.arraycopy(jsonData, 0, chunkbuffer, 0, jsonData.length);
            return jsonData.length;
        }
        chunk--;
        if (maxChunkSize * chunk >= imageSize) {
            CamLogger.Warn("Requested chunk is beyond end of data.");
            DiscardingMessage();
            return 0;
        }
        size = maxChunkSize;
        if (imageSize - maxChunkSize * chunk < maxChunkSize) {
            size = imageSize - maxChunkSize * chunk;

        }
        if (!StorageManager.RetrieveBlock(chunkbuffer, blocks[chunk], size)) return 0;
        return size;
    }

    @Override
    public int GetMessageType() {
        return RawMessageTypes.TX_MSG_IMAGE;
    }

    @Override
    public int GetDataLength() {
        return imageSize + jsonData.length;
    }

    public int GetImageSize() {
        return imageSize;
    }
}
