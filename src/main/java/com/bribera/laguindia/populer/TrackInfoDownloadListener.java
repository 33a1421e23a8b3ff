package com.bribera.laguindia.populer;

/**
 * Hands the fetched info to the activity, together with the item this listener was built for.
 */
final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    TrackInfoDownloadListener(Audio433897 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        // Only statuses -3 and -1 store the html; other statuses leave lastHtml untouched.
        if (status == -3 || status == -1)
            activity.lastHtml = html;
    }

    final Audio433897 activity;
    final AudioItem item;
}
