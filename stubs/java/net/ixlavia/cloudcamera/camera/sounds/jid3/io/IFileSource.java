// Stand-in for the ID3 library (JID3) that the app repackaged here; not the real library.
package net.ixlavia.cloudcamera.camera.sounds.jid3.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file that tags are read from. Readers call length() right after getInputStream(), so a
 * source may measure the stream that it has just opened.
 */
public interface IFileSource {
    InputStream getInputStream() throws FileNotFoundException;

    OutputStream getOutputStream() throws FileNotFoundException;

    long length();

    IFileSource createTempFile(String prefix, String suffix) throws IOException;

    boolean delete();

    boolean renameTo(IFileSource target) throws IOException;

    String getName();
}
