/*
 * Receives cache-service broadcasts for one episode screen and turns them into status text,
 * download-menu refreshes, toasts and, for a finished download with autoplay, a play request.
 * LOADED is matched against the cache file name that the activity saves in onStop. Every other
 * handled action is matched against the URI of the track the screen currently shows, so broadcasts
 * about other items change nothing. DOWNLOADED and ALREADY_IN_CACHE share one branch, reached
 * through the final else. The receiver keeps a reference to the activity and works through its
 * package-visible members and static helpers.
 */
package com.garsazo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class EpisodeAudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views and services are updated. It is set once in the constructor, and
     * the activity registers this receiver in onStart and unregisters it in onStop.
     */
    final Podcast13876_Episode episode;

    public EpisodeAudioCacheServiceReceiver(Podcast13876_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED carries a file name rather than a URI. Only the name the activity passes to
        // saveCache in onStop triggers a menu refresh, so the download, cancel and delete items
        // follow the cache contents.
        if("com.garsazo.apps.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.garsazo.apps.extra.FILENAME");
            if(fileName != null && fileName.equals("Podcast13876_cache.dat")) {
                this.episode.updateDownloadMenu();
            }
        } else if("com.garsazo.apps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
            // A null or empty URI never matches, so a DOWNLOADING broadcast without FROM_URI is
            // ignored.
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
                this.episode.updateDownloadMenu();
            }
        } else if(!"com.garsazo.apps.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.garsazo.apps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if("com.garsazo.apps.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
                if(deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(this.episode.getCurrentUri())) {
                    this.episode.setStatusMessage(context.getString(R.string.status_deleted));
                    if(this.episode.handler != null) {
                        // A ResetStatusRunnable built with this receiver is posted to run 4500 ms
                        // later on the activity's handler, after the deleted message has been
                        // shown.
                        this.episode.handler.postDelayed(new ResetStatusRunnable(this), 4500L);
                    }

                    // The toast uses the activity as its context rather than the context passed to
                    // onReceive.
                    Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("com.garsazo.apps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
                if(cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(this.episode.getCurrentUri())) {
                    Podcast13876_Episode.showStatus(this.episode, CacheStatus.CANCELLED);
                    this.episode.updateDownloadMenu();
                }
            } else if("com.garsazo.apps.AudioCache.broadcast.ERROR".equals(action)) {
                // ERROR, like STATUS_CHANGE, reads the item URI from the FILE extra, while the
                // other actions read it from FROM_URI.
                String errorUri = intent.getStringExtra("com.garsazo.apps.extra.FILE");
                if(errorUri != null && errorUri.length() > 0 && errorUri.equals(this.episode.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.garsazo.apps.extra.ERROR_MESSAGE");
                    // A non-empty message is inserted into the error_message format. A missing or
                    // empty message falls back to the generic ERROR label.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        this.episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast13876_Episode.showStatus(this.episode, CacheStatus.ERROR);
                    }

                    this.episode.updateDownloadMenu();
                }
            } else if("com.garsazo.apps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.garsazo.apps.extra.FILE");
                if(file != null && file.length() > 0 && file.equals(this.episode.getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.garsazo.apps.extra.STATUS");
                    if(statusName != null) {
                        // The STATUS extra holds a CacheStatus constant name, and valueOf maps it
                        // back to the enum before it is shown.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        Podcast13876_Episode.showStatus(this.episode, status);
                        this.episode.updateDownloadMenu();
                    }
                }
            }
        } else {
            // Reached only for DOWNLOADED and ALREADY_IN_CACHE. Both are handled the same way.
            String downloadedUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
            if(downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(this.episode.getCurrentUri())) {
                // The progress bar is hidden and the menu is refreshed whether or not autoplay
                // follows. As a result the delete item can appear as soon as the item is cached.
                Podcast13876_Episode.hideDownloadProgress(this.episode);
                this.episode.updateDownloadMenu();
                boolean autoplay = intent.getBooleanExtra("com.garsazo.apps.extra.AUTOPLAY", false);
                if(autoplay) {
                    // The intent matches the one startPlayback builds: the current track index
                    // plus player type 2, which EpisodeAudioServiceReceiver filters on. The status
                    // is recorded as PLAYING on screen and in the cache service before the service
                    // is started.
                    Intent playIntent = new Intent("com.garsazo.apps.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
                    Podcast13876_Episode.showStatus(this.episode, CacheStatus.PLAYING);
                    Podcast13876_Episode.updateCacheStatus(this.episode, downloadedUri, CacheStatus.PLAYING);
                    playIntent.putExtra("com.garsazo.apps.extra.TRACK_INDEX", this.episode.currentTrackIndex);
                    playIntent.putExtra("com.garsazo.apps.extra.PLAYER_TYPE", 2);
                    Podcast13876_Episode.startAudio(this.episode, playIntent);
                } else {
                    // Without autoplay, DOWNLOADED is recorded. When the audio service is bound,
                    // updateCacheStatus also stores the player's current position with the status.
                    Podcast13876_Episode.showStatus(this.episode, CacheStatus.DOWNLOADED);
                    Podcast13876_Episode.updateCacheStatus(this.episode, downloadedUri, CacheStatus.DOWNLOADED);
                }
            }
        }

    }
}
