/*
 * Passes a metadata fetch result back to Audio433943: loaded track info goes to showTrackInfo for
 * the stored item, and failures may record the URL in lastBadHtml.
 */
package com.bribera.laguindia.populer;

final class Audio433943DownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio433943 owner;
    final AudioItem item;
    Audio433943DownloadListener(Audio433943 audio, AudioItem audioItem) { owner = audio; item = audioItem; }
    
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int err) {
		
		// only error codes -3 and -1 keep the reported value
		if (err != -3 && err != -1) {
			return;
		}
		owner.lastBadHtml = url;
	}
}
