/*
 * Checks that SoundLoader lists exactly six bundled sounds in a fixed order, with each title and
 * artist read from the file, that each sound's URI maps back to its index, and that an index past
 * the end gives a null name.
 */
package net.ixlavia.cloudcamera.camera.sounds;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundLoaderTest {
    @Test
    public void listsTheBundledSoundsWithTheirId3Titles() {
        Context context = RuntimeEnvironment.getApplication();
        String[] titles = {"Alert", "Alert 2", "Bark", "Gothic", "London", "Warning"};
        assertEquals(titles.length, SoundLoader.CountSongs(context));
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], SoundLoader.GetName(context, i));
            assertEquals("Cloud Camera", SoundLoader.GetInfo(context, i).artist);
            // Round trip: the URI of index i must map back to i.
            assertEquals(i, SoundLoader.GetUriIndex(context, SoundLoader.GetUri(context, i).toString()));
        }
        assertNull(SoundLoader.GetName(context, titles.length));
    }
}
