package com.garbetor.android_tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import androidx.fragment.app.Fragment;


import com.garbetor.android_tv.fragments.HomeFragment;
import com.garbetor.android_tv.models.Channel;
import com.garbetor.android_tv.models.VideoItem;
import com.garbetor.android_tv.utils.Utils;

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
import java.util.function.BooleanSupplier;

import stubs.ApiServer;

/** Runs the app as its launcher does, against the backend stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static ApiServer server;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            server = new ApiServer(Paths.get("stubs/data.json"));
            server.start();
        }
        Utils.setApiUrl(server.baseUrl() + ApiServer.API_PATH);
        Utils.setAuthToken(null);
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Utils.PREF_LANGUAGE, "en-US").commit();
    }

    /** Starts MainActivity with the launcher's intent, plus the given extras, and waits for home. */
    protected MainActivity launch(String... extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        waitFor(() -> grid(activity, R.id.home_grid).getAdapter() != null && menu(activity).size() > 3);
        return activity;
    }

    /** Runs the main looper, as real time passes, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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
        GridView menu = grid(activity, R.id.home_menu);
        List<String> names = new ArrayList<>();
        for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
            names.add(((Channel) menu.getAdapter().getItem(i)).name);
        }
        return names;
    }

    protected static List<String> videoIds(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            ids.add(((VideoItem) grid.getAdapter().getItem(i)).id);
        }
        return ids;
    }
}
