package net.ixlavia.cloudcamera.shared.xmlClient;

/**
 * A message sent in pieces. PrepareMessage runs first, then chunks are fetched by index, and
 * DiscardingMessage runs once at the end whether sending succeeded or not.
 */
public interface ChunkedMessage {
    // Returns the type of message ID as defined in the wrapper
    int GetMessageType();

    // Returns the preGeneratedSize of this message in bytes
    int GetDataLength();

    // Returns the number of chunks this message has
    int GetTotalChunks();

    // Get a chunk of data, a buffer can be provided that has a length
    // of CHUNK_SIZE, the bytes written will be returned
    int GetChunk(int chunkIndex, byte[] chunk);

    // Prepare the message to be sent, returns true if prepared sucessfully
    boolean PrepareMessage();

    // After processing is complete release, resources
    void DiscardingMessage();
}
