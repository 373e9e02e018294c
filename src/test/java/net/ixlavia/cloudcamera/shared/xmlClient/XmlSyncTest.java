/*
 * Each test plays the server on a TLS socket with the key from the test resources and checks
 * XmlSync as a client. ReadFrame finds a frame's 0xFF start byte, undoes the 0xFE escapes and
 * takes the length from the header; ReadXml skips frames whose type is not 1 and decodes the XML
 * after the header. One test checks how calls are written, including a Byte and a Long array; the
 * other sends a call with a Void argument, expects an acknowledgement, then closes the connection
 * and expects the client to connect again.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import net.ixlavia.cloudcamera.shared.SharedInitialize;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.viewer.cameras.CamStatus;
import net.ixlavia.cloudcamera.viewer.cameras.CameraRPC;
import net.ixlavia.cloudcamera.viewer.images.ImageRPC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * XmlSync as a client: the call that reaches the peer, read off a TLS socket, is the framed XML of
 * protocol.md section 2.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlSyncTest {
    /** One frame: 0xFF, then escaped [type][int32 LE length = 5 + data][data]. */
    private static byte[] ReadFrame(InputStream in) throws Exception {
        // Discards bytes until the unescaped start marker.
        while (in.read() != 0xFF) {
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Unknown until the five header bytes are in, so the loop keeps reading until then.
        int length = Integer.MAX_VALUE;
        while (frame.size() < length) {
            int b = in.read();
            if (b == 0xFE) {
                // 0xFE is an escape: followed by 0 it stands for 0xFE, followed by any other byte
                // it stands for 0xFF. So FE 00 gives FE and FE 01 gives FF.
                b = in.read() == 0 ? 0xFE : 0xFF;
            }
            frame.write(b);
            if (frame.size() == 5) {
                byte[] h = frame.toByteArray();
                // Little-endian length of the whole frame, header included: bytes 10 00 00 00 give
                // 16, so 11 data bytes follow the header.
                length = (h[1] & 0xFF) | (h[2] & 0xFF) << 8 | (h[3] & 0xFF) << 16 | (h[4] & 0xFF) << 24;
            }
        }
        return frame.toByteArray();
    }

    /** The server's side: a TLS listener with the stand-in's key, waiting at most 20 s. */
    private SSLServerSocket Listener() throws Exception {
        SharedInitialize.Init(RuntimeEnvironment.getApplication());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/standin/server.p12"), "standin".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave the defaults in place; the listener only
        // needs its own key.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes any free port, which the client is given through getLocalPort.
        SSLServerSocket listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0);
        // An accept that waits longer than 20 s throws and fails the test.
        listener.setSoTimeout(20000);
        return listener;
    }

    /** The next XML message from the app, skipping heartbeats. */
    private static String ReadXml(SSLSocket peer) throws Exception {
        byte[] frame;
        do {
            frame = ReadFrame(peer.getInputStream());
        } while (frame[0] != 1);
        // Skips the five header bytes.
        return new String(frame, 5, frame.length - 5, "UTF-8");
    }

    @Test
    public void callIsSentAsFramedXml() throws Exception {
        try (SSLServerSocket listener = Listener()) {
            CamStatus.Register(); // as CameraClient does before its calls
            final XmlSync sync = new XmlSync(42L);
            sync.Start("localhost", listener.getLocalPort(), "test");
            sync.CallRemoteFunction(false, 5000L, "XCSetLevel", Boolean.class, new ArrayList<Object>(Arrays.asList((Object) (byte) 7)));
            // The status call runs on its own thread, so the test thread is free to accept the
            // connection and read.
            new Thread(new Runnable() {
                public void run() {
                    CameraRPC.GetCameraStatus(sync, new Long[]{42L, 43L});
                }
            }).start();
            try (SSLSocket peer = (SSLSocket) listener.accept()) {
                peer.setSoTimeout(20000);
                String xml = ReadXml(peer), other = ReadXml(peer);
                // The two calls may arrive in either order; after the swap xml holds the status
                // call and other the XCSetLevel call.
                if (xml.contains("XCSetLevel")) {
                    String first = xml;
                    xml = other;
                    other = first;
                }
                // a Byte goes as the XML schema's byte, which the app reads back as a Byte
                assertTrue(other, other.matches("(?s).*<Arg type=\"Byte\">\\s*"
                        + "<item xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" type=\"q1:byte\">7</item>\\s*</Arg>.*"));
                // The uuid is 36 characters of hex digits and hyphens.
                assertTrue(xml, xml.matches("(?s)<xmlMessage>\\s*<FuncCall uuid=\"[0-9a-f-]{36}\" name=\"XCGetDeviceStatus\">.*"));
                assertTrue(xml, xml.matches("(?s).*<Args>\\s*<Arg type=\"Int64\\[]\">\\s*<list>\\s*"
                        + "<item xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" type=\"q1:long\">42</item>\\s*"
                        + "<item xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" type=\"q1:long\">43</item>\\s*</list>\\s*</Arg>\\s*</Args>.*"));
                assertTrue(xml, xml.matches("(?s).*<ReturnType type=\"CamStatus\\[]\"/>\\s*</FuncCall>\\s*</xmlMessage>\\s*"));
            } finally {
                // Stopped in finally, so a failed assert does not leave the client reconnecting to
                // a closed listener.
                sync.Shutdown();
            }
        }
    }

    @Test
    public void callWithANullArgumentIsAnsweredAndAClosedConnectionIsMadeAgain() throws Exception {
        try (SSLServerSocket listener = Listener()) {
            XmlSync sync = new XmlSync(42L);
            sync.RegisterCallback(new ImageRPC()); // as CameraClient does
            sync.Start("localhost", listener.getLocalPort(), "test");
            try {
                try (SSLSocket peer = (SSLSocket) listener.accept()) {
                    peer.setSoTimeout(20000);
                    // A type 1 frame whose only argument is Void, so the handler receives null.
                    Utility.SendMessage(peer.getOutputStream(), (byte) 1, ("<xmlMessage><FuncCall uuid=\"" + UUID
                            + "\" name=\"XCReceiveImage\"><Args><Arg type=\"Void\"/></Args><ReturnType type=\"Boolean\"/>"
                            + "</FuncCall></xmlMessage>").getBytes("UTF-8"));
                    String xml = ReadXml(peer);
                    // The acknowledgement must repeat the call's uuid and return true.
                    assertTrue(xml, xml.matches("(?s).*<FuncAck name=\"XCReceiveImage\" uuid=\"" + UUID
                            + "\">\\s*<Return type=\"Boolean\">\\s*<item [^>]*>true</item>.*"));
                }
                // the server has closed the connection: the app drops it and connects again
                listener.accept().close();
            } finally {
                sync.Shutdown();
            }
        }
    }

    /**
     * Fixed, so the uuid the test sends can be matched in the reply.
     */
    private static final String UUID = "11111111-1111-1111-1111-111111111111";
}
