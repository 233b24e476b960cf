/*
 * Opens ProgramFragment and WebFragment by hand, the way home opens the player, and checks what
 * each shows; it also binds a single channel tile through ProgramsAdapter.
 */
package com.garbetor.android_tv.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.garbetor.android_tv.AppTest;
import com.garbetor.android_tv.MainActivity;
import com.garbetor.android_tv.R;
import com.garbetor.android_tv.models.Channel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The program and web pages, which nothing in the app opens yet, opened as home opens the player. */
public class PagesTest extends AppTest {
    private static void open(MainActivity activity, Fragment page) {
        // Home is hidden, not removed, and the page goes on the back stack, so Back returns to
        // home.
        activity.getSupportFragmentManager().beginTransaction()
                .hide(home(activity))
                .add(R.id.fragment_container_view, page)
                .addToBackStack("page")
                .commit();
        // commit runs later, so idling runs the transaction and the page's views exist afterwards.
        idle(10);
    }

    private static Channel news(MainActivity activity) {
        // Entry 3 of the side menu is News Daily, the first channel.
        return (Channel) grid(activity, R.id.home_menu).getAdapter().getItem(3);
    }

    @Test
    public void programPageShowsBannerAndVideosPagesAndPlays() {
        MainActivity activity = launch();
        open(activity, new ProgramFragment(news(activity)));
        GridView videos = grid(activity, R.id.program_grid);
        waitFor(() -> videoIds(videos).size() == 18);
        View banner = activity.findViewById(R.id.program_banner_image);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // 1920 * 320 / 1920 evaluates to 320 pixels.
        assertEquals(1920 * 320 / 1920, banner.getLayoutParams().height);

        videos.setSelection(9);
        idle(10);
        // Here position 9 of 18 does not load more yet; position 10 does.
        assertEquals(18, videoIds(videos).size());
        videos.setSelection(10);
        waitFor(() -> videoIds(videos).size() == 36);

        // Position 20 is on the second page and is titled Late edition 21.
        videos.performItemClick(null, 20, 20);
        player(activity);
        assertEquals("Late edition 21", ((TextView) activity.findViewById(R.id.exo_media_title)).getText().toString());
    }

    @Test
    public void programsAdapterBindsAChannelTile() {
        MainActivity activity = launch();
        ProgramsAdapter adapter = new ProgramsAdapter(activity, new ArrayList<>(List.of(news(activity))));
        // A null convertView makes the adapter inflate a new tile, with the home grid as its
        // parent.
        View tile = adapter.getView(0, null, grid(activity, R.id.home_grid));
        TextView name = tile.findViewById(R.id.program_name);
        assertEquals("News Daily", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        // The thumbnail is laid out 480 pixels wide.
        assertEquals(480, tile.findViewById(R.id.program_thumbnail_image).getLayoutParams().width);
    }

    @Test
    public void webPageLoadsItsPage() {
        MainActivity activity = launch();
        open(activity, new WebFragment());
        WebView browser = activity.findViewById(R.id.browser);
        // The URL is read from the WebView's Robolectric shadow.
        assertEquals("https://example.com", shadowOf(browser).getLastLoadedUrl());
        assertTrue(browser.isShown());
    }
}
