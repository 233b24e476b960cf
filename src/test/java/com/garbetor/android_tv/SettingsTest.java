/*
 * Works the Settings screen reached through the first side-menu entry: choosing a language and
 * relaunching in it, signing in with a code that polls the server until another device links it,
 * signing out, the version text, and D-pad moves between the side menu, the settings menu and its
 * submenu. The helpers read the submenu's item ids, the text beside it, and the code as the text's
 * last six characters.
 */
package com.garbetor.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbetor.android_tv.models.Channel;
import com.garbetor.android_tv.utils.Utils;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SettingsTest extends AppTest {
    /** Opens Settings in the side menu, then the given settings menu. */
    private MainActivity openSettings(int menuIndex) {
        MainActivity activity = launch();
        // Entry 0 of the side menu is Settings; the settings menu view exists only while Settings
        // is shown.
        grid(activity, R.id.home_menu).setSelection(0);
        waitFor(() -> activity.findViewById(R.id.settings_menu) != null);
        grid(activity, R.id.settings_menu).setSelection(menuIndex);
        // A short idle lets the submenu fill for the chosen entry.
        idle(100);
        return activity;
    }

    private static List<String> submenu(MainActivity activity) {
        return items(grid(activity, R.id.settings_submenu), (Channel item) -> item.id);
    }

    private static String text(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.settings_submenu_text)).getText().toString();
    }

    private static String code(MainActivity activity) {
        String text = text(activity);
        // Text shorter than six characters makes substring throw.
        return text.substring(text.length() - 6);
    }

    @Test
    public void choosingALanguageSavesItAndRelaunchesInIt() {
        MainActivity activity = openSettings(0);
        // Menu 0 lists 13 languages.
        assertEquals(13, submenu(activity).size());
        // Position 1 is zh-TW; choosing it saves the tag and starts MainActivity again.
        grid(activity, R.id.settings_submenu).performItemClick(null, 1, 1);
        assertEquals("zh-TW", Utils.getSettings(context, Utils.PREF_LANGUAGE, ""));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());

        server.requests.clear();
        MainActivity relaunched = launch(relaunch);
        // The first request of the new launch already carries the language.
        assertTrue(server.requests.get(0), server.requests.get(0).contains("\"lan\":\"zh-TW\""));
        ImageView logo = relaunched.findViewById(R.id.home_logo);
        // The logo comes from the zh drawable.
        assertEquals(R.drawable.syzp_logo_zh, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void signInShowsACodeThatPollsUntilLinked() {
        // The code comes after Settings were left, and shows on coming back.
        MainActivity activity = openSettings(0);
        // Held first so that the sign-in entry's code request stays pending.
        CountDownLatch held = hold();
        grid(activity, R.id.settings_menu).setSelection(1);
        idle(100);
        // Entry 1 is Home; leaving removes the settings views while the code is still outstanding.
        grid(activity, R.id.home_menu).setSelection(1);
        waitFor(() -> activity.findViewById(R.id.settings_menu) == null);
        // Releasing the queue now lets the reply arrive while Settings is closed.
        held.countDown();
        drain();
        grid(activity, R.id.home_menu).setSelection(0);
        waitFor(() -> activity.findViewById(R.id.settings_menu) != null);
        idle(100);
        grid(activity, R.id.settings_menu).setSelection(1);
        // Back in sign-in, the help text and the code show along with the QR code.
        waitFor(() -> text(activity).startsWith(activity.getString(R.string.link_tv_help)));
        assertEquals(List.of("sign_in"), submenu(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_login_qr_code).getVisibility());

        // A code that the server no longer knows is replaced by a new one.
        String expired = code(activity);
        // Once the codes expire, the poll after 5 s gets a new code.
        server.expireCodes();
        idle(5000);
        waitFor(() -> !code(activity).equals(expired));

        // A pending code keeps polling.
        String code = code(activity);
        server.requests.clear();
        // Each 5 s of looper time brings exactly one poll request.
        idle(5000);
        waitFor(() -> server.requests.size() == 1);
        idle(5000);
        waitFor(() -> server.requests.size() == 2);
        assertEquals(code, code(activity));

        // Links the code to u1001 by posting to the server directly, as another device would.
        Utils.postUrl(server.baseUrl() + stubs.ApiServer.API_PATH + "link-tv-code", null, null, Utils.CONTENT_TYPE_JSON,
                "{\"access_code\":\"" + code + "\",\"user_id\":\"u1001\"}");
        idle(5000);
        // The next poll signs in: the text shows name and email, the submenu offers sign_out, and
        // the tokens, user and sign-in date are saved.
        waitFor(() -> text(activity).equals("Ada Park\nada@example.com\n"));
        assertEquals(List.of("sign_out"), submenu(activity));
        assertEquals("u1001", Utils.getSettings(context, Utils.PREF_USER_ID, ""));
        assertEquals(Utils.getAuthToken(), Utils.getSettings(context, Utils.PREF_TOKEN, ""));
        assertNotEquals("", Utils.getSettings(context, Utils.PREF_REFRESH_TOKEN, ""));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Utils.getSettings(context, Utils.PREF_SIGN_IN_DATE, 0L)) < 60);
        assertEquals(View.GONE, activity.findViewById(R.id.settings_login_qr_code).getVisibility());
    }

    @Test
    public void signOutClearsTheTokenAndShowsANewCode() {
        // A saved sign-in for u1002 makes menu 1 show that account.
        signIn("u1002", 1);
        MainActivity activity = openSettings(1);
        waitFor(() -> text(activity).equals("Lin Wei\nlin@example.com\n"));
        // Position 0 of the submenu is sign_out.
        grid(activity, R.id.settings_submenu).performItemClick(null, 0, 0);
        waitFor(() -> text(activity).startsWith(activity.getString(R.string.link_tv_help)));
        // Sign-out clears the in-memory token and every saved sign-in value, and a new code is
        // shown.
        assertNull(Utils.getAuthToken());
        for (String key : new String[] {Utils.PREF_TOKEN, Utils.PREF_REFRESH_TOKEN, Utils.PREF_USER_ID}) {
            assertEquals("", Utils.getSettings(context, key, ""));
        }
        assertEquals(0L, Utils.getSettings(context, Utils.PREF_SIGN_IN_DATE, 0L));
        assertEquals(List.of("sign_in"), submenu(activity));
    }

    @Test
    public void versionShowsAppAndDevice() {
        MainActivity activity = openSettings(2);
        String text = text(activity);
        // Three parts are checked: app version and build, Android version with its SDK level, and
        // the UI resolution last.
        assertTrue(text, text.startsWith("App version: 1.0.3 (9)\nAndroid version: "));
        assertTrue(text, text.contains("(SDK 35)\nModel: "));
        assertTrue(text, text.endsWith("UI resolution: 1920x1080 (320)\n"));
    }

    @Test
    public void dpadEntersAndLeavesSettings() {
        MainActivity activity = openSettings(0);
        GridView menu = grid(activity, R.id.home_menu);
        menu.requestFocus();
        // Right from the side menu focuses the settings menu, not the hidden video grid.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        GridView settings = grid(activity, R.id.settings_menu);
        assertTrue(settings.isFocused());
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down moves to entry 1, whose submenu is sign_in.
        assertEquals(1, settings.getSelectedItemPosition());
        assertEquals(List.of("sign_in"), submenu(activity));
        // Right is left to the framework's focus search, which runs outside the app.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        settings.focusSearch(View.FOCUS_RIGHT).requestFocus(View.FOCUS_RIGHT);
        assertTrue(grid(activity, R.id.settings_submenu).isFocused());
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(settings.isFocused());
        // A second Left returns to the side menu; the video grid stays hidden while Settings is
        // selected.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(menu.hasFocus());
        assertFalse(grid(activity, R.id.home_grid).isShown());
    }
}
