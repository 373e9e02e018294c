/*
 * Lists six bundled raw sounds, turns an index into an android.resource URI and back, and reads
 * each sound's ID3 title and artist once into a cached array. LoadResources fills the cache under
 * a static lock guarded by a loaded flag. GetInfo and GetName call it before they read the cache.
 */
package net.ixlavia.cloudcamera.camera.sounds;

import android.content.Context;
import android.net.Uri;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.camera.sounds.jid3.ID3Exception;
import net.ixlavia.cloudcamera.camera.sounds.jid3.ID3Tag;
import net.ixlavia.cloudcamera.camera.sounds.jid3.MP3File;
import net.ixlavia.cloudcamera.camera.sounds.jid3.v1.ID3V1_0Tag;
import net.ixlavia.cloudcamera.camera.sounds.jid3.v2.ID3V2_3_0Tag;
import net.ixlavia.cloudcamera.shared.CamLogger;

public class SoundLoader {
	private static Object audioLockObject = new Object();
	private static boolean loaded = false;
	/**
	 * The order of this array fixes each sound's index, which every method here and every built
	 * URI uses.
	 */
	private static final int[] sound_resources = { R.raw.alert, R.raw.alert2, R.raw.bark, R.raw.gothic, R.raw.london, R.raw.warning };
	private static MP3Info[] infos = null;
	
	public static int CountSongs(Context context)
	{
		return sound_resources.length;
	}
	
	public static void LoadResources(Context context) {
		synchronized (audioLockObject) {
			// The flag is checked under the static lock, so parsing runs once per process and
			// later calls return at once.
			if (!loaded) {
				infos = new MP3Info[sound_resources.length];
				for (int i = 0;i < sound_resources.length; i++) {
					InputStreamFileSource isfs = new InputStreamFileSource(context, sound_resources[i]);
					MP3File oMediaFile = new MP3File(isfs);

					ID3Tag[] aoID3Tag = null;
					try {
						aoID3Tag = oMediaFile.getTags();
					} catch (ID3Exception e) {
						CamLogger.Error(e, true);
					}

					// An entry is created even when reading the tags failed, which leaves its
					// title and artist null.
					infos[i] = new MP3Info();
					if (aoID3Tag == null)
						continue;
					// Tags are scanned in the order getTags returns them, so a later matching tag
					// overwrites the title and artist taken from an earlier one.
					for (int j = 0; j < aoID3Tag.length; j++) {
						if (aoID3Tag[j] instanceof ID3V1_0Tag) {
							ID3V1_0Tag oID3V1_0Tag = (ID3V1_0Tag) aoID3Tag[j];

							if (oID3V1_0Tag.getTitle() != null) {
								infos[i].title = oID3V1_0Tag.getTitle();
								infos[i].artist = oID3V1_0Tag.getArtist();
							}
						} else if (aoID3Tag[j] instanceof ID3V2_3_0Tag) {
							ID3V2_3_0Tag oID3V2_3_0Tag = (ID3V2_3_0Tag) aoID3Tag[j];

							if (oID3V2_3_0Tag.getTIT2TextInformationFrame() != null) {
								infos[i].title = oID3V2_3_0Tag.getTitle();
								infos[i].artist = oID3V2_3_0Tag.getArtist();
							}
						}
					}
				}
				loaded = true;
			}
		}
	}
	
	public static MP3Info GetInfo(Context context, int song)
	{
		if (song >= sound_resources.length)
			return null;
		
		LoadResources(context);
		
		return infos[song];
	}
	
	public static int GetUriIndex(Context context, String uri)
	{
		String lead = "android.resource://" + context.getPackageName() + "/";
		
		for (int i=0;i<sound_resources.length;i++)
		{
			if(uri.equals(lead + sound_resources[i]))
				return i;
		}
		
		return -1;
	}

	public static Uri GetUri(Context context, int index)
	{
		if (index >= sound_resources.length)
			return null;
		
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + sound_resources[index]);
	}
	
	
	public static String GetName(Context context, int index) {
		if (index >= sound_resources.length)
			return null;

		LoadResources(context);
		return infos[index].title;
	}
}
