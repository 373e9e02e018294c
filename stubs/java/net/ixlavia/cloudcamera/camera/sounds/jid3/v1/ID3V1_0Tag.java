// Stand-in for the ID3 library (JID3) that the app repackaged here; not the real library.
package net.ixlavia.cloudcamera.camera.sounds.jid3.v1;

import java.nio.charset.StandardCharsets;

import net.ixlavia.cloudcamera.camera.sounds.jid3.ID3Tag;

/**
 * An ID3v1 tag: the last 128 bytes of the file, "TAG" then title (30 bytes), artist (30), album,
 * year, comment and genre, in ISO-8859-1, padded with NULs or spaces.
 */
public class ID3V1_0Tag extends ID3Tag {
    private final String title;
    private final String artist;

    private ID3V1_0Tag(String title, String artist) {
        this.title = title;
        this.artist = artist;
    }

    /** The tag at the end of a whole file's bytes, or null when there is none. */
    public static ID3V1_0Tag Read(byte[] file) {
        int start = file.length - 128;
        if (start < 0 || file[start] != 'T' || file[start + 1] != 'A' || file[start + 2] != 'G')
            return null;
        return new ID3V1_0Tag(Field(file, start + 3), Field(file, start + 33));
    }

    private static String Field(byte[] file, int offset) {
        int end = offset;
        while (end < offset + 30 && file[end] != 0)
            end++;
        String s = new String(file, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
        return s.isEmpty() ? null : s;
    }

    /** Null when the tag holds no title. */
    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public String toString() {
        return "ID3V1_0Tag title=" + title + " artist=" + artist;
    }
}
