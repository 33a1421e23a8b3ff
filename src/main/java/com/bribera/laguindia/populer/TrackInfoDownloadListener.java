/*
 * Forwards fetched track info to the activity's showTrackInfo along with the item it was created
 * for; on failure it records the url in lastHtml for some error codes.
 */
package com.bribera.laguindia.populer;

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
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url; other codes leave lastHtml untouched.
        if (code == -3 || code == -1)
            activity.lastHtml = url;
    }

    final Audio433897 activity;
    final AudioItem item;
}
