/*
 * Checks the C libraries through their Java callers, in four groups: JpegTools decoding and
 * scaling a JPEG built with ImageIO, ConnectManager sending messages into a byte buffer and
 * reading them back, MotionDetect finding a changed block in a synthetic camera frame, and
 * StorageManager storing frames and converting them to JPEG. Images are compared with a tolerance
 * per channel, because JPEG and scaling change colours slightly. The camera tests share static
 * StorageManager and ImageProperties state, so each one sets the resolution and Init again before
 * using it.
 */
package net.ixlavia.cloudcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.ixlavia.cloudcamera.camera.alerts.MotionDetect;
import net.ixlavia.cloudcamera.camera.alerts.MotionListener;
import net.ixlavia.cloudcamera.camera.images.ImageMessage;
import net.ixlavia.cloudcamera.camera.images.ImageProperties;
import net.ixlavia.cloudcamera.camera.images.StorageManager;
import net.ixlavia.cloudcamera.camera.settings.SettingsRPC;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.JpegTools;
import net.ixlavia.cloudcamera.shared.SharedInitialize;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.xmlClient.ChunkedElasticByteBuffer;
import net.ixlavia.cloudcamera.shared.xmlClient.ChunkedMessage;
import net.ixlavia.cloudcamera.shared.xmlClient.ConnectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The C libraries libnative and libmotion, through the Java classes that call them.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {
    /**
     * Colours are packed as 0xRRGGBB, the same layout that Rgb returns and AssertNear compares.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00;

    @Before
    public void SetUp() {
        // Each test starts with the shared setup run on the Robolectric application.
        SharedInitialize.Init(RuntimeEnvironment.getApplication());
    }

    // 64x48 JPEG: left half red, right half blue
    private static byte[] TestJpeg() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, x < 32 ? RED : BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO's JPEG output is lossy, so the red and blue halves come back only close to their
        // exact values.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // RGB of one pixel of RGBA bytes, w pixels wide
    private static int Rgb(byte[] rgba, int w, int x, int y) {
        // Four bytes per pixel, row by row: for w = 32, pixel (16, 1) starts at (1 * 32 + 16) * 4
        // = 192.
        int i = (y * w + x) * 4;
        // The fourth byte of each pixel, the alpha, is ignored.
        return (rgba[i] & 255) << 16 | (rgba[i + 1] & 255) << 8 | (rgba[i + 2] & 255);
    }

    private static void AssertNear(int expected, int actual) {
        // The three channels (shifts 0, 8 and 16) must each differ by less than 48. For example,
        // 0xFF0000 against 0xE81010 differs by 23, 16 and 16, so it passes.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(String.format("%06x vs %06x", expected, actual),
                    Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 48);
    }

    @Test
    public void jpegIsDecodedScaledAndTurnedByJpegTools() throws Exception {
        byte[] jpeg = TestJpeg();
        // fitted into 32x32: 32x24 in the middle, background bands above and below
        byte[] pixels = JpegTools.GetScaledJpeg(jpeg, jpeg.length, false, 0, 0xFF00FF00, 32, 32);
        // The result is RGBA for the whole 32x32 target, background included: 32 * 32 * 4 = 4096
        // bytes.
        assertEquals(32 * 32 * 4, pixels.length);
        AssertNear(GREEN, Rgb(pixels, 32, 16, 1));
        // Column 4 lies in the left (red) half and column 28 in the right (blue) half, both on row
        // 16 inside the picture band.
        AssertNear(RED, Rgb(pixels, 32, 4, 16));
        AssertNear(BLUE, Rgb(pixels, 32, 28, 16));
        // turned 90 degrees clockwise the left (red) half is on top
        pixels = JpegTools.GetScaledJpeg(jpeg, jpeg.length, false, 90, 0xFF00FF00, 32, 32);
        AssertNear(RED, Rgb(pixels, 32, 16, 4));
        AssertNear(BLUE, Rgb(pixels, 32, 16, 28));
        // Three bytes that are not a JPEG give null instead of pixels.
        assertNull(JpegTools.GetScaledJpeg(new byte[] {1, 2, 3}, 3, false, 0, 0, 32, 32));
    }

    @Test
    public void messageFramedByConnectManagerIsReadBackByReadInput() throws Exception {
        // Since 7 is odd, i * 7 modulo 256 runs through all 256 byte values, so every value
        // appears in the data.
        final byte[] data = new byte[100000]; // more than one 64 KiB packet, with bytes to escape
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        ConnectManager sender = new ConnectManager(0, "localhost", 1L);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // First a message cut off after a header whose top length byte is 7: each message's
        // length is read from its own header
        wire.write(new byte[] {(byte) 0xFF, 1, 5, 0, 0, 7});
        // Setting sslOut directly makes every send go into the in-memory wire buffer instead of a
        // socket.
        sender.sslOut = wire;
        // A single chunk carries the whole message: GetChunk copies all 100000 bytes into the
        // buffer it is given and reports that length.
        assertTrue(sender.SendChunkedMessage(new ChunkedMessage() {
            public int GetMessageType() { return 4; }
            public int GetDataLength() { return data.length; }
            public int GetTotalChunks() { return 1; }
            public int GetChunk(int chunkIndex, byte[] chunk) {
                System.arraycopy(data, 0, chunk, 0, data.length);
                return data.length;
            }
            public boolean PrepareMessage() { return true; }
            public void DiscardingMessage() { }
        }));
        byte[] xml = "<a>\u00fe\u00ff</a>".getBytes("UTF-8");
        assertTrue(sender.SendMessage((byte) 1, xml));

        ConnectManager receiver = new ConnectManager(0, "localhost", 1L);
        // sslIn is private, so reflection points the receiver at a stream of the bytes written so
        // far.
        Field in = ConnectManager.class.getDeclaredField("sslIn");
        in.setAccessible(true);
        in.set(receiver, new ByteArrayInputStream(wire.toByteArray()));
        final List<Object[]> received = new ArrayList<>();
        // MessageHandler is reached by name and implemented with a Proxy. Each callback records
        // its first argument, the message type, and a copy of the buffer passed as its second
        // argument.
        Class<?> handler = Class.forName("net.ixlavia.cloudcamera.shared.xmlClient.MessageHandler");
        Object collector = Proxy.newProxyInstance(handler.getClassLoader(), new Class<?>[] {handler},
                (proxy, method, args) -> received.add(new Object[] {args[0], ((ChunkedElasticByteBuffer) args[1]).CopyToArray()}));
        // ReadInput is called four times, but only two callbacks are expected: the cut-off message
        // and the reads past the end of the stream must add nothing.
        for (int i = 0; i < 4; i++)
            ConnectManager.class.getMethod("ReadInput", handler).invoke(receiver, collector);
        assertEquals(2, received.size());
        // The type arrives as a byte, so the expected 4 is cast to match.
        assertEquals((byte) 4, received.get(0)[0]);
        assertArrayEquals(data, (byte[]) received.get(0)[1]);
        assertEquals((byte) 1, received.get(1)[0]);
        assertArrayEquals(xml, (byte[]) received.get(1)[1]);
    }

    // A camera of 640x480 with the native block store, as ImageProcessor sets it up
    private static byte[] StartCamera() {
        ImageProperties.SetCameraResolution(480, 640);
        StorageManager.UpdateResolutions();
        StorageManager.Init(32);
        // A 4:2:0 YUV frame is 640 * 480 * 3 / 2 = 460800 bytes. The first 307200 are luma, 60 for
        // the left half of each row and 200 for the right, and the chroma bytes are 128, which is
        // neutral, so the frame is two shades of grey.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++)
            frame[i] = (byte) (i < 640 * 480 ? (i % 640 < 320 ? 60 : 200) : 128);
        return frame;
    }

    // The stored bytes of an image, read back block by block
    private static byte[] Stored(ImageMessage image) {
        int length = image.GetImageSize();
        // Blocks hold 32768 bytes. For a length of 70000 this asks for 3 blocks, and the last one
        // contributes 70000 - 2 * 32768 = 4464 bytes.
        int[] blocks = StorageManager.FindBlocks(image.ref, StorageManager.CalcBlocksRequired(length));
        byte[] data = new byte[length];
        byte[] block = new byte[32768];
        for (int i = 0; i < blocks.length; i++) {
            int size = Math.min(32768, length - i * 32768);
            assertTrue(StorageManager.RetrieveBlock(block, blocks[i], size));
            System.arraycopy(block, 0, data, i * 32768, size);
        }
        return data;
    }

    // Hands the frame on as the camera does (ImageProcessor.NewImage), every 50 ms, until the
    // detector reports a pass; returns that pass's detected blocks.
    private static byte[] Pass(byte[] frame, BlockingQueue<byte[]> updates) throws Exception {
        // Up to 300 polls of 50 ms each, about 15 seconds; the method returns null when no pass
        // reports in that time.
        for (int i = 0; i < 300; i++) {
            // The frame is stored first and then the detector is told that new data is there, the
            // same order ImageProcessor.NewImage uses.
            StorageManager.UpdateCameraImage(frame);
            MotionDetect.NewData();
            byte[] output = updates.poll(50, TimeUnit.MILLISECONDS);
            if (output != null)
                return output;
        }
        return null;
    }

    @Test
    public void motionIsFoundInTheOneBlockThatDiffers() throws Exception {
        byte[] frame = StartCamera();
        CameraSettings settings = new CameraSettings();
        // A single changed block is enough to count as motion. The 512 bytes give 4096 bits, one
        // for each block of the 64x64 grid, and all of them are set.
        settings.minBlocks = 1;
        settings.motionthreshold = 400;
        settings.motionEnabledBlocks = new byte[512];
        Arrays.fill(settings.motionEnabledBlocks, (byte) 0xFF);
        SettingsRPC.XCUpdateCamSettings(settings);
        final BlockingQueue<byte[]> updates = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> detections = new LinkedBlockingQueue<>();
        // Each update is cloned before it is queued, so the test keeps its own copy of every
        // pass's output.
        MotionDetect.SetMotionTarget(new MotionListener() {
            public void MotionUpdate(byte[] detectionOutput) { updates.add(detectionOutput.clone()); }
            public void MotionDetected() { detections.add(true); }
        });
        // The settings are read into the detector before it starts, and Shutdown in the finally
        // block stops it even when an assertion fails.
        MotionDetect.ReConfigureMotion();
        MotionDetect.Start();
        try {
            byte[] changed = frame.clone(); // block (10, 20) of the 64x64 grid turns white
            int factor = ImageProperties.motionResizeFactor;
            int w = ImageProperties.GetMotionInputWidth(), h = ImageProperties.GetMotionInputHeight();
            for (int y = 0; y < 480; y++)
                for (int x = 0; x < 640; x++) {
                    // Frame pixels are mapped into motion-input coordinates, and block (10, 20)
                    // spans mx from 10w/64 up to 11w/64. For example, with a factor of 2 and w =
                    // 320, mx runs from 50 to 54, which is frame x from 100 to 109.
                    int mx = x / factor, my = y / factor;
                    if (mx >= 10 * w / 64 && mx < 11 * w / 64 && my >= 20 * h / 64 && my < 21 * h / 64)
                        changed[y * 640 + x] = (byte) 255;
                }
            // The output of this first pass is discarded.
            Pass(frame, updates); // the first pass has nothing to compare with
            // Two identical frames must give an output with no block set.
            assertArrayEquals(new byte[512], Pass(frame, updates));
            assertTrue("no motion between equal frames", detections.isEmpty());
            byte[] output = Pass(changed, updates);
            // A pass started before the changed frame can still report zeros, so one more pass is
            // taken.
            if (Arrays.equals(new byte[512], output)) // a pass on the old frame still pending
                output = Pass(changed, updates);
            byte[] expected = new byte[512];
            // Bits are numbered row by row with the lowest bit first in each byte: 20 * 64 + 10 =
            // 1290 falls in byte 161 at bit 2, so that byte holds 4.
            expected[(20 * 64 + 10) / 8] = (byte) (1 << (20 * 64 + 10) % 8);
            assertArrayEquals(expected, output);
            // Besides the block output, the MotionDetected callback must fire within 10 seconds.
            assertNotNull(detections.poll(10, TimeUnit.SECONDS));
        } finally {
            MotionDetect.Shutdown();
        }
    }

    @Test
    public void imageIsStoredAndReadBackAsJpegWithItsTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoredPreferences.Init(context);
        // The device id 4242 is stored so that it turns up in the EXIF description checked below.
        StoredPreferences.SetDeviceID(true, 4242L);
        // An orientation of 270 must come out as an orientation of 90 in the JPEG.
        StorageManager.SetOrientation(270);
        StorageManager.UpdateCameraImage(StartCamera());
        ImageMessage image = StorageManager.StoreCameraImage(ImageProperties.ImageResolution.MED, context, null);
        assertNotNull(image);
        assertTrue(StorageManager.ConvertImageToJpeg(image, 80));

        byte[] jpeg = Stored(image);
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg));
        // MED of the 640x480 camera is expected as 320x240.
        assertEquals(320, decoded.getWidth());
        assertEquals(240, decoded.getHeight());
        // The pixels are stored without turning, so x = 40 lies in the dark half (luma 60 = 0x3C)
        // and x = 280 in the light half (200 = 0xC8).
        AssertNear(0x3C3C3C, decoded.getRGB(40, 120));
        AssertNear(0xC8C8C8, decoded.getRGB(280, 120));
        assertEquals(90, Utility.GetImageOrientation(jpeg));
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
        // The description carries the image's battery level, time and device id, in that order.
        assertEquals("battery=" + image.battery + " time=" + image.time + " device=4242",
                exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        // The image's blocks are freed so that they do not stay in the shared block store.
        StorageManager.DeleteData(image.ref);
    }

    @Test
    public void imagesOfAWideCameraKeepItsShapeAndJpegsTakeTheQualityAsked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoredPreferences.Init(context);
        StoredPreferences.SetDeviceID(true, 4242L);
        // A 2560x1440 camera, as ImageProcessor.SetCameraMaxRes sets it up: stored images are
        // capped at 1920x1080, so a thumbnail is 240x135
        ImageProperties.SetCameraResolution(1440, 2560);
        StorageManager.UpdateResolutions();
        StorageManager.Init(32);
        byte[] frame = new byte[2560 * 1440 * 3 / 2];
        // Seeded random bytes make the frame the same on every run, and noise compresses poorly,
        // so the quality setting changes the size clearly.
        new Random(7).nextBytes(frame);
        StorageManager.UpdateCameraImage(frame);
        int[] lengths = new int[2];
        int[] qualities = {20, 95};
        for (int i = 0; i < 2; i++) {
            ImageMessage image = StorageManager.StoreCameraImage(ImageProperties.ImageResolution.THUMB, context, null);
            assertNotNull(image);
            assertTrue(StorageManager.ConvertImageToJpeg(image, qualities[i]));
            byte[] jpeg = Stored(image);
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg));
            assertEquals(240, decoded.getWidth());
            // 1920x1080 divided by 8 gives the expected 240x135 thumbnail, which keeps the 16:9
            // shape.
            assertEquals(135, decoded.getHeight());
            lengths[i] = jpeg.length;
            StorageManager.DeleteData(image.ref);
        }
        // The quality-20 JPEG must be under two thirds of the quality-95 one. For example, 12000
        // against 30000 passes because 12000 < 20000.
        assertTrue(lengths[0] + " vs " + lengths[1], lengths[0] < lengths[1] * 2 / 3);
    }
}
