/*
 * Drives playback from home: clicking a video adds a PlayerFragment over the hidden home under the
 * back-stack name player, and the tests check its media item, captions, licence URL and view
 * count. Other tests hold the request queue with hold to control when late replies arrive, press
 * keys on the controller, change caption tracks, remove an HDMI output and launch through DIAL
 * extras. The player helper waits for a media item, so the assertions that follow it see loaded
 * media.
 */
package com.garbetor.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.garbetor.android_tv.fragments.PlayerFragment;
import com.garbetor.android_tv.models.VideoItem;
import com.garbetor.android_tv.utils.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;

import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.concurrent.CountDownLatch;

public class PlayerTest extends AppTest {
    @Test
    public void clickingAVideoPlaysItWithCaptionsAndLicenceAndCountsTheView() {
        // Saved before launch so that this language's caption is the one marked default.
        Utils.saveSettings(context, Utils.PREF_SUBTITLE_LANGUAGE, "zh-TW");
        MainActivity activity = launch();
        // Read before the click, so the count is compared with its own value plus one.
        long views = server.viewCount("v01");
        // Position 0 is v01.
        grid(activity, R.id.home_grid).performItemClick(null, 0, 0);
        MediaItem item = player(activity).getCurrentMediaItem();

        assertTrue(home(activity).isHidden());
        assertEquals("player", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        // The player is the second fragment; home stays added but hidden.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof PlayerFragment);
        assertEquals("Market update 1", ((TextView) activity.findViewById(R.id.exo_media_title)).getText().toString());
        assertEquals(server.baseUrl() + "/media/v01.wav", item.localConfiguration.uri.toString());
        MediaItem.SubtitleConfiguration zh = item.localConfiguration.subtitleConfigurations.stream()
                .filter(s -> s.language.equals("zh-TW")).findFirst().get();
        assertEquals(C.SELECTION_FLAG_DEFAULT, zh.selectionFlags);
        assertEquals(2, item.localConfiguration.subtitleConfigurations.size());
        // The licence URL ends in auth_token= followed by 32 lower-case hex digits.
        assertTrue(item.localConfiguration.drmConfiguration.licenseUri.toString().matches(".*auth_token=[0-9a-f]{32}"));
        waitFor(() -> server.viewCount("v01") == views + 1);

        // Played to its end, the video leaves the player.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertFalse(home(activity).isHidden());
    }

    @Test
    public void secondVideoOverAPlayerKeepsHomeHiddenAndTakesOnlyItsOwnLateUrl() {
        MainActivity activity = launch();
        GridView grid = grid(activity, R.id.home_grid);
        // Position 2 holds v04, as the URL asserted below shows.
        VideoItem next = (VideoItem) grid.getAdapter().getItem(2);
        long views = server.viewCount(next.id);
        // The first video's reply comes once the second is playing, and both come while paused.
        CountDownLatch held = hold();
        // This request waits behind the held task, so its reply comes late.
        grid.performItemClick(null, 0, 0);
        idle(100);
        // Started directly while the first video is unanswered; the back stack still holds a
        // single entry.
        activity.playVideoItem(next);
        idle(100);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(home(activity).isHidden());
        // Paused before the held replies are let through, so they arrive while paused.
        launched.get(0).pause();
        held.countDown();
        drain();
        launched.get(0).resume();
        // After resuming, the player holds v04, so the first video's late URL did not take over.
        assertEquals(server.baseUrl() + "/media/v04.wav", player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        drain();
        // Only the second video's count moved, by one.
        assertEquals(views + 1, server.viewCount(next.id));
    }

    @Test
    public void signedOutMembersVideoPlaysItsPreview() {
        MainActivity activity = launch();
        // Position 1 is a members' video; signed out, it plays preview.wav with no captions.
        grid(activity, R.id.home_grid).performItemClick(null, 1, 1);
        MediaItem item = player(activity).getCurrentMediaItem();
        assertEquals(server.baseUrl() + "/media/preview.wav", item.localConfiguration.uri.toString());
        assertTrue(item.localConfiguration.subtitleConfigurations.isEmpty());
    }

    @Test
    public void firstKeyShowsTheControllerAndBackHidesItThenLeaves() {
        MainActivity activity = launch();
        // The URL is held back, so the short clip can't play to its end and leave meanwhile.
        CountDownLatch held = hold();
        grid(activity, R.id.home_grid).performItemClick(null, 0, 0);
        // Waits only for the view, since the held URL means there is no media item yet.
        waitFor(() -> playerView(activity) != null);
        // Without media, the library shows the controller on its own: start from it hidden.
        idle(500);
        playerView(activity).hideController();
        idle(500);
        assertFalse(playerView(activity).isControllerFullyVisible());
        // onKeyDown returning true means the key was consumed to show the controller.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        idle(500);
        assertTrue(playerView(activity).isControllerFullyVisible());

        // The first Back only hides the controller; the player stays on the back stack.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle(500);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(playerView(activity).isControllerFullyVisible());
        // The second Back pops the player and returns focus to the home grid.
        key(activity, KeyEvent.KEYCODE_BACK);
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertTrue(grid(activity, R.id.home_grid).hasFocus());
        // Releases the queue held at the start.
        held.countDown();
    }

    @Test
    public void captionChoiceIsSavedAndSwitchingOffSavesEmpty() {
        Utils.saveSettings(context, Utils.PREF_SUBTITLE_LANGUAGE, "en");
        MainActivity activity = launch();
        grid(activity, R.id.home_grid).performItemClick(null, 0, 0);
        Player player = player(activity);
        // Paused so the clip cannot reach its end and leave the player while the waits run.
        player.pause();
        waitFor(() -> selectedText(player).equals("en"));

        // Asking for zh-TW makes the player select that caption track, and the app saves the
        // choice.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredTextLanguage("zh-TW").build());
        // The player reports the language in lower case, which setVideo matches ignoring case.
        waitFor(() -> Utils.getSettings(context, Utils.PREF_SUBTITLE_LANGUAGE, "").equals("zh-tw"));

        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        // The default ? tells a missing key apart from a saved empty string.
        waitFor(() -> Utils.getSettings(context, Utils.PREF_SUBTITLE_LANGUAGE, "?").isEmpty());
    }

    /**
     * Returns the language of the first selected text group's first format, or empty when no text
     * track is selected.
     */
    private static String selectedText(Player player) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) return group.getMediaTrackGroup().getFormat(0).language;
        }
        return "";
    }

    @Test
    public void hdmiUnplugPausesThePlayer() {
        MainActivity activity = launch();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo hdmi = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build();
        // Added with notify on, so the app sees an HDMI output before playback starts; removing it
        // also notifies, and one 10 ms idle is enough for the pause.
        shadowOf(audioManager).addOutputDevice(hdmi, true);
        grid(activity, R.id.home_grid).performItemClick(null, 0, 0);
        Player player = player(activity);
        assertTrue(player.getPlayWhenReady());
        shadowOf(audioManager).removeOutputDevice(hdmi, true);
        idle(10);
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void dialLaunchOpensThePlayerAndPostsTheDevice() {
        // The DIAL extras: a key=value parameter string and a URL that device data is posted to.
        MainActivity activity = launch("com.amazon.extra.DIAL_PARAM", "dial_ver=1&video_id=v05",
                "com.amazon.extra.DIAL_ADDITIONAL_DATA_URL", server.baseUrl() + "/dial");
        player(activity);
        assertEquals("Late edition 5", ((TextView) activity.findViewById(R.id.exo_media_title)).getText().toString());
        // The device data is posted as a form string of brand and model.
        waitFor(() -> server.dialPosts.contains("brand=Amazon&model=" + android.os.Build.MODEL));

        // Back from the background, the launch is not handled again.
        server.requests.clear();
        // The same activity goes to the background and comes back; there is no new detail request,
        // and still only one post.
        launched.get(0).pause().stop().restart().start().resume();
        drain();
        assertEquals(0, asked(Utils.VIDEO_DETAIL_API));
        assertEquals(1, server.dialPosts.size());

        server.requests.clear();
        // dial_ver=2 is not handled: no detail request is made and no player opens.
        MainActivity other = launch("com.amazon.extra.DIAL_PARAM", "dial_ver=2&video_id=v05");
        drain();
        idle(100);
        assertEquals(0, asked(Utils.VIDEO_DETAIL_API));
        assertEquals(0, other.getSupportFragmentManager().getBackStackEntryCount());
    }
}
