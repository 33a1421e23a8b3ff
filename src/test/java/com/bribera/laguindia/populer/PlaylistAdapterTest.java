package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private final List<Integer> clicks = new ArrayList<Integer>();

    @Override
    public void onItemClick(int position) {
        clicks.add(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menu.add(6, position, 0, "Track info");
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private static String groups(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            groups.append(menu.getItem(i).getGroupId()).append(' ');
        return groups.toString().trim();
    }

    @Test
    public void rowsShowCurrentAndCacheStateAndOfferTheMatchingMenuGroups() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist(new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem("http://localhost:8765/a.mp3", "Song A", "", AudioItem.TrackType.REMOTE),
                new AudioItem("http://localhost:8765/b.mp3", "Song B", "From B", AudioItem.TrackType.REMOTE),
                new AudioItem("http://localhost:8765/live", "Radio", "", AudioItem.TrackType.LIVE),
                new AudioItem("http://localhost:8765/c.mp3", "Song C", "", AudioItem.TrackType.REMOTE))));
        playlist.setCurrentIndex(0);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setDownloaded("http://localhost:8765/a.mp3", true);
        cacheMap.setState("http://localhost:8765/b.mp3", CacheItem.CacheState.DOWNLOADING);
        AudioCacheService.registerCache("audio_cache.dat", cacheMap);

        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio433897));
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        View[] rows = new View[4];
        for (int i = 0; i < 4; i++)
            rows[i] = recycler.findViewHolderForAdapterPosition(i).itemView;

        assertEquals("Playing \u00b7 Saved on this device", ((TextView) rows[0].findViewById(R.id.row_status)).getText().toString());
        assertEquals("Downloading…", ((TextView) rows[1].findViewById(R.id.row_status)).getText().toString());
        assertEquals(View.GONE, rows[2].findViewById(R.id.row_status).getVisibility());
        assertEquals("6 16 17 18 19", groups(rows[0]));
        assertEquals("6 14 13", groups(rows[1]));
        assertEquals("6 14", groups(rows[2]));
        assertEquals("6 14 11 12", groups(rows[3]));

        rows[1].performClick();
        assertEquals(Arrays.asList(1), clicks);
    }
}
