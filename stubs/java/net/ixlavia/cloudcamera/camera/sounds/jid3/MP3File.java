// Stand-in for the ID3 library (JID3) that the app repackaged here; not the real library.
package net.ixlavia.cloudcamera.camera.sounds.jid3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.ixlavia.cloudcamera.camera.sounds.jid3.io.IFileSource;
import net.ixlavia.cloudcamera.camera.sounds.jid3.v1.ID3V1_0Tag;
import net.ixlavia.cloudcamera.camera.sounds.jid3.v2.ID3V2_3_0Tag;

/**
 * An MP3 file whose ID3v1 and ID3v2.3 tags can be read.
 */
public class MP3File {
    private final IFileSource source;

    public MP3File(IFileSource source) {
        this.source = source;
    }

    /**
     * The tags found in the file: the ID3v1 tag first, then the ID3v2.3 tag; empty when there is
     * none.
     */
    public ID3Tag[] getTags() throws ID3Exception {
        byte[] data;
        try {
            InputStream in = source.getInputStream();
            if (in == null)
                throw new IOException("no input for " + source.getName());
            // length() right after getInputStream(), as sources expect; only a size hint here.
            long length = source.length();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(length, 1024));
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                data = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ID3Exception("cannot read " + source.getName(), e);
        }
        ArrayList<ID3Tag> tags = new ArrayList<ID3Tag>();
        ID3Tag v1 = ID3V1_0Tag.Read(data);
        if (v1 != null)
            tags.add(v1);
        ID3Tag v2 = ID3V2_3_0Tag.Read(data);
        if (v2 != null)
            tags.add(v2);
        return tags.toArray(new ID3Tag[0]);
    }
}
