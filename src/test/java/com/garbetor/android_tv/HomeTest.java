package com.garbetor.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;

import java.util.List;

public class HomeTest extends AppTest {
    @Test
    public void launcherOpensHomeWithServerChannelsAndRecommendedVideos() {
        MainActivity activity = launch();
        assertEquals(List.of("Settings", "Home", "Recent", "News Daily", "Music Hall", "Kids Corner", "Travel Notes"), menu(activity));
        List<String> ids = videoIds(grid(activity, R.id.home_grid));
        assertEquals(18, ids.size());
        assertEquals("v01", ids.get(0));
        assertFalse(ids.contains("v03"));
        idle(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.home_loading_image).getVisibility());
    }
}
