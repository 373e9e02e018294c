/*
 * Growable byte buffer that keeps full chunks in native storage and only the partly filled last
 * chunk on the Java heap. Push fills that Java chunk and, each time it fills up, hands it to the
 * native PushChunk and records the int handle it returns. The copy methods pass all recorded
 * handles plus the partial chunk to native code, and Clear passes the handles to FreeData.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import java.util.ArrayList;

public class ChunkedElasticByteBuffer {
    static {
        // The native library must load before any use of this class; if it cannot, class
        // initialization fails.
        System.loadLibrary("native");
    }

    // Private variables
    private ArrayList<Integer> chunkArray = new ArrayList<>();
    private int numBytes = 0;
    private int chunkSize = 1024;
    private int chunkPtr = 0;
    private byte[] chunk = null;

    public ChunkedElasticByteBuffer() {
        this(1024);
    }

    /**
     * The chunk size must be positive; with 0 the first Push indexes past an empty array.
     */
    public ChunkedElasticByteBuffer(int newChunkSize) {
        chunkSize = newChunkSize;
        chunk = new byte[chunkSize];
        Clear();
    }

    // Return a simple int array of addresses
    private int[] GetAddressesArray() {
        int[] addressArray = new int[chunkArray.size()];
        for (int i = 0; i < addressArray.length; i++) {
            addressArray[i] = chunkArray.get(i);
        }
        return addressArray;
    }

    // Clear buffer
    public void Clear() {
        if (chunkArray.size() > 0) {
            FreeData(chunkArray.size(), GetAddressesArray());
        }
        chunkArray.clear();
        numBytes = 0;
        chunkPtr = 0;
    }

    // Push a byte to the back of the list
    public void Push(byte b) {
        chunk[chunkPtr] = b;
        chunkPtr++;
        if (chunkPtr == chunkSize) {
            int chunkAddress = PushChunk(chunkSize, chunk);
            chunkArray.add(chunkAddress);
            chunkPtr = 0;
        }
        numBytes++;
    }

    // Copy all data to a new byte array
    public byte[] CopyToArray() {
        // Example with chunk size 4 and 10 pushed bytes: two native chunks fill bytes 0 to 7, and
        // the partial chunk's 2 bytes are copied in at offset 8.
        byte[] data = new byte[numBytes];
        if (chunkArray.size() > 0) {
            CopyData(chunkArray.size(), chunkSize, GetAddressesArray(), data);
        }
        System.arraycopy(chunk, 0, data, chunkArray.size() * chunkSize, chunkPtr);
        return data;
    }

    // Copy all Data to a string and return it
    public String CopyToString() {
        return CopyString(chunkArray.size(), chunkSize, GetAddressesArray(), chunkPtr, chunk);
    }

    private static native int PushChunk(int chunkSize, byte[] chunk);

    private static native int CopyData(int chunkCount, int chunkSize, int[] addresses, byte[] data);

    private static native String CopyString(int chunkCount, int chunkSize, int[] addresses, int lastChunkLength, byte[] lastChunk);

    // Free the data
    private static native int FreeData(int chunkCount, int[] addresses);
}
