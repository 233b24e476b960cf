package com.garbetor.android_tv;

import com.garbetor.android_tv.models.VideoItem;

import org.junit.Test;

/**
 * The start command (see README): the app under Robolectric, launched as the launcher launches
 * it, against the backend stand-in; prints the side menu and the grid once home has loaded.
 */
public class StartApp extends AppTest {
    @Test
    public void start() {
        MainActivity activity = launch();
        System.out.println("Backend stand-in: " + server.baseUrl());
        System.out.println("Side menu: " + String.join(", ", menu(activity)));
        for (String title : items(grid(activity, R.id.home_grid), (VideoItem video) -> video.title)) {
            System.out.println("Grid: " + title);
        }
    }
}
