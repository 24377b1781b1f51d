/*
 * Shows FileDownloader progress, cancellation and errors on the episode screen. It acts only on
 * broadcasts whose FROM_URI equals the current track's URI. Progress with a known total fills the
 * progress bar and shows "x of y" text, while an unknown total shows only the downloaded byte
 * count. Cancel and error both hide the progress bar, and every handled broadcast refreshes the
 * download menu.
 */
package com.garsazo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EpisodeFileDownloaderReceiver extends BroadcastReceiver {
    final Podcast13876_Episode episode;

    public EpisodeFileDownloaderReceiver(Podcast13876_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.garsazo.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
            // A null or empty FROM_URI never matches the current URI, so such broadcasts change
            // nothing.
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                long progressBytes = intent.getLongExtra("com.garsazo.apps.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.garsazo.apps.extra.TOTAL_BYTES", 0L);
                // A total of 0, which is also the value when the extra is missing, means the size
                // is unknown. In that case only the count text is shown and the bar is left as it
                // was.
                if(totalBytes > 0L) {
                    this.episode.setStatusMessage(TimeFormat.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts are converted to the int units updateDownloadProgress
                    // takes. That helper hides the bar once progress reaches the maximum.
                    Podcast13876_Episode.updateDownloadProgress(this.episode, TimeFormat.toProgressUnits(progressBytes), TimeFormat.toProgressUnits(totalBytes));
                } else {
                    this.episode.setStatusMessage(TimeFormat.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }

                // Runs on every progress broadcast. updateDownloadMenu invalidates the menu only
                // when an item's visibility actually changes.
                this.episode.updateDownloadMenu();
            }
        } else if("com.garsazo.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                Podcast13876_Episode.showStatus(this.episode, CacheStatus.CANCELLED);
                Podcast13876_Episode.hideDownloadProgress(this.episode);
                this.episode.updateDownloadMenu();
            }
        } else if("com.garsazo.apps.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.garsazo.apps.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("com.garsazo.apps.extra.ERROR_MESSAGE");
                // A non-empty message is shown through the error_message format, otherwise the
                // generic ERROR label is shown. The progress bar is hidden in both cases.
                if(errorMessage != null && errorMessage.length() > 0) {
                    this.episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    Podcast13876_Episode.showStatus(this.episode, CacheStatus.ERROR);
                }

                Podcast13876_Episode.hideDownloadProgress(this.episode);
                this.episode.updateDownloadMenu();
            }
        }

    }
}
