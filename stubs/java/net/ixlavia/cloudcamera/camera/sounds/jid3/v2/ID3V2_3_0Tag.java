// Stand-in for the ID3 library (JID3) that the app repackaged here; not the real library.
package net.ixlavia.cloudcamera.camera.sounds.jid3.v2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.ixlavia.cloudcamera.camera.sounds.jid3.ID3Tag;

/**
 * An ID3v2.3 tag at the start of the file. Only its text frames are kept (frame id to text);
 * the title is TIT2 and the artist TPE1.
 */
public class ID3V2_3_0Tag extends ID3Tag {
    private final HashMap<String, String> textFrames = new HashMap<String, String>();

    private ID3V2_3_0Tag() {
    }

    /** The tag at the start of a whole file's bytes, or null when there is no ID3v2.3 tag. */
    public static ID3V2_3_0Tag Read(byte[] file) {
        // Header: "ID3", version 3.x, flags, then the tag size (after the header) as 4 x 7 bits.
        if (file.length < 10 || file[0] != 'I' || file[1] != 'D' || file[2] != '3' || file[3] != 3)
            return null;
        int flags = file[5] & 0xFF;
        int size = (file[6] & 0x7F) << 21 | (file[7] & 0x7F) << 14 | (file[8] & 0x7F) << 7 | (file[9] & 0x7F);
        if (10 + size > file.length)
            return null;
        byte[] body = new byte[size];
        System.arraycopy(file, 10, body, 0, size);
        if ((flags & 0x80) != 0)
            body = Unsynchronise(body);
        int pos = 0;
        if ((flags & 0x40) != 0)
            pos = 4 + BigEndian(body, 0); // extended header: its size, then that many bytes
        ID3V2_3_0Tag tag = new ID3V2_3_0Tag();
        // Frames: id (4 chars), size (32 bits, header excluded), 2 flag bytes, data; NULs pad the end.
        while (pos + 10 <= body.length && body[pos] != 0) {
            String id = new String(body, pos, 4, StandardCharsets.ISO_8859_1);
            int frameSize = BigEndian(body, pos + 4);
            int start = pos + 10;
            if (frameSize < 0 || start + frameSize > body.length)
                break;
            boolean packed = (body[pos + 9] & 0xC0) != 0; // compressed or encrypted
            if (id.charAt(0) == 'T' && !id.equals("TXXX") && !packed && frameSize > 0)
                tag.textFrames.put(id, Text(body, start, frameSize));
            pos = start + frameSize;
        }
        return tag;
    }

    private static int BigEndian(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /** Undoes unsynchronisation: FF 00 back to FF. */
    private static byte[] Unsynchronise(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        for (int i = 0; i < b.length; i++) {
            out.write(b[i]);
            if ((b[i] & 0xFF) == 0xFF && i + 1 < b.length && b[i + 1] == 0)
                i++;
        }
        return out.toByteArray();
    }

    /** A text frame: encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM), then the text, maybe NUL-ended. */
    private static String Text(byte[] b, int start, int size) {
        Charset charset = b[start] == 1 ? StandardCharsets.UTF_16 : StandardCharsets.ISO_8859_1;
        String s = new String(b, start + 1, size - 1, charset);
        int nul = s.indexOf('\0');
        return nul < 0 ? s : s.substring(0, nul);
    }

    /** The TIT2 (title) frame's text, or null when the tag has no title frame. */
    public String getTIT2TextInformationFrame() {
        return textFrames.get("TIT2");
    }

    public String getTitle() {
        return textFrames.get("TIT2");
    }

    public String getArtist() {
        return textFrames.get("TPE1");
    }

    @Override
    public String toString() {
        return "ID3V2_3_0Tag " + textFrames;
    }
}
