package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio433947Test {
    /** The progress dialog opened with no pending track is removed (the first commit left it up behind dialog 2). */
    @Test
    public void trackInfoWithoutPendingTrackRemovesProgressAndSaysUnable() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.bribera.laguindia.populer.audio.action.START");
        shadowOf(app).declareActionUnbindable("com.bribera.laguindia.populer.AudioCache.action.START");
        Audio433947 activity = Robolectric.buildActivity(Audio433947.class).setup().get();

        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
