/*
 * Lets the user pick a sound from one of three sources, chosen in a spinner: bundled sounds
 * through SoundLoader (type 0), device music from MediaStore (type 1) and device ringtones through
 * RingtoneManager (type 2). The spinner position is passed straight to the adapter as the source
 * type, so the order of the spinner's string array must match these codes. The inner adapter keeps
 * the current type, the row count and a shared cursor. It draws rows from them, previews a row
 * through a single MediaPlayer, and on a pick writes the URI, type and name to AudioPreferences,
 * then leaves. On open, the stored preference restores the source and marks the stored item again.
 */
package net.ixlavia.cloudcamera.viewer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.camera.sounds.MP3Info;
import net.ixlavia.cloudcamera.camera.sounds.SoundLoader;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.preferences.AudioPreferences;
import net.ixlavia.cloudcamera.viewer.ViewerPauseActivity;

/**
 * The activity is also the spinner's listener, so changing the source reloads the list.
 */
public class SoundPickerActivity extends ViewerPauseActivity implements AdapterView.OnItemSelectedListener {

	private Spinner audioTypeSpinner = null;
	private ListView audioList = null;
	private MyAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_picker);
		// Portrait is requested here and again in onConfigurationChanged.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		audioTypeSpinner = (Spinner)findViewById(R.id.spinnerAudioType);
		audioList = (ListView)findViewById(R.id.listViewAudio);
		

		// The entries come from a resource array; their positions are used as type codes 0, 1 and
		// 2.
		ArrayAdapter<CharSequence> stringAdapter = ArrayAdapter.createFromResource(this, R.array.audiospinner_array, android.R.layout.simple_spinner_item);

		stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		audioTypeSpinner.setAdapter(stringAdapter);

		adapter = new MyAdapter(this);
		audioList.setAdapter(adapter);
		// GoBack closes the screen only after this call; without it a pick is still saved but the
		// screen stays open.
		adapter.SetActivity(this);
				
		// The stored choice is restored before the listener is attached, and it passes the stored
		// URI so that item is marked again.
		LoadPrefs();
		
		audioTypeSpinner.setOnItemSelectedListener(this);
	}

	// initialise the audio preferences and load the bundled sounds on a background thread
		public static void InitSounds(final Context context) {
			
			// Runs on the calling thread, before the loader thread starts.
			AudioPreferences.Init(context);
			
			Thread soundLoader = new Thread(new Runnable() {

				@Override
				public void run() {
					Thread.currentThread().setName("Sound Loader");
					// Runs on the "Sound Loader" thread; InitSounds returns without waiting for
					// it.
					SoundLoader.LoadResources(context);
				}
				
			});
			soundLoader.start();
			
		}
	
	private void LoadPrefs() {
		AudioPreferences.Init(this);
		
		// With no valid stored audio, the list falls back to bundled sounds (type 0) with nothing
		// preselected.
		if(AudioPreferences.IsAudioValid()) {
			// The stored type also serves as the spinner position.
			adapter.SetMusicType(AudioPreferences.GetAudioType(), AudioPreferences.GetAudioUrl());
			audioTypeSpinner.setSelection(AudioPreferences.GetAudioType());
		} else {
			adapter.SetMusicType(0, null);
			audioTypeSpinner.setSelection(0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Rows for music and ringtones are read from this cursor. Each load replaces it, and type 0
	 * does not use it.
	 */
	Cursor soundCursor;
	
	public class MyAdapter  extends BaseAdapter implements MediaPlayer.OnCompletionListener {
		Bitmap noThumbIcon = null;
		
		int count = 0;
		private Bitmap playIcon = null;
		private Bitmap pauseIcon = null;
		
		/**
		 * Stays -1 until a load runs. A type of -1 from onNothingSelected matches no case, so
		 * count keeps its earlier value.
		 */
		int selectedType = -1;
		
		RingtoneManager ringtoneMgr = null;
		MediaPlayer player = null;
		
		/**
		 * Position of the row being previewed, or -1 when nothing is playing.
		 */
		int currentSong = -1;
		
		Activity activity = null;
		
		private Context context;
		private LayoutInflater layoutInflater;
		
		MyAdapter(Context c){
			playIcon = BitmapFactory.decodeResource(getResources(),
					android.R.drawable.ic_media_play);
			
			pauseIcon = BitmapFactory.decodeResource(getResources(),
					android.R.drawable.ic_media_pause);
			
			context = c;
			layoutInflater = LayoutInflater.from(context);
			player = new MediaPlayer();
		}
		
		public void SetMusicType(int type, String uriString) {
			// Any preview is stopped first, because its position refers to the old list.
			StopAudio();
			
			selectedType = type;
			switch(selectedType) {
			case 0:
				Load2020Sounds();
				break;
			case 1:
				LoadMusic();
				break;
			case 2:
				LoadRingtones();
				break;
			}
			
			if(uriString != null) {
				// does this exist in the list?
				if(selectedType == 2) {
					Uri ringtoneUri = Uri.parse(uriString);
					// This returns a negative position when the ringtone is not in the cursor, and
					// then nothing is marked.
					int uriPos = ringtoneMgr.getRingtonePosition(ringtoneUri);
					if(uriPos >= 0) {
						SelectAudio(uriPos,false);
					}
				} else if(selectedType != 0){
					// Music is matched on the DATA file path, which SelectAudio stores as the URI
					// string for type 1.
					int index = soundCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					boolean found = false;
					
					int numSongs = soundCursor.getCount();
					for(int i = 0; i < numSongs; i++) {
						
						soundCursor.moveToPosition(i);
						String filename = soundCursor.getString(index);
							
						if(filename.equals(uriString)) {
							found = true;
						}
						if(found) {
							SelectAudio(i,false);
							break;
						}
					}
				} else {
					// An unknown bundled URI falls back to entry 0. For example, if GetUriIndex
					// returns -1, the index becomes 0, entry 0's URI and name are stored, and
					// SelectAudio(0, false) stores them again.
					int index = SoundLoader.GetUriIndex(context, uriString);
					if(index < 0) {
						index = 0;
						AudioPreferences.SetAudioFile(true, SoundLoader.GetUri(context, 0).toString() , 0, SoundLoader.GetName(context, 0));				
					}
					SelectAudio(index,false);
				}
			}

			// Tells the ListView the count and rows have changed so it redraws.
			SoundPickerActivity.this.adapter.notifyDataSetChanged();
		}
		
		private void Load2020Sounds() {
			count = SoundLoader.CountSongs(getApplicationContext());
		}
		
		private void LoadMusic() {
			
			// Form an array specifying which columns to return. 
			String[] projection = new String[] {
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.ALBUM
			};

			// Base URI of the audio files on external storage
			Uri allsongsuri   = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			// Make the query. 
			String selection =  MediaStore.Audio.Media.IS_MUSIC + " != 0";
			// Order of sort
			String sortOrder = MediaStore.Audio.Media.TITLE_KEY; 
			
			// Only rows flagged as music are returned, sorted by title key.
			soundCursor   = getContentResolver().query(
					allsongsuri,
					projection,
					selection,
					null,
					sortOrder);

			// Row positions in getView map one-to-one onto cursor rows.
			count=soundCursor.getCount();
		}
		private void LoadRingtones() {
			// The RingtoneManager is created once and reused, but a new cursor is fetched on each
			// load.
			if (ringtoneMgr == null) {
			ringtoneMgr = new RingtoneManager(this.context);
			ringtoneMgr.setType(RingtoneManager.TYPE_ALL);
			}
			soundCursor = ringtoneMgr.getCursor();
			
			count=soundCursor.getCount();
			
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up by position, so the position itself serves as the item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View listItem;

			if(convertView == null) {
				new View(context);
				listItem = layoutInflater.inflate(R.layout.audio_list_item, null);
			} else {
				listItem = convertView;
			}
			
			
			TextView title = ((TextView)listItem.findViewById(R.id.audioListTitle));
			TextView artist = ((TextView)listItem.findViewById(R.id.audioListArtist));
			TextView duration = (TextView)listItem.findViewById(R.id.audioListDuration);
			
			int index;
			// Bundled sounds are read from SoundLoader; the other types move the cursor to this
			// row.
			if(selectedType == 0) { // 2020
				MP3Info info = SoundLoader.GetInfo(getApplicationContext(), position);
				title.setText(info.title);
				artist.setText(info.artist );
				duration.setText("");
			} else {
				soundCursor.moveToPosition(position);
				
				switch(selectedType) {
				case 2:
					// The ringtone cursor uses RingtoneManager's fixed column index rather than a
					// lookup by name.
					index = RingtoneManager.TITLE_COLUMN_INDEX;
					break;
				default:
					index = soundCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
					break;
				}
				
				title.setText(soundCursor.getString(index));
						
				if(selectedType != 2) {
				switch(selectedType) {
				default:
					index = soundCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
					break;
				}
				artist.setText(soundCursor.getString(index));
				} else { // Ringtones are in the main name field
					artist.setText("");

				}
				
				if(selectedType != 2) {
					switch(selectedType) {
					default:
						index = soundCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
						break;
					}
					
					try {
						// The duration is in milliseconds. For example, 185000 gives minutes =
						// floor(3.08) = 3 and seconds = 185 % 60 = 5, which is below 10, so the
						// text is "3:05".
						double totalms = Double.valueOf(soundCursor.getString(index));
						double minutes = Math.floor(totalms/1000/60);
						double seconds = (totalms/1000) % 60;
						if(seconds >= 10) {
							duration.setText(String.valueOf((int)minutes) +":"+ String.valueOf((int)seconds));
						} else {
							duration.setText(String.valueOf((int)minutes) +":0"+ String.valueOf((int)seconds));
						}
					} catch(Exception e) {
						CamLogger.Error(e, true);
						duration.setText("e:-e");
					}
				} else {
					duration.setText("");
				}
				
			}
			
			ImageButton playButton = ((ImageButton)listItem.findViewById(R.id.imageButtonAudioPlay));
			
					
			
				// The row and each of its texts pick the item and leave; the play button only
				// previews it.
				listItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						SelectAudio(position,true);
					}
				});
				
				title.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						SelectAudio(position,true);
					}
				});
				
				artist.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						SelectAudio(position,true);
					}
				});
				
				duration.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						SelectAudio(position,true);
					}
				});
			
				
				playButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						PlayAudio(position);
					}
				});
			
			return listItem;
		}
		
		private void SetPlaying(int index, boolean playing) {
			// Child views are indexed from the first visible row, so a row scrolled off screen
			// gives null and its icon is left unchanged.
			View v = audioList.getChildAt(index - audioList.getFirstVisiblePosition());
			if(v != null) {
				ImageButton ib = ((ImageButton)v.findViewById(R.id.imageButtonAudioPlay));
				if(ib != null) {
					if(playing) {
						ib.setImageBitmap(pauseIcon);
					} else {
						ib.setImageBitmap(playIcon);
					}
				}
			}
		}
		
		private void StopAudio() {
			if(currentSong != -1) {
				player.reset();
				SetPlaying(currentSong, false);
				currentSong = -1;
			}
		}
		
		/**
		 * Previewing works as a toggle. For example, with row 3 playing, tapping 3 resets the
		 * player, restores its play icon, sets currentSong to -1 and returns; tapping 5 restores
		 * row 3's icon, then plays row 5.
		 */
		private void PlayAudio(int position) {

			player.reset();			
			int index;
			
			if(currentSong != -1) {
				SetPlaying(currentSong, false);
				if(position == currentSong) {
					currentSong = -1;
					return;
				}
			}
			
			// Every type takes this default branch; the type is then chosen by the if chain.
			switch(selectedType) {
			default:
				Uri playUri;
				if(selectedType == 1) {
					try {
						index = soundCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);

						soundCursor.moveToPosition(position);
						String filename = soundCursor.getString(index);
						playUri = Uri.parse(filename);
					} catch(Exception e) {
						CamLogger.Error(e, true);
						// If the path can't be read, the error is logged and playback is skipped.
						break;
					}
				} else if(selectedType == 0) { // 2020 sounds
					playUri = SoundLoader.GetUri(context, position);
				}
				else {
					playUri = ringtoneMgr.getRingtoneUri(position); 
				}

				try {
					player.setDataSource(context, playUri);
					player.prepare();
				} catch(Exception e) {
					CamLogger.Error(e, true);
				}
				
				currentSong = position;
				player.setOnCompletionListener(this);
				player.start();
				SetPlaying(position, true);
			}
		}
		
		/**
		 * Builds the URI and display name for the chosen type and stores both with the type. A row
		 * tap also leaves the screen, while a restore from SetMusicType does not.
		 */
		private void SelectAudio(int position, boolean goBackToActivity) {

			int index;

			switch(selectedType) {
			case 1:
				index = soundCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				break;
			case 2:
				index = RingtoneManager.URI_COLUMN_INDEX;
				break;
			default:
				// For bundled sounds this index is not used; the URI and name come from
				// SoundLoader.
				index = 0;
				break;
			}
			Uri playUri = null;

			if(selectedType == 1) {
				soundCursor.moveToPosition(position);
				String filename = soundCursor.getString(index);
				playUri = Uri.parse(filename);
			} else if(selectedType == 0) { // 2020 sounds
				playUri = SoundLoader.GetUri(context, position);
			} else {
				playUri = ringtoneMgr.getRingtoneUri(position); 
			}

			String name;
			switch(selectedType) {
			case 1:
				index = soundCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
				name = soundCursor.getString(index);
				break;
			case 2:
				index = RingtoneManager.TITLE_COLUMN_INDEX;
				name = soundCursor.getString(index);
				break;
			default:
				// 2020 sound
				name = SoundLoader.GetName(context, position);
				break;
			}

			AudioPreferences.SetAudioFile(true, playUri.toString(), selectedType, name);
			if(goBackToActivity) {
				GoBack();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// The player is reset and the icon restored, so the next tap starts a fresh preview.
			player.reset();
			if(currentSong != -1) {
				SetPlaying(currentSong,false);
				currentSong = -1;
			}
		}

		public void SetActivity(Activity thisActivity) {
			activity = thisActivity;
		}
		
		public void GoBack() {
			if(activity != null) {
				// Closes the picker in the same way as the back key.
				activity.onBackPressed();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The spinner position is used directly as the source type.
		adapter.SetMusicType(position, null);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		adapter.SetMusicType(-1, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// AudioPreferences audio is disabled while the picker is in front and enabled again in
		// onPause.
		AudioPreferences.DisableAudio();
	}
	@Override
	protected void onPause() {
		super.onPause();
		AudioPreferences.EnableAudio();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any preview still playing and frees the player.
		adapter.player.release();
	}
}
