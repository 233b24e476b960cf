package com.garbetor.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garbetor.android_tv.utils.Utils;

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

    @Test
    public void sideMenuReloadsTheGridAndPagesLoadNearTheEnd() {
        MainActivity activity = launch();
        GridView menu = grid(activity, R.id.home_menu);
        GridView videos = grid(activity, R.id.home_grid);
        menu.setSelection(2);
        waitFor(() -> videoIds(videos).contains("v03"));
        assertEquals(18, videoIds(videos).size());
        menu.setSelection(4);
        waitFor(() -> videoIds(videos).size() == 10 && videoIds(videos).get(0).equals("v41"));

        menu.setSelection(3);
        waitFor(() -> videoIds(videos).size() == 18 && videoIds(videos).get(0).equals("v01"));
        videos.setSelection(9);
        waitFor(() -> videoIds(videos).size() == 36);
        View selected = videos.getSelectedView();
        TextView length = selected.findViewById(R.id.program_length);
        assertEquals(View.VISIBLE, length.getVisibility());
        assertEquals(Utils.formatDuration(95 + 10 * 61), length.getText().toString());
        assertEquals(View.VISIBLE, selected.findViewById(R.id.program_date).getVisibility());
        videos.setSelection(27);
        waitFor(() -> videoIds(videos).size() == 40);
        assertEquals("v40", videoIds(videos).get(39));
        int asked = server.requests.size();
        videos.setSelection(39);
        idle(500);
        assertEquals(asked, server.requests.size());
    }

    @Test
    public void dpadMovesBetweenMenuAndGrid() {
        MainActivity activity = launch();
        GridView menu = grid(activity, R.id.home_menu);
        GridView videos = grid(activity, R.id.home_grid);
        menu.requestFocus();
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(videos.hasFocus());
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(menu.hasFocus());
    }
}
