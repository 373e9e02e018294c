/*
 * Maintains one TLS client connection to a host and port and carries framed binary messages over
 * it. Certificate material is loaded once per process into static fields shared by every instance,
 * and TryConnect builds a fresh socket from that factory, replacing any earlier one. SendMessage,
 * SendHeartBeat and SendChunkedMessage all hold one lock, so their bytes do not interleave; the
 * chunked path frames data with the native encodeHeader and encodeData. ReadInput is polled to
 * read whatever has arrived and feed it through a byte-level frame parser whose state survives
 * between calls, passing each complete message to a MessageHandler.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;

public class ConnectManager {
    // Offset in bytes to messages data array from the start of the header
    public static final int MSG_DATA_START_INDEX = 5;
    /**
     * Cap on unescaped bytes collected for one incoming frame, header included (10 MiB); reaching
     * it discards the frame.
     */
    private static final int MAX_MSG_SIZE = 10 * 1024 * 1024;
    // size of software rx buffer
    private static final int RX_BUFF_SIZE = 96 * 1024;
    // Place to store keystore and related stuff
    static KeyStore ks = null;
    /**
     * Trust store holding only the bundled root certificate, while ks holds the client's own key
     * and certificate.
     */
    static KeyStore tks = null;
    // Flag set when keystores have been loaded
    static Boolean certsLoaded = false;
    /**
     * Guards the one-time load so concurrent callers build the static TLS objects only once;
     * certsLoaded is set only after every object is built, so a failed load is retried on the next
     * call.
     */
    static Object certLock = new Object();
    static KeyManagerFactory kmf = null;
    static TrustManagerFactory tmf = null;
    static SSLContext ctx = null;
    static SSLSocketFactory sslsocketfactory = null;
    // how big packets can be
    private final int MAX_PACKET_SIZE = 64 * 1024;
    // temporary buffer of twice the max packet size
    private byte[] chunkBuffer = new byte[MAX_PACKET_SIZE * 2];
    /**
     * Holds the first ten unescaped bytes of the current frame: byte 0 is the message type and
     * bytes 1 to 4 the little-endian total length; only those first five are read back.
     */
    byte[] header = new byte[MSG_DATA_START_INDEX + 5];
    /**
     * Parser state for the frame in progress lives in the instance, so a frame split across
     * several reads resumes where the last ReadInput call stopped; msgPtr counts unescaped frame
     * bytes including the header.
     */
    private int msgPtr = 0;
    int msgLength = 0;
    /**
     * messageIdle is true between frames, so bytes are dropped until the next 0xFF start marker;
     * escaped records that the previous byte was the 0xFE escape.
     */
    private boolean messageIdle = true, escaped = false;
    // message buffers
    ChunkedElasticByteBuffer msgBuffer = new ChunkedElasticByteBuffer(RX_BUFF_SIZE);
    private Object sendSync = new Object();
    byte[] rxBuf = new byte[RX_BUFF_SIZE];
    /**
     * Time of the last completed read, used only to log gaps of over 100 ms between reads.
     */
    long lastReadTime = 0;
    int port;
    String host;
    Long myID;

    /**
     * Runs the one-time load first; returns null while no load has succeeded, because the factory
     * is only assigned at the end of a successful load.
     */
    public static SSLSocketFactory GetSocketFactory() {
        ConnectManager.LoadCert();
        return sslsocketfactory;
    }

    /**
     * Builds the process-wide TLS setup once: the server is trusted only if its chain reaches the
     * bundled root certificate, and the client authenticates with the key in the bundled PKCS#12
     * file. Returns true at once when already loaded; any failure is logged and gives false,
     * leaving certsLoaded false so the next call starts over.
     */
    public static boolean LoadCert() {
        try {
            synchronized (ConnectManager.certLock) {
                // If certs already loaded then return success
                if (ConnectManager.certsLoaded) {
                    return true;
                }
                // Load in p12 and parse it
                final InputStream isClient = ConnectManager.class.getResourceAsStream("client.pfx");
                final BufferedInputStream bisClient = new BufferedInputStream(isClient);
                final InputStream isRoot = ConnectManager.class.getResourceAsStream("UWatchitRootCA.cer");
                final BufferedInputStream bisRoot = new BufferedInputStream(isRoot);
                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                final Certificate certRoot = cf.generateCertificate(bisRoot);
                ConnectManager.tks = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream creates an empty keystore, so the root certificate
                // becomes its only entry.
                ConnectManager.tks.load(null, "".toCharArray());
                ConnectManager.tks.setCertificateEntry("RootCert", certRoot);
                CamLogger.Info("Getting keystore");
                final long startTime = Utility.GetUWTime();
                ConnectManager.ks = KeyStore.getInstance("pkcs12");
                CamLogger.Info("Loading keystore");
                final long getTime = Utility.GetUWTime();
                ConnectManager.ks.load(bisClient, "<KEYSTORE_PASSWORD>".toCharArray());
                CamLogger.Info("Keystore get took " + (getTime - startTime) + " load took " + (Utility.GetUWTime() - getTime));
                // set up the key and trust managers
                ConnectManager.kmf = KeyManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                ConnectManager.kmf.init(ConnectManager.ks, "<KEYSTORE_PASSWORD>".toCharArray());
                ConnectManager.tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                ConnectManager.tmf.init(ConnectManager.tks);
                // setup tls
                ConnectManager.ctx = SSLContext.getInstance("TLS");
                // Key managers present the client certificate, and trust managers check the server
                // against the root-only store.
                ConnectManager.ctx.init(ConnectManager.kmf.getKeyManagers(), ConnectManager.tmf.getTrustManagers(), new SecureRandom());
                // get a socket factory
                ConnectManager.sslsocketfactory = ConnectManager.ctx.getSocketFactory();
                ConnectManager.certsLoaded = true;
                return true;
            }
        } catch (final Exception e) {
            CamLogger.Error(e, true);
        }
        return false;
    }

    /**
     * Only stores the target; no socket is opened until TryConnect.
     */
    public ConnectManager(int port, String host, Long myID) {
        this.port = port;
        this.host = host;
        this.myID = myID;
    }

    /**
     * True only while a socket exists that is connected and not closed; any exception from these
     * checks counts as disconnected.
     */
    boolean isConnected() {
        if (sslsocket != null) {
            try {
                if (sslsocket != null && !sslsocket.isClosed() && sslsocket.isConnected()) {
                    return true;
                }
            } catch (Exception ex) {
                // do nothing
            }
        }
        return false;
    }

    /**
     * Closes output, input and socket each in its own try so one failure does not skip the rest,
     * then nulls all three, which makes isConnected false and makes ReadInput sleep instead of
     * reading. Does nothing when no socket exists, so it can be called repeatedly.
     */
    void Disconnect() {
        if (sslsocket != null) {
            try {
                sslOut.close();
            } catch (Exception ex) {
                CamLogger.Error(ex, false);
            }
            try {
                sslIn.close();
            } catch (Exception ex) {
                CamLogger.Error(ex, false);
            }
            try {
                sslsocket.close();

            } catch (Exception e) {
                CamLogger.Error(e, true);
            }
            sslOut = null;
            sslIn = null;
            sslsocket = null;
        }
    }

    SSLSocket sslsocket = null;
    public OutputStream sslOut = null;
    InputStream sslIn = null;

    /**
     * Opens a new connection, closing any current one first. If loading the certificates failed,
     * the factory is still null and createSocket throws into the general catch. Every failure path
     * waits 3 seconds and returns false, so a caller retrying in a loop makes at most about one
     * attempt every 3 seconds.
     */
    boolean TryConnect() {
        try {
            LoadCert();
            Disconnect();
            sslsocket = (SSLSocket) sslsocketfactory.createSocket(host, port);
            // Reads block up to 60 seconds before throwing SocketTimeoutException, which ReadInput
            // treats as no data.
            sslsocket.setSoTimeout(60000);
            sslsocket.setUseClientMode(true);
            // Linger with a zero timeout makes close reset the connection at once and drop unsent
            // data instead of blocking.
            sslsocket.setSoLinger(true, 0);
            sslsocket.setReceiveBufferSize(32 * 1024);
            sslsocket.setReceiveBufferSize(32 * 1024);
            // Handshaking here makes certificate and TLS errors surface in TryConnect as
            // SSLException instead of on the first read or write.
            sslsocket.startHandshake();

            sslOut = sslsocket.getOutputStream();
            sslIn = sslsocket.getInputStream();
            sslsocket.setSoTimeout(60000);
            CamLogger.Info("Connected.");
            return true;
        } catch (final SSLException ex) {
            CamLogger.Error(ex, false);
            Utility.Sleep(3000);
            CamLogger.Error("Connect timed out");
        } catch (final SocketTimeoutException ex) {
            CamLogger.Error(ex, false);
            Utility.Sleep(3000);
            CamLogger.Error("Connect timed out");
        } catch (final ConnectException ex) {
            CamLogger.Error(ex, false);
            Utility.Sleep(3000);
            CamLogger.Error("Failed to connect");
        } catch (final Exception ex) {
            CamLogger.Error(ex, true);
            Utility.Sleep(3000);
            CamLogger.Error("Failed to Connect");
        }
        // Clears any half-built socket left by the failed attempt.
        Disconnect();
        return false;
    }

    /**
     * Writes one message through Utility.SendMessage under the send lock; a failed send drops the
     * connection so the next TryConnect starts fresh.
     */
    public boolean SendMessage(final byte msgCode, final byte[] data) {
        synchronized (sendSync) {
            if (Utility.SendMessage(sslOut, msgCode, data)) {
                return true;
            } else {
                CamLogger.Error("Failed sending message disconnecting");
                Disconnect();
                return false;
            }
        }
    }

    /**
     * Streams a message chunk by chunk: after PrepareMessage, a header built from GetDataLength
     * and GetMessageType is written, each chunk is copied into chunkBuffer and written as encoded
     * packets of at most 64 KiB, and the stream is then flushed. The send lock is held throughout,
     * so no other send lands between packets. Every return path calls DiscardingMessage, and a
     * failure returns false without disconnecting.
     */
    public boolean SendChunkedMessage(final ChunkedMessage message) {
        synchronized (sendSync) {
            // Prepare the message and check that it was successful
            if (!message.PrepareMessage()) {
                CamLogger.Warn("Failed to preparing chunked message");
                message.DiscardingMessage();
                return false;
            }

            // Send the header detailing the message to come
            final byte[] header = encodeHeader(message.GetDataLength(), message.GetMessageType());
            try {
                sslOut.write(header, 0, header.length);

            } catch (final Exception e) {
                CamLogger.Warn("Failed to upload message header");
                message.DiscardingMessage();
                return false;
            }

            for (int chunkNo = 0; chunkNo < message.GetTotalChunks(); chunkNo++) {// one chunk is a byte array that comes from
                int dataPtr = 0;
                // the message
                final int chunkSize = message.GetChunk(chunkNo, chunkBuffer);
                if (chunkSize == 0) {
                    CamLogger.Warn("message returned empty chunk");
                    message.DiscardingMessage();
                    return false;
                }
                boolean finished = false;
                while (!finished) {
                    byte[] packet;
                    // Example: a 150000-byte chunk goes out as 65536, 65536 and 18928 bytes. A
                    // chunk that is an exact multiple of 65536 ends with a zero-length encodeData
                    // call, since a remainder of 0 is below the limit.
                    if ((chunkSize - dataPtr) < MAX_PACKET_SIZE) {// if size remaining to be send is less than max packet send the
                        // remaining
                        packet = encodeData(chunkBuffer, dataPtr, chunkSize - dataPtr);
                        finished = true;
                    } else {
                        packet = encodeData(chunkBuffer, dataPtr, MAX_PACKET_SIZE);
                        dataPtr += MAX_PACKET_SIZE;
                    }
                    try {
                        sslOut.write(packet, 0, packet.length);
                    } catch (final Exception e) {
                        CamLogger.Warn("Failed to upload message body");
                        message.DiscardingMessage();
                        return false;
                    }
                }
            }
            try {
                // Flushing after the last packet pushes any buffered bytes to the socket before
                // the message counts as sent.
                sslOut.flush();
            } catch (final Exception e) {
                CamLogger.Warn("Failed to flush socket sending message");
                message.DiscardingMessage();
                return false;
            }
            message.DiscardingMessage();
            return true;
        }
    }

    private static native byte[] encodeHeader(int dataLength, int messageType);

    private static native byte[] encodeData(byte[] data, int offset, int length);

    /**
     * The payload is 16 bytes: id little-endian in bytes 0 to 7 and firmwareDate little-endian in
     * bytes 8 to 15, sent as message code 2. Null arguments throw NullPointerException on
     * unboxing. Unlike SendMessage, a failure here returns false without disconnecting.
     */
    public boolean SendHeartBeat(Long id, Long firmwareDate) {
        byte[] data = new byte[16];
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(id).array(), 0, data, 0, 8);
        System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(firmwareDate).array(), 0, data, 8, 8);
        synchronized (sendSync) {
            if (Utility.SendMessage(sslOut, (byte) 2, data)) {
                return true;
            }
        }
        return false;
    }

    // Read input
    public void ReadInput(MessageHandler mh) {
        // Reads at most one buffer per call and runs it through the frame parser. On the wire,
        // 0xFF starts a frame and 0xFE escapes the next byte, with 0x00 meaning 0xFE and 0x01
        // meaning 0xFF. After unescaping, byte 0 is the type, bytes 1 to 4 the little-endian total
        // length including these five bytes, and the rest is data. With no stream it sleeps 500
        // ms, so a polling loop does not spin.
        if (sslIn != null) {
            int readBytes;
            try {
                final long timenow = Utility.GetUWTime();
                // Logs when the caller took over 100 ms to come back after the previous read.
                if (timenow - lastReadTime > 100) {
                    CamLogger.Info("Took " + (timenow - lastReadTime) + " ms to get back to read");
                }
                // Timeouts return with no data. Parser state is kept, so a message can span
                // several calls. The end of the stream or a socket error drops the connection, so
                // the send thread reports it and connects again.
                readBytes = sslIn.read(rxBuf, 0, RX_BUFF_SIZE);
                lastReadTime = Utility.GetUWTime();
                // A negative count means the peer closed the stream.
                if (readBytes < 0) {
                    Disconnect();
                    return;
                }
            } catch (SocketTimeoutException e) {
                return;
            } catch (SocketException e) {
                Disconnect();
                return;
            } catch (SSLException e) {
                // TLS errors pause 500 ms and keep the connection, so repeated errors do not turn
                // the polling loop into a busy spin.
                Utility.Sleep(500);
                return;
            } catch (NullPointerException e) {
                return;
            } catch (Exception e) {
                CamLogger.Error(e, false);
                return;
            }
            int rxPtr = 0;
            while (rxPtr < readBytes) {
                byte newByte = rxBuf[rxPtr++];
                // A start marker always resets the parser, even mid-frame or right after an escape
                // byte, so a cut frame does not block the next one.
                if (newByte == (byte) 0xFF) {
                    if (!messageIdle) {
                        CamLogger.Info("Message truncated");
                    }
                    msgPtr = 0;
                    messageIdle = false;
                    escaped = false;
                    msgBuffer.Clear();
                    continue;
                }
                // Bytes outside a frame, including those after a discarded frame, are skipped
                // until the next 0xFF.
                if (messageIdle) {
                    continue;
                }
                if (escaped) {
                    escaped = false;
                    if (newByte == (byte) 0x00) {
                        newByte = (byte) 0xFE;
                    } else if (newByte == (byte) 0x01) {
                        newByte = (byte) 0xFF;
                    } else {
                        // Any other byte after 0xFE is invalid, so the frame is dropped and the
                        // parser idles until the next start marker.
                        CamLogger.Info("Illegal escape discarding message");
                        msgBuffer.Clear();
                        messageIdle = true;
                        continue;
                    }
                } else if (newByte == (byte) 0xFE) {
                    escaped = true;
                    continue;
                }
                // Only bytes past the five-byte header are data, yet the first ten bytes also land
                // in header, overlapping the first five data bytes.
                if (msgPtr >= MSG_DATA_START_INDEX) {// if we aren't currently receiving header data
                    msgBuffer.Push(newByte);
                }
                if (msgPtr < header.length) {// if we are still receiving header data
                    header[msgPtr] = newByte;
                }
                msgPtr++;
                // On reaching 10 MiB the frame is dropped and the rest of this read is skipped,
                // not parsed.
                if (msgPtr == MAX_MSG_SIZE) {
                    CamLogger.Info("msg buff overflow");
                    msgBuffer.Clear();
                    messageIdle = true;
                    return;// should probably try to recover from this error somehow
                }
                if (msgPtr == MSG_DATA_START_INDEX) {
                    // The length is taken once the fifth byte arrives. Example: type 0x07, length
                    // bytes 08 00 00 00 and 3 data bytes complete at msgPtr 8, handing 3 bytes to
                    // the handler. A length of 5 completes at once with empty data; a length under
                    // 5 never matches, so the frame runs on until the next 0xFF or the size cap.
                    msgLength = ByteBuffer.wrap(header, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                }
                if (msgPtr >= MSG_DATA_START_INDEX) {
                    if (msgPtr == msgLength) {
                        // msgBuffer is cleared right after the handler returns, so the handler
                        // must copy anything it keeps.
                        mh.ProcessMessage(header[0], msgBuffer);
                        msgBuffer.Clear();
                        msgPtr = 0;
                        messageIdle = true;
                        escaped = false;
                    }
                }
            }
        } else {
            Utility.Sleep(500);
        }
    }
}
