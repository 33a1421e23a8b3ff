/*
 * Passes loaded track info for the given item to the activity's showTrackInfo; on errors, only
 * failure codes -3 and -1 store the source string in mLastBadHtml, and every other code is
 * ignored.
 */
package com.bribera.laguindia.populer;

final class Audio433950DownloadListener
		implements MetadataFetchTask.DownloadListener {
	final Audio433950 activity;
	final AudioItem	item;
	
	Audio433950DownloadListener(Audio433950 a, AudioItem i) {
		activity = a;
		item = i;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String sourceString, int failureCode) {
		if (failureCode != -3 && failureCode != -1) {
			return;
		}
		activity.mLastBadHtml = sourceString;
	}
}
