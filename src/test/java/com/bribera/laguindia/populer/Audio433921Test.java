/*
 * Opens Audio433921 with real service binding and runs its playlist manager's queued requests
 * before each test. It then selects the share menu entry for the first row. The test checks that
 * the text handed to the started activity lists the artist and the year, with no album.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Audio433921's own rule: its share text names artist, album and year in that order. */
@RunWith(RobolectricTestRunner.class)
public class Audio433921Test {
    private Audio433921 screen;

    @Before
    public void start() {
        // The property makes Robolectric bind real services. stop() clears it so later tests are
        // unaffected.
        System.setProperty("robolectric.bindRealServices", "true");
        screen = Robolectric.buildActivity(Audio433921.class).setup().get();
        Intent intent;
        // Only the playlist manager's requests are handled. Idling after each one lets its
        // broadcasts reach the screen, which may start more services.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (Audio433921_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildIntentService(Audio433921_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stop() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void sharedRowNamesArtistBeforeYearAndLeavesOutAMissingAlbum() {
        AudioItem item = Audio433921_PlaylistManager.getCurrentPlaylist().getItem(0);
        item.artist = "An Artist";
        item.year = "1999";
        // Group id 4 with item id 0 is the selection this test expects the screen to answer with a
        // share intent for row 0.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        // The album is unset, so the parentheses hold only artist then year: "(An Artist, 1999)".
        assertEquals(screen.getString(R.string.listening_to, item.title + " (An Artist, 1999)"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
