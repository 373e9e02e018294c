// Stand-in for the ID3 library (JID3) that the app repackaged here; not the real library.
package net.ixlavia.cloudcamera.camera.sounds.jid3;

public class ID3Exception extends Exception {
    public ID3Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
