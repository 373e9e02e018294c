/*
 * Holds the title and artist read from one sound's ID3 tags.
 */
package net.ixlavia.cloudcamera.camera.sounds;

public class MP3Info {
    public String title;
    public String artist;
}
