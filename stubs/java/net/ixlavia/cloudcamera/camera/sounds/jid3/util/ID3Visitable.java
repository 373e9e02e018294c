// Stand-in for the ID3 library (JID3) that the app repackaged here; not the real library.
package net.ixlavia.cloudcamera.camera.sounds.jid3.util;

/**
 * Implemented by ID3Tag. Nothing in the app visits tags, so it declares no methods.
 */
public interface ID3Visitable {
}
