/*
 * Lists the bundled tones, marks the stored pick, and on a tap saves the tone's file name, redraws
 * the check marks and plays the tone once. Index i of toneFiles, toneRaws and toneNames names the
 * same tone in all three. One static MediaPlayer serves both the preview and the looping ring.
 * playTone always stops the earlier player first, and onPause stops whatever is playing.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Doorbell tone list. The pick is stored in prefs "tone_shpreference" under "sound" as the tone's
 * file name, which PhoneCallActivity and TPNSManager map to a raw resource. The player is static so
 * that PhoneCallActivity can ring through it and stop it from any of its exits.
 */
public class ToneListActity extends Activity {
	private static MediaPlayer mediaPlayer = null;

	/**
	 * Parallel to toneRaws and toneNames; getCount uses this array's length, so the
	 * tone_list_names array must have at least this many entries or getView fails on
	 * toneNames[position].
	 */
	private final String[] toneFiles = {"dingling.mp3", "ring01.mp3", "ring02.mp3", "ring03.wav"};
	private final int[] toneRaws = {R.raw.dingling, R.raw.ring01, R.raw.ring02, R.raw.ring03};
	private String[] toneNames;
	private int selectedTone;
	private ListView listView;
	private SharedPreferences tonePreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.titlebar);
		// Looked up before setContentView, so it is found in the custom title view just set on the
		// action bar.
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.title_tone_list));
		// Reuses the time-zone list layout; its loading panel is hidden because the tone list is
		// built locally at once.
		setContentView(R.layout.time_zone_settings);
		RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
		loadingLayout.setVisibility(View.GONE);

		toneNames = getResources().getStringArray(R.array.tone_list_names);
		tonePreferences = getSharedPreferences("tone_shpreference", Context.MODE_PRIVATE);
		String sound = tonePreferences.getString("sound", "");
		// An empty or unknown setting rings dingling (TPNSManager, PhoneCallActivity), so it is checked.
		selectedTone = 0;
		for (int i = 0; i < toneFiles.length; i++) {
			// Case is ignored, so a stored "RING02.MP3" still selects index 2; with no match the
			// loop leaves selectedTone at 0.
			if (toneFiles[i].equalsIgnoreCase(sound)) {
				selectedTone = i;
				break;
			}
		}

		listView = (ListView) findViewById(R.id.lvTimeZone);
		final ToneAdapter adapter = new ToneAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedTone = position;
				// commit() writes synchronously, so readers of "sound" see the new file name as
				// soon as the tap returns.
				tonePreferences.edit().putString("sound", toneFiles[position]).commit();
				adapter.notifyDataSetChanged();
				// Lets the user hear the picked tone once.
				playTone(ToneListActity.this, Uri.parse("android.resource://" + getPackageName() + "/" + toneRaws[position]), false);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Because the player is static, this also stops a loop started through playRingtoneLoop,
		// not only the preview started here.
		stopPlayRingtong();
	}

	/** Rings the tone over and over until stopPlayRingtong(). */
	public static void playRingtoneLoop(Context context, Uri uri) {
		playTone(context, uri, true);
	}

	/** Stops and frees the player; does nothing when no tone plays. */
	public static void stopPlayRingtong() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private static void playTone(Context context, Uri uri, boolean loop) {
		// Stopping first keeps a single player alive; without it a second tap would lose the
		// reference to the first player, which would keep playing unreleased.
		stopPlayRingtong();
		// create() prepares the player and gives null when the tone cannot be read.
		mediaPlayer = MediaPlayer.create(context, uri);
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(loop);
			mediaPlayer.start();
		}
	}

	public class ToneAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ToneAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return toneFiles.length;
		}

		public Object getItem(int arg0) {
			return toneNames[arg0];
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, so the check mark's visibility is set on every call; this
				// keeps a reused row from showing an old mark.
				convertView = inflater.inflate(R.layout.item_settings_wifi, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.txtName);
			ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgRight);
			name.setText(toneNames[position]);
			imgCheck.setVisibility(position == selectedTone ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
