/*
 * Saves a device id and a username, checks that neither value nor the word username is readable in
 * the stored preferences file, then clears the in-memory state and has Init read both values back.
 */
package net.ixlavia.cloudcamera.shared.preferences;

import static org.junit.Assert.*;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredPreferencesTest {
    @Test
    public void savedPreferencesAreEncryptedOnDiskAndReadBackAfterRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoredPreferences.Init(context);
        StoredPreferences.SetDeviceID(true, 4242L);
        StoredPreferences.SetUsername(true, "alice@example.com");

        // The raw file contents, read directly and bypassing StoredPreferences.
        Map<String, ?> raw = context.getSharedPreferences("my-preferences", Context.MODE_PRIVATE).getAll();
        assertFalse(raw.isEmpty());
        for (Map.Entry<String, ?> entry : raw.entrySet()) {
            String text = entry.getKey() + "=" + entry.getValue();
            // The message shows the offending entry if any key or value holds a plain value.
            assertFalse(text, text.contains("alice") || text.contains("4242") || text.contains("username"));
        }

        // A new process: the in-memory state is gone and Init reads the stored values again.
        Field appContext = StoredPreferences.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        // With appContext and the token cleared, the next Init starts from nothing but what is on
        // disk.
        appContext.set(null, null);
        StoredPreferences.SetUserToken(null);
        StoredPreferences.Init(context);
        assertEquals("alice@example.com", StoredPreferences.GetUserName());
        assertEquals(Long.valueOf(4242L), StoredPreferences.GetDeviceID());
    }
}
