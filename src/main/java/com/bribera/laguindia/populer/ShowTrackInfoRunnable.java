/*
 * Runs on the activity to close dialog 3, clear the pending track request and show dialog 2 with
 * only the item's title and description, leaving the artist, album, year and shoutcast fields
 * empty.
 */
package com.bribera.laguindia.populer;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Audio433897 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio433897 activity;
    final AudioItem item;
}
