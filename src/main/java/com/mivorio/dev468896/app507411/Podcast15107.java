/*
 * Drives the launcher flow through local broadcasts. onCreate registers one receiver for the
 * manager's loaded, not-loaded, expanded and error actions, then starts a LOAD unless one is
 * already running. A not-loaded answer triggers expandPlaylist, and a loaded or expanded answer
 * shows the manager's current playlist in the adapter. The list starts empty and has no
 * context-menu listener, so long presses do nothing. createPlayIntent is static, so a play request
 * for this podcast can be built without the screen.
 */
package com.mivorio.dev468896.app507411;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * The podcast's launcher screen. It asks Podcast15107_PlaylistManager for the saved playlist (one
 * day old at most); when there is none it expands the podcast's resource arrays, which fetches
 * the feed, and saves the result. A tap on an episode opens Podcast15107_Episode.
 */
public class Podcast15107 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener {
	/**
	 * LOAD reads this file and EXPAND saves to it, so a playlist expanded once is found by later
	 * launches.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast15107_playlist.json";
	/**
	 * Action prefix of Podcast15107_PlaylistManager; the receiver filter and the LOAD and EXPAND
	 * intents all append to it.
	 */
	private static final String MANAGER = "com.mivorio.dev468896.app507411.Podcast15107.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev468896.app507411.PlaylistManager.extra.";
	/** The player type the episode screen gives the audio service. */
	private static final int PLAYER_TYPE = 2;

	/**
	 * Shared by all instances of this screen.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private Playlist playlist;
	private RecyclerView recyclerView;
	private LocalBroadcastManager broadcastManager;
	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				showPlaylist(Podcast15107_PlaylistManager.getCurrentPlaylist());
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// The manager found no usable saved playlist, so the list is built from the
				// resource arrays.
				expandPlaylist();
			} else if ((MANAGER + "broadcast.ERROR").equals(action)
					&& PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
				// Only a failed expansion is reported; other errors leave the list as it is.
				Toast.makeText(Podcast15107.this, R.string.podcast_error_no_episodes, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * The PendingIntent that starts AudioService's PLAY for the track at index; it carries the
	 * intent that loads the saved playlist, for a service that no longer holds it.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev468896.app507411.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYER_TYPE", PLAYER_TYPE);
		if (playlist != null) playIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYLIST_MANAGER_PREFIX", Podcast15107_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev468896.app507411.extra.TITLE", title);
		Intent loadPlaylistIntent = Podcast15107_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// With flag 0, an existing PendingIntent for an equal intent and the same request code is
		// returned with its old extras. A fresh code from RequestCodes keeps each load intent
		// distinct.
		playIntent.putExtra("com.mivorio.dev468896.app507411.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
		// The caller's requestCode decides whether this play request reuses an earlier one, since
		// tracks differ only in extras.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast15107_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// No playlist yet, so there are zero rows until a broadcast delivers one.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, null, null));

		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(MANAGER + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so no answer is sent before it
		// exists.
		broadcastManager.registerReceiver(playlistManagerReceiver, filter);

		// A request already running reports to the receiver above.
		if (!Podcast15107_PlaylistManager.isLoading(this)) {
			Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Podcast15107_PlaylistManager.class);
			loadIntent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
			// A saved playlist older than one day counts as absent.
			loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			startService(loadIntent);
		}
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Without this, the manager's later broadcasts would still reach a destroyed screen.
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		super.onDestroy();
	}

	/** The manager expands the playlist it holds, so an empty one with this screen's id is handed over first. */
	private void expandPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = getClass().getName();
		Podcast15107_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Podcast15107_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast15107_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast15107_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast15107_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast15107_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
		// Saving under PLAYLIST_FILENAME lets the next launch's LOAD find the list instead of
		// expanding again.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist newPlaylist) {
		// A broadcast that finds no current playlist keeps whatever is already shown.
		if (newPlaylist == null) return;
		playlist = newPlaylist;
		((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
	}

	@Override
	public void onItemClick(int position) {
		// Ignores taps that come before a playlist is shown, and positions the playlist does not
		// accept.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		// Makes the manager's current playlist the one the tapped index refers to, before the
		// episode screen opens with only that index.
		Podcast15107_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(this, Podcast15107_Episode.class);
		intent.putExtra("TRACK_INDEX", position);
		startActivity(intent);
	}

	/**
	 * The analytics type is fixed, and the analytics title is the localized screen title.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15107_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are looked up in the same class list that ShareTextProvider indexes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast_main);
	}
}
