package com.bribera.laguindia.populer;

/**
 * Receives metadata-fetch callbacks for one item and passes a result on together with that item.
 */
final class Audio433921$16 implements MetadataFetchTask.DownloadListener {
    final Audio433921 this$0;
    final AudioItem val$item;
    
    Audio433921$16(final Audio433921 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 store s in lastBadHtml; any other code is dropped.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }
}
