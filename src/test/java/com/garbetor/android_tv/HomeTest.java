/*
 * Checks home as launched: the side menu's fixed entries followed by the server's channels, a
 * video grid that reloads for each menu entry and pages in as the selection nears its end, token
 * renewal at start, and D-pad focus between the menu and the grid.
 */
package com.garbetor.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
        // The three fixed entries come first, then the channels in the server's order.
        assertEquals(List.of("Settings", "Home", "Recent", "News Daily", "Music Hall", "Kids Corner", "Travel Notes"), menu(activity));
        List<String> ids = videoIds(grid(activity, R.id.home_grid));
        assertEquals(18, ids.size());
        assertEquals("v01", ids.get(0));
        // The first page holds 18 videos starting at v01; v03 only shows once Recent is chosen
        // below.
        assertFalse(ids.contains("v03"));
        // Two seconds of looper time let the loading image be hidden.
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
        // Index 4 is Music Hall, whose list has 10 videos starting at v41.
        menu.setSelection(4);
        waitFor(() -> videoIds(videos).size() == 10 && videoIds(videos).get(0).equals("v41"));

        menu.setSelection(3);
        waitFor(() -> videoIds(videos).size() == 18 && videoIds(videos).get(0).equals("v01"));
        // Position 9 of 18 is near the end, so a second page of 18 is appended.
        videos.setSelection(9);
        waitFor(() -> videoIds(videos).size() == 36);
        View selected = videos.getSelectedView();
        TextView length = selected.findViewById(R.id.program_length);
        assertEquals(View.VISIBLE, length.getVisibility());
        // 95 + 10 * 61 = 705 seconds, shown as 11:45.
        assertEquals(Utils.formatDuration(95 + 10 * 61), length.getText().toString());
        assertEquals(View.VISIBLE, selected.findViewById(R.id.program_date).getVisibility());
        // Position 27 of 36 loads the last page, which holds only 4 videos and ends at v40.
        videos.setSelection(27);
        waitFor(() -> videoIds(videos).size() == 40);
        assertEquals("v40", videoIds(videos).get(39));
        videos.setSelection(39);
        idle(100);
        drain();
        // Four channel requests: Music Hall, News Daily and News Daily's two further pages;
        // selecting the last item of the complete list asks for nothing more.
        assertEquals(4, asked(Utils.VIDEOS_BY_CHANNEL_API));
    }

    @Test
    public void homeRenewsATokenSignedInAWeekAgo() {
        // Signed in 8 days ago with no refresh date, so renewal is due.
        signIn("u1001", 8);
        String old = Utils.getSettings(context, Utils.PREF_TOKEN, "");
        launch();
        waitFor(() -> Utils.getSettings(context, Utils.PREF_REFRESH_DATE, 0L) > 0);
        String renewed = Utils.getSettings(context, Utils.PREF_TOKEN, "");
        assertNotEquals(old, renewed);
        assertEquals(renewed, Utils.getAuthToken());
        assertEquals(1, asked(Utils.EXTEND_TOKEN_API));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Utils.getSettings(context, Utils.PREF_REFRESH_DATE, 0L)) < 60);

        // Signed in one day ago with no refresh date, so renewal is not due, and the cleared log
        // counts only this second launch.
        signIn("u1001", 1);
        Utils.removeSettings(context, Utils.PREF_REFRESH_DATE);
        server.requests.clear();
        launch();
        drain();
        assertEquals(0, asked(Utils.EXTEND_TOKEN_API));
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
