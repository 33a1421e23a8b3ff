/*
 * Passes the result of a metadata fetch for one audio item to its Audio433921 owner, which shows
 * loaded track info or keeps certain error texts in lastBadHtml.
 */
package com.bribera.laguindia.populer;

final class Audio433921DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio433921 owner;
    final AudioItem item;
    
    Audio433921DownloadListener(final Audio433921 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 store the text on the owner; any other code is ignored.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }
}
