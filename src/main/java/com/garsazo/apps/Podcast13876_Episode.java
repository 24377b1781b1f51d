/*
 * Activity that shows one podcast episode from the shared playlist and controls its playback,
 * download and cache state. onStart fetches the playlist, loads the track, binds AudioService and
 * AudioCacheService, and registers the three broadcast receivers. onStop saves the cache file,
 * unbinds and unregisters, so the service fields are set only between those two calls. loadTrack
 * fills the text views and then derives status, seek position, buttons and menus from the
 * services. The receivers and connection classes call back into package-visible methods and static
 * helpers to keep the screen in step. Binding completes later through the connection objects, so
 * service-dependent steps are wrapped in null checks.
 */
package com.garsazo.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast13876_Episode extends SherlockActivity {
    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu before offering download
     * entries. Nothing in this class changes it.
     */
    private static boolean downloadEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView totalTimeText;
    /**
     * Package-visible so the receivers can update the time text and seek bar directly. Both are
     * looked up lazily, and onStop clears seekBar so it is looked up again after a restart.
     */
    TextView currentTimeText;
    SeekBar seekBar;
    ProgressBar downloadProgress;
    private TextView statusText;
    private ImageView backgroundImage;
    /**
     * Shared by all instances. It only supplies the theme id passed to the action bar setup in
     * onCreate.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the menu is
     * built, which is why every update method checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Stays -1 until onCreate looks it up. A negative result makes the action bar show the app
     * name instead of the podcast title.
     */
    int titleIndex = -1;
    /**
     * -1 means no track has been loaded yet. It is set only when loadTrack finds an item, and it
     * is saved under "Track" across recreation.
     */
    int currentTrackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareMenu = false;

    Playlist playlist;
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * The connected flags, together with audioBinding and cacheBinding, decide whether onStart
     * binds and whether onStop unbinds. onStop clears all of them along with the service
     * references.
     */
    boolean audioConnected;
    boolean cacheConnected;
    boolean cacheReady;

    private EpisodeAudioServiceReceiver audioServiceReceiver;
    private EpisodeFileDownloaderReceiver downloaderReceiver;
    private EpisodeAudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts as STREAM and is replaced from preferences on each onStart. Context item 15 passes it
     * to startPlayback.
     */
    PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Set to true just before each bindService call, so onStop unbinds even if the connection has
     * not been made yet, and onStart does not bind a second time.
     */
    private boolean audioBinding;
    private boolean cacheBinding;
    /**
     * Created with the activity. EpisodeAudioCacheServiceReceiver posts its delayed status reset
     * to it.
     */
    final Handler handler = new Handler();

    /**
     * Looks up the view only when the field is empty. Callers test the result, then use the field
     * directly.
     */
    final SeekBar getSeekBar() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        return this.seekBar;
    }

    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);
    /**
     * Each connection object holds this activity and fills in the service field and connected flag
     * when binding completes.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);
    private ProgressTicker progressTicker = new ProgressTicker(new ProgressTickAction(this));

    /**
     * Falls back to the default when the cache service is unbound or reports NONE. For example, a
     * cache status of STREAMING with default PLAYING gives STREAMING, and NONE gives PLAYING.
     */
    final CacheStatus getStatusOrDefault(String uri, CacheStatus defaultStatus) {
        CacheStatus status = this.audioCacheService != null?this.audioCacheService.getStatus(uri):CacheStatus.NONE;
        return status == CacheStatus.NONE?defaultStatus:status;
    }

    /**
     * Shows the playlist item at trackIndex and aligns every control with it. Without a playlist
     * or an item at that index nothing changes, not even currentTrackIndex. Status and saved
     * position come from the cache service, and button, seek and status state come from the audio
     * service when it is bound.
     */
    private void loadTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                this.currentTrackIndex = trackIndex;
                String title = item.getTitle();
                String artist = "";
                String description = item.getDescription();
                String date = null;
                String timeAgo = null;
                // A missing or empty date leaves timeAgo null, and the date view is then hidden.
                if (item.getDate() != null && item.getDate().length() > 0) {
                    date = item.getDate();
                    Date parsedDate = DateParser.parse(date);
                    Date nowDate = new Date();
                    if (parsedDate != null) {
                        // Shows the age relative to now with minute resolution. If the date cannot
                        // be parsed, the raw date string is shown instead.
                        CharSequence elapsed = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        timeAgo = elapsed.toString();
                    } else {
                        timeAgo = date;
                    }
                }

                TextView titleText = (TextView)this.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)this.findViewById(R.id.track_text);
                if (this.currentTrackIndex != -1 && this.playlist != null) {
                    // The position shown is 1-based. For example, index 0 in a 12-item playlist
                    // reads as 1 of 12.
                    String trackMsg = this.getString(R.string.x_of_y, this.currentTrackIndex + 1, this.playlist.getCount());
                    if (trackText != null) {
                        trackText.setText(trackMsg);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView)this.findViewById(R.id.date_text);
                if (timeAgo != null && timeAgo.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(timeAgo);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text, while an empty one is set
                    // as-is.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(this.getString(R.string.no_description));
                    }
                }

                TextView authorText = (TextView)this.findViewById(R.id.artist_heading);
                View authorLineText = this.findViewById(R.id.artist_line);
                TextView authorValueText = (TextView)this.findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (authorText != null) {
                        authorText.setVisibility(View.VISIBLE);
                    }

                    if (authorLineText != null) {
                        authorLineText.setVisibility(View.VISIBLE);
                    }

                    if (authorValueText != null) {
                        authorValueText.setText(artist);
                        authorValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (authorText != null) {
                        authorText.setVisibility(View.GONE);
                    }

                    if (authorLineText != null) {
                        authorLineText.setVisibility(View.GONE);
                    }

                    if (authorValueText != null) {
                        authorValueText.setVisibility(View.GONE);
                    }
                }

                // The status and the saved resume position are read from the cache service before
                // the duration is applied.
                this.refreshStatus(item.getUri());
                this.refreshPosition(item.getUri());
                if (item.getDuration() > 0) {
                    this.setTotalTime(TimeFormat.formatSeconds(item.getDuration()));
                    if (this.getSeekBar() != null) {
                        // The item duration is in seconds and the seek bar works in milliseconds,
                        // so it is multiplied by 1000. For example, 1800 s gives a maximum of
                        // 1,800,000. A duration of 0 or less leaves the total time and maximum
                        // untouched.
                        this.seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                this.updateGotoCurrentTrackItem();
                this.updateDownloadMenu();
                // Mirrors applyPlayerState without the state broadcast. Playing syncs the seek
                // bar, Paused starts the ticker, Stopped resets to zero, and Preparing may show a
                // buffering message.
                if (this.audioService != null) {
                    this.updateButtons(this.audioService.isPlaying());
                    PlayerState playerState = this.audioService.getState();
                    if (playerState == PlayerState.Playing) {
                        this.updateSeekBar();
                        this.stopProgressTicker();
                        this.setStatusText(this.getStatusOrDefault(this.getCurrentUri(), CacheStatus.PLAYING));
                    } else if (playerState == PlayerState.Paused) {
                        this.startProgressTicker();
                        this.setStatusText(CacheStatus.PAUSED);
                    } else if (playerState == PlayerState.Stopped) {
                        this.resetSeekBar();
                        this.stopProgressTicker();
                        this.setStatusText(this.getStatusOrDefault(this.getCurrentUri(), CacheStatus.STOPPED));
                    } else if (playerState == PlayerState.Preparing) {
                        this.stopProgressTicker();
                        if (this.playlist != null) {
                            AudioItem bufferingItem = this.playlist.getItem(this.currentTrackIndex);
                            if (bufferingItem != null && bufferingItem.isRemote()) {
                                // Buffering is reported only for a remote item that the cache
                                // cannot serve, or when the cache service is unbound.
                                if (this.audioCacheService == null || !this.audioCacheService.isCached(bufferingItem.getUri())) {
                                    this.setStatusMessage(this.getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * startService keeps AudioService running independently of the binding. A bind is requested
     * only when none is connected, and an existing connection just refreshes the seek bar from the
     * service.
     */
    private void startAudioService(Intent refreshIntent) {
        this.startService(refreshIntent);
        if (!this.audioConnected) {
            this.audioBinding = true;
            this.bindService(refreshIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }

    }

    /**
     * An id that is already in the menu is not added again, so adding the same entry twice leaves
     * one.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, textResId);
        }

    }

    /**
     * Lazily finds the status view. STOPPED and READY blank the text, and every other status shows
     * its own label.
     */
    private void setStatusText(CacheStatus status) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(status.getLabel(this));
            }
        }

    }

    /**
     * Does nothing unless a valid track is selected. Local and asset items play directly. A remote
     * item that is not disabled needs the bound cache service. If the item is cached it plays from
     * the cache. If it is not cached, STREAM mode plays it as a stream, and any other mode queues
     * a download when the status allows one. Each play path sends a PLAY intent with the track
     * index, player type 2 and the seek bar position as SEEK_TO.
     */
    private void startPlayback(PlaybackMode mode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.currentTrackIndex)) {
            if (this.audioService != null) {
                // The service gets this playlist before the PLAY intent arrives, so TRACK_INDEX is
                // read against the same list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.reset();
                this.audioService.setActive(true);
            }

            AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
            Intent playIntent;
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    playIntent = new Intent("com.garsazo.apps.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.garsazo.apps.extra.TRACK_INDEX", this.currentTrackIndex);
                    playIntent.putExtra("com.garsazo.apps.extra.PLAYER_TYPE", 2);
                    // The seek bar progress in ms becomes the start offset and, once the cache
                    // service is connected, is also stored as the resume position for the item.
                    int seekPosition = this.getSeekPosition();
                    playIntent.putExtra("com.garsazo.apps.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(audioItem.getUri(), seekPosition);
                    }
                    this.setStatusText(CacheStatus.PLAYING);
                    this.startAudioService(playIntent);
                } else if (!audioItem.isDisabled() && audioItem.isRemote()) {
                    if (this.audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (this.audioCacheService.isCached(audioItem.getUri())) {
                        playIntent = new Intent("com.garsazo.apps.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.garsazo.apps.extra.TRACK_INDEX", this.currentTrackIndex);
                        playIntent.putExtra("com.garsazo.apps.extra.PLAYER_TYPE", 2);
                        int seekPosition = this.getSeekPosition();
                        playIntent.putExtra("com.garsazo.apps.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setPosition(audioItem.getUri(), seekPosition);
                        if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                            this.setStatusText(CacheStatus.STREAMING);
                        } else {
                            this.setStatusText(CacheStatus.PLAYING);
                        }

                        this.startAudioService(playIntent);
                    } else if (mode == PlaybackMode.STREAM) {
                        playIntent = new Intent("com.garsazo.apps.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.garsazo.apps.extra.TRACK_INDEX", this.currentTrackIndex);
                        playIntent.putExtra("com.garsazo.apps.extra.PLAYER_TYPE", 2);
                        int seekPosition = this.getSeekPosition();
                        playIntent.putExtra("com.garsazo.apps.extra.SEEK_TO", seekPosition);
                        // The resume position is stored before the stream starts. This branch runs
                        // only when the cache service is bound, since the null case was handled
                        // above.
                        this.audioCacheService.setPosition(audioItem.getUri(), seekPosition);
                        if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingLocally()) {
                            this.setStatusText(CacheStatus.PLAYING);
                        } else {
                            this.setStatusText(CacheStatus.STREAMING);
                        }

                        this.startAudioService(playIntent);
                    } else if (this.canStartDownload(audioItem.getUri())) {
                        String uri = audioItem.getUri();
                        if (uri == null || uri.length() <= 0) {
                            return;
                        }

                        if (NetworkUtil.isStorageAvailable()) {
                            this.audioCacheService.setPosition(audioItem.getUri(), this.getSeekPosition());
                            // These are the same arguments context item 11 uses, which pairs them
                            // with the AUTOPLAY true intent. A false return means the cache
                            // service refused the download and is reported with a toast.
                            if (!this.audioCacheService.download(uri, false, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons container gets the listener for the
     * opposite action, so tapping anywhere on it toggles playback.
     */
    private void updateButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * False while the cache service is unbound or the item is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. Any other status, such as CANCELLED or ERROR, allows a new download.
     */
    private boolean canStartDownload(String uri) {
        boolean bEnabled = false;
        if (this.audioCacheService != null) {
            CacheStatus status = this.audioCacheService.getStatus(uri);
            bEnabled = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
        }

        return bEnabled;
    }

    /**
     * True when the audio service is playing from this same playlist, whatever track it is on.
     */
    private boolean isServiceOnPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String uri) {
        boolean bResult = false;
        if (this.audioCacheService != null) {
            CacheStatus status = this.audioCacheService.getStatus(uri);
            bResult = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }

        return bResult;
    }

    /**
     * Narrows isServiceOnPlaylist to the case where the service's track index is the one this
     * screen shows.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex;
    }

    /**
     * A null or empty name never matches, even when the current URI is empty.
     */
    final boolean isCurrentFile(String fromFile) {
        return fromFile != null && fromFile.length() > 0 && fromFile.equals(this.getCurrentUri());
    }

    /**
     * Acts only when the service is on this playlist and track. PAUSED is written to the cache
     * before the PAUSE intent is sent, so the saved status already reflects the pause.
     */
    final void pausePlayback() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex;
            if (result) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.setStatus(this.getCurrentUri(), CacheStatus.PAUSED);
                }

                Intent pauseIntent = new Intent("com.garsazo.apps.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                this.startService(pauseIntent);
            }
        }

    }

    final void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(message);
        }

    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 without a seek bar. It is used as both
     * the start offset and the stored resume position.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    final void refreshStatus(String fromFile) {
        if (this.audioCacheService != null) {
            this.setStatusText(this.audioCacheService.getStatus(fromFile));
        }

    }

    /**
     * Returns "" when there is no playlist. Callers compare against it with equals, and a URI
     * check never matches an empty value.
     */
    final String getCurrentUri() {
        return this.playlist != null ? this.playlist.getItem(this.currentTrackIndex).getUri() : "";
    }

    /**
     * A saved position of 0 or less leaves the seek bar and time text unchanged.
     */
    final void refreshPosition(String fromFile) {
        if (this.audioCacheService != null) {
            int position = this.audioCacheService.getPosition(fromFile);
            if (position > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormat.formatMillis(position));
            }
        }

    }

    /**
     * The item is visible when the service is bound, a track is shown, the service uses this
     * playlist, and the playlist's current index differs from the shown track. For example,
     * playing index 2 while viewing 5 shows it. The menu is invalidated only when visibility
     * flips.
     */
    final void updateGotoCurrentTrackItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean oldValue = gotoCurrentTrackItem.isVisible();
            boolean newValue = this.audioService != null && this.currentTrackIndex != -1 && this.isServiceOnPlaylist() && (this.playlist == null || this.playlist.getCurrentIndex() != this.currentTrackIndex);
            if (oldValue != newValue) {
                gotoCurrentTrackItem.setVisible(newValue);
                invalidateOptionsMenu();
            }
        }

    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTime);
        }

    }

    /**
     * Shows download and cancel only for remote items that are not cached, and delete only for
     * remote items that are cached. The menu is invalidated once, and only if some visibility
     * changed.
     */
    final void updateDownloadMenu() {
        boolean isDownloadable = false;
        boolean menuChanged = false;
        boolean value;
        if (this.audioCacheService != null && this.playlist != null) {
            String uri = this.getCurrentUri();
            AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
            isDownloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.isCached(uri);
            if (this.downloadItem != null) {
                value = this.downloadItem.isVisible();
                boolean canStartDownload = isDownloadable && this.canStartDownload(uri);
                if (value != canStartDownload) {
                    this.downloadItem.setVisible(canStartDownload);
                    menuChanged = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                value = this.cancelDownloadItem.isVisible();
                // Cancel is offered only while the status is exactly DOWNLOADING.
                boolean canCancelDownload = isDownloadable && this.audioCacheService != null && this.audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
                if (value != canCancelDownload) {
                    this.cancelDownloadItem.setVisible(canCancelDownload);
                    menuChanged = true;
                }
            }

            if (this.deleteItem != null) {
                value = this.deleteItem.isVisible();
                // Shown for a remote item that is cached.
                boolean isCached = audioItem != null && audioItem.isRemote() && this.audioCacheService.isCached(this.getCurrentUri());
                if (value != isCached) {
                    this.deleteItem.setVisible(isCached);
                    menuChanged = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden, but only items
            // currently visible count as a change.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            this.invalidateOptionsMenu();
        }

    }

    final void setCurrentTime(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }

    }

    /**
     * Resets progress to 0 and the time text to "0:00", even when the seek bar view is missing.
     */
    final void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again. When the service is prepared and on this track,
     * duration, position and total time come from the service, and a one-second refresh is posted
     * while it plays. Otherwise the position saved in the cache service is shown. For example, a
     * saved 65000 ms shows 65000 formatted by formatMillis. A fresh SeekListener is installed on
     * each call, and the buttons show pause only when the service plays this track.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isCurrentTrackActive = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex;
            boolean isSeekEnabled = this.audioService.isPrepared();
            if (isSeekEnabled && isCurrentTrackActive) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position;
                if ((position = this.audioService.getPosition()) > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormat.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration;
                if ((duration = this.audioService.getDuration()) > 0) {
                    this.setTotalTime(TimeFormat.formatMillis(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                if (this.audioService.isPlaying()) {
                    // Only a playing service schedules seekBarUpdater. A paused or stopped service
                    // leaves the seek bar still.
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            } else {
                AudioItem currentAudioItem = this.playlist != null ? this.playlist.getItem(this.currentTrackIndex) : null;
                if (this.audioCacheService != null && currentAudioItem != null) {
                    int position = this.audioCacheService.getPosition(currentAudioItem.getUri());
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.formatMillis(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    // Without cache data the progress is zeroed, but the time text is left as it
                    // was.
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekListener(this));
            this.updateButtons(this.audioService.isPlaying() && isCurrentTrackActive);
        }
    }

    /**
     * Posted one second ahead by updateSeekBar while this track plays.
     */
    Runnable seekBarUpdater = new SeekBarUpdater(this);

    /**
     * The running flag keeps a second call from posting the ticker's runnable twice.
     */
    final void startProgressTicker() {
        if (this.progressTicker != null) {
            ProgressTicker ticker = this.progressTicker;
            if (!ticker.running) {
                ticker.handler.postDelayed(ticker.runnable, ticker.delay);
                ticker.running = true;
            }
        }

    }

    /**
     * Runs only once the current-time view has been found. It clears the pending tick and leaves
     * the time text visible.
     */
    final void stopProgressTicker() {
        if (this.progressTicker != null && this.currentTimeText != null) {
            ProgressTicker ticker = this.progressTicker;
            ticker.handler.removeCallbacks(ticker.runnable);
            ticker.running = false;
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // Reports the back press before finishing, so ActivityTracker sees it while the activity
        // is still alive.
        ActivityTracker.backPressed(this);
        this.finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The ids are the ones onCreateContextMenu adds. 11 and 12 download with and without
        // autoplay, 13 cancels, 14 streams, 15 plays in the preferred mode, 16 pauses, 17 stops,
        // 18 rewinds, and 19 deletes. Downloads and deletes fall back to service intents when the
        // cache service is unbound.
        switch(item.getItemId()) {
            case 11:
                if(this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUri(), false, true);
                } else {
                    Intent downloadIntent = new Intent("com.garsazo.apps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garsazo.apps.extra.FROM_URI", this.getCurrentUri());
                    downloadIntent.putExtra("com.garsazo.apps.extra.AUTOPLAY", true);
                    this.startService(downloadIntent);
                }
                break;
            case 12:
                if(this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.garsazo.apps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garsazo.apps.extra.FROM_URI", this.getCurrentUri());
                    downloadIntent.putExtra("com.garsazo.apps.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                break;
            case 13:
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUri());
                }
                break;
            case 14:
                this.startPlayback(PlaybackMode.STREAM);
                break;
            case 15:
                this.startPlayback(this.playbackMode);
                break;
            case 16:
                // pausePlayback checks the same playlist-and-track condition again.
                if(this.isCurrentTrackActive()) {
                    this.pausePlayback();
                }
                break;
            case 17:
                if(this.isServiceOnPlaylist()) {
                    Intent intent = new Intent("com.garsazo.apps.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                break;
            case 18:
                // Rewind seeks the service to 0 and clears the resume position of the playlist's
                // current item. The on-screen seek bar is zeroed only if this screen shows the
                // active track.
                if(this.isServiceOnPlaylist()) {
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.audioCacheService.setPosition(currentItem.getUri(), 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(this.getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.garsazo.apps.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garsazo.apps.extra.FROM_URI", this.getCurrentUri());
                    this.startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String colorString;
        // super.onCreate runs before setContentView, and the layout must be set before any
        // findViewById below.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_episode_podcast13876);
        TextView statusText = (TextView)this.findViewById(R.id.status_text);
        if(statusText != null) {
            try {
                colorString = "#bebebe";
                if(colorString.charAt(0) == '#') {
                    switch(colorString.length()) {
                        case 4:
                        case 5:
                            // expand the short #rgb / #argb form by doubling each digit
                            String expanded = "#";

                            for(int i = 1; i < colorString.length(); ++i) {
                                char c = colorString.charAt(i);
                                expanded = expanded + c + c;
                            }

                            // For example, #abc becomes #aabbcc. Other lengths, such as the seven
                            // characters of #bebebe, pass to parseColor unchanged.
                            colorString = expanded;
                    }
                }

                statusText.setTextColor(Color.parseColor(colorString));
            } catch (IllegalArgumentException e) {
                // keep the default text color
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // The play and pause buttons and their container all open the same context menu built
            // in onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // The index is looked up only once per instance.
        if(this.titleIndex == -1) {
            this.titleIndex = AppUtils.findPodcastIndex(this, "com.garsazo.apps.Podcast13876");
        }

        ActionBar ab = this.getSupportActionBar();
        if(ab != null) {
            boolean homeAsUp = true;
            int theme = themeHelper.getThemeId(this, "classic");
            AppUtils.setupActionBar(ab, homeAsUp, theme);
            if(this.titleIndex >= 0) {
                AppUtils.setActionBarTitle(ab, AppUtils.getPodcastTitle(this, this.titleIndex));
            } else {
                AppUtils.setActionBarTitle(ab, this.getString(R.string.app_name));
            }
        }

        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast13876_background_image);
        }

        View background = this.findViewById(R.id.background_frosting);
        if(background != null) {
            // An ARGB color whose alpha of 0x7F lets the background image show through.
            background.setBackgroundColor(0x7F333333);
        }

        // Only the track index is restored here. onStart loads it once the playlist has been
        // fetched.
        if(savedInstanceState != null) {
            this.currentTrackIndex = savedInstanceState.getInt("Track");
            if(this.playlist != null && this.currentTrackIndex != -1) {
                this.loadTrack(this.currentTrackIndex);
            }
        }

        // In this branch the playlist is fetched from Podcast13876_PlaylistManager before the
        // TRACK_INDEX extra is loaded. A missing extra gives -1.
        if(this.playlist != null && this.currentTrackIndex == -1) {
            Intent intent = this.getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast13876_PlaylistManager.getPlaylist();
                this.loadTrack(index);
            }
        }

        ActivityTracker.activityCreated(this);
        // The hardware volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Entries are added only while the cache service is bound and a playlist exists. Items
            // that are local, cached or missing get play, pause and stop. Remote uncached items
            // get download, cancel, stream, pause and stop.
            if(this.audioCacheService != null && this.playlist != null) {
                AudioItem currentAudioItem = this.playlist.getItem(this.currentTrackIndex);
                if(currentAudioItem == null || !currentAudioItem.isRemote() || this.audioCacheService.isCached(this.getCurrentUri())) {
                    if(this.audioService != null) {
                        // Play is offered unless this exact track is playing, and pause is offered
                        // only when it is, so the two never appear together.
                        if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if(downloadEnabled && this.canStartDownload(this.getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if(this.isQueuedOrDownloading(this.getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String currentUri = this.getCurrentUri();
                    boolean canStream = false;
                    if(this.audioCacheService != null) {
                        CacheStatus status = this.audioCacheService.getStatus(currentUri);
                        // Streaming is offered only when the item is not already streaming,
                        // downloading, downloaded, playing or paused.
                        canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                    }

                    if(canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind appears once the seek bar has moved past 0. Delete appears for any cached
                // item, local or remote.
                if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if(this.audioCacheService.isCached(this.getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // Dialog id 0 is built by DialogFactory, and other ids go to the default
            // implementation.
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These menu items are kept so that updateDownloadMenu and updateGotoCurrentTrackItem can
        // change their visibility without rebuilding the menu.
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if(this.showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if(actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    String textToShare = "";
                    String actionBarTitle = this.getTitle().toString();
                    // Builds the text as title, an optional bracket of artist, album and date,
                    // then the item URI. For example, title Ep, artist A and album B give "Ep (A,
                    // B) " followed by the URI. With no playlist, the activity title is shared
                    // instead.
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.currentTrackIndex);
                        if(item != null) {
                            textToShare = item.getTitle();
                            boolean artist = false;
                            boolean album = false;
                            boolean releaseDate = false;
                            String author = item.getArtist();
                            if(author != null && author.length() > 0) {
                                artist = true;
                            }

                            String albumTitle = item.getAlbum();
                            if(albumTitle != null && albumTitle.length() > 0) {
                                album = true;
                            }

                            String releaseDateStr = item.getDate();
                            if(releaseDateStr != null && releaseDateStr.length() > 0) {
                                releaseDate = true;
                            }

                            // Builds "title (artist, album, date) uri", leaving out any missing
                            // parts. The date is shown abbreviated.
                            if(artist || album || releaseDate) {
                                textToShare = textToShare + " (";
                                if(artist) {
                                    textToShare = textToShare + author;
                                    if(album) {
                                        textToShare = textToShare + ", " + albumTitle;
                                    }

                                    if(releaseDate) {
                                        Date date = DateParser.parse(releaseDateStr);
                                        // A date string that DateParser cannot parse is left out.
                                        // The other parts and the closing bracket remain.
                                        if(date != null) {
                                            textToShare = textToShare + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if(album) {
                                    textToShare = textToShare + albumTitle;
                                    if(releaseDate) {
                                        Date date = DateParser.parse(releaseDateStr);
                                        if(date != null) {
                                            textToShare = textToShare + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if(releaseDate) {
                                    Date date = DateParser.parse(releaseDateStr);
                                    if(date != null) {
                                        textToShare = textToShare + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                textToShare = textToShare + ")";
                            }

                            textToShare = textToShare + " ";
                            textToShare = textToShare + item.getUri();
                        }
                    } else {
                        textToShare = actionBarTitle;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The assembled text is wrapped in the listening_to format before being handed
                    // to the share provider.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, textToShare));
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        AppUtils.addCommonMenuItems(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.activityDestroyed(this);
        super.onDestroy();
        if(this.backgroundImage != null) {
            // Clears both drawables and drops the view reference, so the loaded background image
            // is no longer held once the activity is destroyed.
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);
            // An existing playlist replaces the current one, and a null result keeps the old
            // playlist. The track is reloaded only when the new intent carries a TRACK_INDEX.
            Playlist existingPlayList = Podcast13876_PlaylistManager.getPlaylist();
            if(existingPlayList != null) {
                this.playlist = existingPlayList;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index != -1) {
                this.loadTrack(index);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.stop:
                if(this.isServiceOnPlaylist()) {
                    Intent intent = new Intent("com.garsazo.apps.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // Same path as context item 12: a download without autoplay, sent directly or through
            // a DOWNLOAD intent when the cache service is unbound.
            case R.id.download:
                if(this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("com.garsazo.apps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garsazo.apps.extra.FROM_URI", this.getCurrentUri());
                    downloadIntent.putExtra("com.garsazo.apps.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUri());
                }
                return true;
            // Jumps the screen to the playlist's current index. -1 means nothing is current and is
            // reported with a toast.
            case R.id.goto_current_track:
                if(this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        this.loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Same steps as context item 18: seek to 0, clear the saved position, and zero the
            // seek bar only for the active track.
            case R.id.rewind:
                if(this.isServiceOnPlaylist()) {
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null && this.playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        if(audioItem != null) {
                            this.audioCacheService.setPosition(audioItem.getUri(), 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(this.getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.garsazo.apps.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garsazo.apps.extra.FROM_URI", this.getCurrentUri());
                    this.startService(deleteIntent);
                }

                return true;
            default:
                // Menu items common to the app are handled by AppUtils, and anything it rejects
                // goes to the superclass.
                return AppUtils.handleCommonMenuItem(this, item)?true:super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        ActivityTracker.activityPaused(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed each time the menu is prepared, separately from
        // updateDownloadMenu. Here cancel covers QUEUED as well as DOWNLOADING, and
        // downloadEnabled gates all three cache items.
        if(this.gotoCurrentTrackItem != null) {
            if(this.playlist != null && this.audioService != null) {
                boolean isActivePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                // Shown only when the service plays this playlist and its current index is set and
                // differs from the shown track.
                this.gotoCurrentTrackItem.setVisible(isActivePlaylist && currentTrack != -1 && currentTrack != this.currentTrackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        if(downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            boolean downloadable = false;
            String uri = this.getCurrentUri();
            AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
            downloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.isCached(uri);
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.canStartDownload(uri));
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(uri));
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(audioItem != null && audioItem.isRemote() && this.audioCacheService.isCached(this.getCurrentUri()));
            }
        } else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.activityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // Stored after the superclass state, and read back in onCreate under the same key.
        saveState.putInt("Track", this.currentTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.activityStarted(this);
        // The playlist is fetched only if missing, so one set by onNewIntent is kept.
        if(this.playlist == null) {
            this.playlist = Podcast13876_PlaylistManager.getPlaylist();
        }

        int index;
        if(this.playlist != null) {
            // A track already chosen, including one restored in onCreate, takes priority over the
            // intent's TRACK_INDEX.
            if(this.currentTrackIndex != -1) {
                this.loadTrack(this.currentTrackIndex);
            } else {
                Intent intent = this.getIntent();
                if(intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1) {
                        this.loadTrack(index);
                    }
                }
            }
        }

        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Services are usually still unbound at this point, so loadTrack skips its
        // service-dependent steps. The connection callbacks fill them in later.
        if(!this.audioConnected && !this.audioBinding) {
            this.audioBinding = true;
            Intent startIntent = new Intent("com.garsazo.apps.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.garsazo.apps.extra.PLAYER_TYPE", 2);
            // Binding with a START intent of player type 2 creates the service if needed. Unlike
            // startAudioService, it does not call startService.
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheConnected && !this.cacheBinding) {
            this.cacheBinding = true;
            Intent cacheIntent = new Intent("com.garsazo.apps.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.bindService(cacheIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is empty. onStop unregisters
        // it and clears the field, so every start registers exactly once.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.garsazo.apps.broadcast.STATE_CHANGED");
            filter.addAction("com.garsazo.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garsazo.apps.broadcast.POSITION_CHANGED");
            filter.addAction("com.garsazo.apps.broadcast.TRACK_CHANGED");
            filter.addAction("com.garsazo.apps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new EpisodeAudioServiceReceiver(this);
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.downloaderReceiver == null) {
            // The filter includes FileDownloader DOWNLOADED, but EpisodeFileDownloaderReceiver
            // only acts on PROGRESS, CANCELLED and ERROR.
            filter = new IntentFilter("com.garsazo.apps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garsazo.apps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garsazo.apps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garsazo.apps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new EpisodeFileDownloaderReceiver(this);
            if(this.downloaderReceiver != null) {
                this.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if(this.cacheReceiver == null) {
            filter = new IntentFilter("com.garsazo.apps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garsazo.apps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garsazo.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garsazo.apps.AudioCache.broadcast.DELETED");
            filter.addAction("com.garsazo.apps.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garsazo.apps.AudioCache.broadcast.ERROR");
            filter.addAction("com.garsazo.apps.AudioCache.broadcast.LOADED");
            filter.addAction("com.garsazo.apps.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new EpisodeAudioCacheServiceReceiver(this);
            if(this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Syncs the seek bar last. With no audio service yet it returns without changes.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(this.audioCacheService != null) {
            // The file name here must match the one EpisodeAudioCacheServiceReceiver checks for
            // LOADED. The intent path covers an unbound cache service.
            this.audioCacheService.saveCache("Podcast13876_cache.dat");
        } else {
            Intent intent = new Intent("com.garsazo.apps.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.garsazo.apps.extra.FILENAME", "Podcast13876_cache.dat");
            this.startService(intent);
        }

        // Unbinds whenever a bind was requested, even if it never connected, then clears the flags
        // and the service reference.
        if(this.audioConnected || this.audioBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioConnected = false;
            this.audioBinding = false;
            this.audioService = null;
        }

        if(this.cacheConnected || this.cacheBinding) {
            this.unbindService(this.audioCacheServiceConnection);
            this.cacheConnected = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Clearing the cached views makes the lazy lookups find them again after the next start.
        this.statusText = null;
        this.seekBar = null;
        ActivityTracker.activityStopped(this);
    }

    /**
     * The static helpers give the receivers in this package access to private methods of the
     * activity.
     */
    static void changeTrack(Podcast13876_Episode episode, int trackIndex) {
        episode.loadTrack(trackIndex);
    }

    /**
     * The bar is hidden once progress reaches max. For example, 50 of 100 shows it and 100 of 100
     * hides it.
     */
    static void updateDownloadProgress(Podcast13876_Episode episode, int progress, int max) {
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(max);
            episode.downloadProgress.setProgress(progress);
            episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    static void startAudio(Podcast13876_Episode episode, Intent intent) {
        episode.startAudioService(intent);
    }

    /**
     * Buttons show pause only for Playing. Each state then updates the seek bar, ticker and status
     * in the same way as loadTrack.
     */
    static void applyPlayerState(Podcast13876_Episode episode, PlayerState playerState) {
        episode.updateButtons(playerState == PlayerState.Playing);
        if (playerState == PlayerState.Playing) {
            episode.updateSeekBar();
            episode.stopProgressTicker();
            episode.setStatusText(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
        } else if (playerState == PlayerState.Paused) {
            episode.startProgressTicker();
            episode.setStatusText(CacheStatus.PAUSED);
        } else if (playerState == PlayerState.Stopped) {
            episode.resetSeekBar();
            episode.stopProgressTicker();
            episode.setStatusText(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
        } else if (playerState == PlayerState.Preparing) {
            episode.stopProgressTicker();
            if (episode.playlist != null) {
                AudioItem bufferingItem = episode.playlist.getItem(episode.currentTrackIndex);
                if (bufferingItem != null && bufferingItem.isRemote() && (episode.audioCacheService == null || !episode.audioCacheService.isCached(bufferingItem.getUri()))) {
                    episode.setStatusMessage(episode.getString(R.string.buffering));
                }
            }
        }
    }

    static void showStatus(Podcast13876_Episode episode, CacheStatus status) {
        episode.setStatusText(status);
    }

    static void play(Podcast13876_Episode episode, PlaybackMode mode) {
        episode.startPlayback(mode);
    }

    /**
     * Needs a URI, the cache service and a playlist. With the audio service bound, the player's
     * position is stored with the status, for example 120000 ms with PLAYING. Otherwise, and also
     * when the position is -1, only the status is stored.
     */
    static void updateCacheStatus(Podcast13876_Episode episode, String uri, CacheStatus status) {
        if (uri != null && episode.audioCacheService != null && episode.playlist != null) {
            int timeOffset;
            if (episode.audioService != null) {
                timeOffset = episode.audioService.getPosition();
            } else {
                timeOffset = -1;
            }
            if (timeOffset != -1) {
                episode.audioCacheService.setItemStatus(uri, timeOffset, status);
            } else {
                episode.audioCacheService.setStatus(uri, status);
            }
        }
    }

    static void hideDownloadProgress(Podcast13876_Episode episode) {
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
            episode.downloadProgress.setVisibility(View.GONE);
        }
    }

    static void showPlayButton(Podcast13876_Episode episode) {
        episode.updateButtons(false);
    }
}
