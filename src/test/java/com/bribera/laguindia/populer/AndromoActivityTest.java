package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /** A screen as the nine are written: the hooks return what theirs return. */
    public static class Screen extends AndromoActivity {
        private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        boolean toolbarSeenInOnCreate;
        int swatchColor = -1;
        int delayedAdLoads;

        @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio433897_activity_title); }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) { swatchColor = backgroundColor; }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio433897_activity_title);
            toolbarSeenInOnCreate = getSupportActionBar() != null;
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            delayedAdLoads++;
        }
    }

    @Test
    public void screenGetsItsLayoutAndTitledToolbarBeforeItsOwnCode() {
        Screen screen = Robolectric.setupActivity(Screen.class);

        assertTrue(screen.toolbarSeenInOnCreate);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio433897_activity_title), toolbar.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.recycler));
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // the controls get the toolbar's colour once the screen is created
        assertTrue(screen.swatchColor != -1);

        // the empty parent chain is unreachable: no Up arrow, and home is not taken as Up
        assertFalse(screen.isParentReachable());
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        assertEquals(0, screen.delayedAdLoads);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, screen.delayedAdLoads);
    }
}
