/*
 * Gives the UI tests a shared harness around an ApiServer from stubs, loaded from stubs/data.json,
 * that Utils is pointed at before each test. Helpers launch MainActivity through Robolectric, read
 * the grids, the player and the side menu, send keys and save a sign-in. Waiting sleeps in real
 * time, so background requests can finish, and idles the paused main looper, so their callbacks
 * run. Every activity a test launches is recorded in launched and torn down after that test.
 */
package com.garbetor.android_tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;


import com.garbetor.android_tv.fragments.HomeFragment;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.garbetor.android_tv.models.Channel;
import com.garbetor.android_tv.models.VideoItem;
import com.garbetor.android_tv.utils.Utils;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubs.ApiServer;

/** Runs the app as its launcher does, against the backend stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server is shared by every subclass's tests in the run; its request log is
     * emptied in startBackend, not here.
     */
    static ApiServer server;
    protected Context context;
    /**
     * JUnit makes a new test instance for each test, so this list holds only the current test's
     * activities.
     */
    protected final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        // Started on the first test only; later tests reuse the same server and its address.
        if (server == null) {
            server = new ApiServer(Paths.get("stubs/data.json"));
            server.start();
        }
        // Per-test reset: the request log is emptied, the API base points at the server, no auth
        // token is set, and the language is forced to en-US with commit, so it is written before
        // the activity reads it.
        server.requests.clear();
        Utils.setApiUrl(server.baseUrl() + ApiServer.API_PATH);
        Utils.setAuthToken(null);
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Utils.PREF_LANGUAGE, "en-US").commit();
    }

    @After
    public void closeActivities() {
        // Paused, stopped and destroyed in launch order, so no activity outlives its test.
        for (ActivityController<MainActivity> controller : launched) controller.pause().stop().destroy();
    }

    /** Starts MainActivity with the launcher's intent, plus the given extras, and waits for home. */
    protected MainActivity launch(String... extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Extras are read as key, value pairs; with an odd count the last key is dropped, e.g.
        // three strings add only extras[0] = extras[1].
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return launch(intent);
    }

    protected MainActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        MainActivity activity = controller.get();
        // Home counts as loaded once the grid has an adapter and the side menu has more than three
        // entries: the three fixed ones HomeTest shows first (Settings, Home, Recent) plus at
        // least one channel.
        waitFor(() -> grid(activity, R.id.home_grid).getAdapter() != null && menu(activity).size() > 3);
        return activity;
    }

    /** Runs the main looper, as real time passes, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is fifteen seconds of real time, at most about 1500 turns of a 10 ms sleep.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The main looper runs posted work only when idled, so callbacks from finished
            // requests run here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits until every request queued before it has been answered (AsyncTask runs them in turn). */
    protected static void drain() {
        boolean[] done = {false};
        // Fetches a file from the server with no token and waits for the reply callback, which
        // sets done whatever reply it gets.
        Utils.fetchUrl(server.baseUrl() + "/media/drain.vtt", null, reply -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Holds back the app's requests, which AsyncTask runs in turn, until the latch is counted down. */
    protected static CountDownLatch hold() {
        CountDownLatch latch = new CountDownLatch(1);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... none) {
                try {
                    // The task blocks for at most 15 seconds, so a test that never counts down
                    // delays later requests but does not stop them for good.
                    return latch.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }.execute();
        return latch;
    }

    /** How many requests the stand-in got for the endpoint. */
    protected static long asked(String api) {
        // Requests are logged as the path, a space, then the body; matching through the space
        // counts only this exact endpoint, not longer paths that start with it.
        return server.requests.stream().filter(r -> r.contains(ApiServer.API_PATH + api + " ")).count();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the player on top has its media item. */
    protected static Player player(MainActivity activity) {
        waitFor(() -> playerView(activity) != null && playerView(activity).getPlayer() != null
                && playerView(activity).getPlayer().getCurrentMediaItem() != null);
        return playerView(activity).getPlayer();
    }

    protected static StyledPlayerView playerView(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Takes the top-most fragment, the last one added; with no fragments get(-1) throws, and a
        // fragment without a view gives null, which player treats as not ready.
        View view = fragments.get(fragments.size() - 1).getView();
        return view == null ? null : view.findViewById(R.id.player_view);
    }

    protected static void key(MainActivity activity, int keyCode) {
        // Sends a full press, down then up, then idles 10 ms so focus changes and work posted by
        // the key can run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(10);
    }

    /** Saves a live token of the user, signed in the given number of days ago. */
    protected void signIn(String userId, int daysAgo) {
        // The tokens are issued by the server, so it accepts them; the sign-in date is stored in
        // seconds, e.g. daysAgo 8 stores now minus 691200.
        JsonObject tokens = server.issueTokens(userId);
        Utils.saveSettings(context, Utils.PREF_TOKEN, tokens.get("token").getAsString());
        Utils.saveSettings(context, Utils.PREF_REFRESH_TOKEN, tokens.get("refresh_token").getAsString());
        Utils.saveSettings(context, Utils.PREF_USER_ID, userId);
        Utils.saveSettings(context, Utils.PREF_SIGN_IN_DATE, System.currentTimeMillis() / 1000 - daysAgo * 86400L);
    }

    protected static HomeFragment home(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) return (HomeFragment) fragment;
        }
        return null;
    }

    protected static GridView grid(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    protected static List<String> menu(MainActivity activity) {
        return items(grid(activity, R.id.home_menu), (Channel channel) -> channel.name);
    }

    protected static List<String> videoIds(GridView grid) {
        return items(grid, (VideoItem video) -> video.id);
    }

    /** What the grid's adapter holds, each item named by the function; empty without an adapter. */
    @SuppressWarnings("unchecked")
    protected static <T> List<String> items(GridView grid, Function<T, String> name) {
        List<String> names = new ArrayList<>();
        // The adapter is read again on each turn; items of another type throw ClassCastException
        // when the typed name function receives them.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(name.apply((T) grid.getAdapter().getItem(i)));
        }
        return names;
    }
}
