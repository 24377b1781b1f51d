/*
 * Turns audio-player broadcasts into episode-screen updates: play/pause buttons, seek bar and time
 * text, status label, and the track shown. A state change is applied only when it comes from
 * player type 2, the playlist's current index equals the track the screen shows, and the broadcast
 * item is the playlist's current item. Any other state change resets the screen to a stopped look.
 * Position updates for the shown file move the seek bar and are stored in the cache service, where
 * refreshPosition and updateSeekBar later read them back.
 */
package com.garsazo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EpisodeAudioServiceReceiver extends BroadcastReceiver {
    final Podcast13876_Episode episode;

    public EpisodeAudioServiceReceiver(Podcast13876_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.garsazo.apps.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.garsazo.apps.extra.STATE");
            // The default of 0 means a broadcast without a player type never passes the type-2
            // test.
            int playerType = intent.getIntExtra("com.garsazo.apps.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.garsazo.apps.extra.CURRENT_ITEM");
            if(playerType == 2 && this.episode.playlist != null && currentItem != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrackIndex && currentItem.isSameItem(this.episode.playlist.getCurrentItem())) {
                // The state name is parsed into a PlayerState. Only a Playing state also refreshes
                // the go-to-current-track menu item.
                Podcast13876_Episode.applyPlayerState(this.episode, PlayerState.valueOf(stateName));
                if(PlayerState.valueOf(stateName) == PlayerState.Playing) {
                    this.episode.updateGotoCurrentTrackItem();
                }
            } else {
                // Covers another player type, another track, a missing playlist or a different
                // item. The seek bar and time go to 0 and "0:00", the play button is shown, and
                // the ticker stops.
                this.episode.resetSeekBar();
                Podcast13876_Episode.showPlayButton(this.episode);
                this.episode.stopProgressTicker();
            }
        } else if("com.garsazo.apps.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.garsazo.apps.extra.FILE");
            // isCurrentFile rejects a null or empty FILE extra, so such broadcasts are ignored.
            if(this.episode.isCurrentFile(file)) {
                int position = intent.getIntExtra("com.garsazo.apps.extra.SEEK_POSITION", 0);
                if(this.episode.getSeekBar() != null) {
                    // The position is in milliseconds, the same unit as the seek bar maximum set
                    // by loadTrack and updateSeekBar.
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(TimeFormat.formatMillis(position));
                }

                if(this.episode.audioCacheService != null) {
                    // Saving the position lets the screen restore it after the player stops or the
                    // activity is recreated.
                    this.episode.audioCacheService.setPosition(file, position);
                }
            }
        } else if(!"com.garsazo.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if("com.garsazo.apps.broadcast.TRACK_CHANGED".equals(action)) {
                // A track index equal to the one already shown causes no reload. For example, with
                // track 3 shown, a broadcast of 4 reloads the screen for track 4.
                int trackIndex = intent.getIntExtra("com.garsazo.apps.extra.TRACK_INDEX", -1);
                if(trackIndex != this.episode.currentTrackIndex) {
                    Podcast13876_Episode.changeTrack(this.episode, trackIndex);
                }
            } else if("com.garsazo.apps.broadcast.ERROR".equals(action)) {
                // The ERROR status is shown only while the audio service is bound.
                if(this.episode.audioService != null) {
                    Podcast13876_Episode.showStatus(this.episode, CacheStatus.ERROR);
                }
            }
        }

    }
}
