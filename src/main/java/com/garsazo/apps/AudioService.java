package com.garsazo.apps;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the items of a playlist with a MediaPlayer and reports every change as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ASSET_PREFIX = "file:///android_asset/";
	/**
	 * Lets getCurrentItem and the broadcasts carry an item before anything has played.
	 */
	private static final AudioItem EMPTY_ITEM = new AudioItem("", "", "", "", 0, "", "", false);

	private MediaPlayer player;
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem = EMPTY_ITEM;
	/**
	 * Stays -1 until play finds an item.
	 */
	private int trackIndex = -1;
	private int playerType;
	/**
	 * Start offset in ms, applied once the pending prepare completes.
	 */
	private int seekTo;
	private boolean prepared;
	private boolean active;
	private boolean streaming;
	private boolean playingLocally;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// bindService returns false when the cache service cannot be bound; cacheBound records
		// whether onDestroy must unbind.
		cacheBound = bindService(new Intent("com.garsazo.apps.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if ("com.garsazo.apps.audio.action.START".equals(action)) {
			// starting needs no further work
		} else if ("com.garsazo.apps.audio.action.PLAY".equals(action)) {
			// A PLAY without PLAYER_TYPE keeps the previous type.
			playerType = intent.getIntExtra("com.garsazo.apps.extra.PLAYER_TYPE", playerType);
			play(intent.getIntExtra("com.garsazo.apps.extra.TRACK_INDEX", -1), intent.getIntExtra("com.garsazo.apps.extra.SEEK_TO", 0));
		} else if ("com.garsazo.apps.audio.action.PAUSE".equals(action)) {
			pause();
		} else if ("com.garsazo.apps.audio.action.STOP".equals(action)) {
			stop();
		}
		// The system does not restart the service on its own after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unbinding a connection that was never bound throws IllegalArgumentException, so this
		// unbinds only after a successful bind.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		audioCacheService = null;
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays the item at index of the playlist set through setPlaylist, else of the manager's
	 * playlist, starting at seekTo ms once it is prepared.
	 */
	private void play(int index, int seekTo) {
		// The manager's playlist is fetched only while none is set. After that it is kept until
		// setPlaylist replaces it.
		if (playlist == null) playlist = Podcast13876_PlaylistManager.getPlaylist();
		if (playlist == null) return;
		final AudioItem item = playlist.getItem(index);
		// An index with no item leaves the current track, player and state untouched.
		if (item == null) return;
		playlist.setCurrentIndex(index);
		trackIndex = index;
		currentItem = item;
		// The old player is released before the new one is built. This also clears the streaming
		// and local flags that the branches below set again.
		releasePlayer();
		this.seekTo = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		final String uri = item.getUri();
		try {
			if (item.isLocalFile()) {
				player.setDataSource(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
				playingLocally = true;
			} else if (item.isAsset()) {
				final AssetFileDescriptor afd = getAssets().openFd(uri.substring(ASSET_PREFIX.length()));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player takes its own reference in setDataSource, so the descriptor can be
				// closed right away.
				afd.close();
				playingLocally = true;
			} else if (audioCacheService != null && audioCacheService.isCached(uri) && new File(audioCacheService.getPath(uri)).exists()) {
				player.setDataSource(audioCacheService.getPath(uri));
				playingLocally = true;
			} else {
				player.setDataSource(uri);
				streaming = true;
			}
			// Preparation runs in the background and ends in onPrepared or onError.
			player.prepareAsync();
			setState(PlayerState.Preparing);
		} catch (Exception e) {
			// Any failure while setting the source releases the player and broadcasts Stopped and
			// then ERROR.
			fail();
		}
	}

	private void pause() {
		// Pausing does nothing unless a track is playing, including while it is still Preparing.
		if (isPlaying()) {
			player.pause();
			setState(PlayerState.Paused);
			broadcastPosition(player.getCurrentPosition());
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	/**
	 * Drops the player quietly and clears the prepared, streaming and local flags.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.reset();
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
		playingLocally = false;
	}

	/**
	 * Stopped goes out before ERROR, so the screen's error status is not overwritten.
	 */
	private void fail() {
		releasePlayer();
		setState(PlayerState.Stopped);
		final Intent error = new Intent("com.garsazo.apps.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(error);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Zero, or a negative offset, starts from the beginning without a seek.
		if (seekTo > 0) mp.seekTo(seekTo);
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * An active service moves on to the next item of the playlist; otherwise, or at the end of
	 * the list, it stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		final int next = trackIndex + 1;
		if (active && playlist != null && playlist.isValidIndex(next)) {
			play(next, 0);
			// Sent after play has run. If setting the source failed, Stopped and ERROR have
			// already gone out before this.
			final Intent trackChanged = new Intent("com.garsazo.apps.broadcast.TRACK_CHANGED");
			trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
			trackChanged.putExtra("com.garsazo.apps.extra.TRACK_INDEX", next);
			sendBroadcast(trackChanged);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * The cache entry follows the player too (the screen sets PAUSED itself), so the status line
	 * shows the current state and not an older one such as PAUSED.
	 */
	private void setState(PlayerState newState) {
		state = newState;
		if (audioCacheService != null) {
			// Preparing and Paused leave the cache status unchanged.
			if (newState == PlayerState.Playing) audioCacheService.setStatus(currentItem.getUri(), streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			else if (newState == PlayerState.Stopped) audioCacheService.setStatus(currentItem.getUri(), CacheStatus.STOPPED);
		}
		final Intent stateChanged = new Intent("com.garsazo.apps.broadcast.STATE_CHANGED");
		stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
		stateChanged.putExtra("com.garsazo.apps.extra.STATE", newState.name());
		stateChanged.putExtra("com.garsazo.apps.extra.PLAYER_TYPE", playerType);
		stateChanged.putExtra("com.garsazo.apps.extra.CURRENT_ITEM", getCurrentItem());
		sendBroadcast(stateChanged);
	}

	private void broadcastPosition(int position) {
		final Intent positionChanged = new Intent("com.garsazo.apps.broadcast.POSITION_CHANGED");
		positionChanged.addCategory(Intent.CATEGORY_DEFAULT);
		positionChanged.putExtra("com.garsazo.apps.extra.FILE", getCurrentItem().getUri());
		positionChanged.putExtra("com.garsazo.apps.extra.SEEK_POSITION", position);
		sendBroadcast(positionChanged);
	}

	/**
	 * Null until a playlist is set or the first PLAY takes the manager's playlist.
	 */
	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Stops and releases the player without any broadcast.
	 */
	public void reset() {
		releasePlayer();
		state = PlayerState.Stopped;
	}

	/**
	 * Only an active service moves on to the next track when one ends.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public PlayerState getState() {
		return state;
	}

	/**
	 * Seeks a prepared player and broadcasts the new position in ms either way.
	 */
	public void seekTo(int position) {
		// Before prepare the seek is only broadcast; the start offset for the pending prepare is
		// not changed.
		if (prepared) player.seekTo(position);
		broadcastPosition(position);
	}

	public int getPosition() {
		// Returns 0 until the player is prepared.
		return prepared ? player.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	/**
	 * Never null: an empty item stands for "nothing played yet".
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public boolean isPlayingLocally() {
		return playingLocally;
	}
}
