/*
 * Forwards one audio item's metadata fetch results to the outer Audio433944: loaded track info
 * goes to showTrackInfo, and two error codes record the failing URL in lastBadHtml.
 */
package com.bribera.laguindia.populer;

final class Audio433944DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio433944 outer;
	final AudioItem item;
		  
	Audio433944DownloadListener(Audio433944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL.
		if (code != -3 && code != -1) {
			return;
		}
		outer.lastBadHtml = url;
	}
}
