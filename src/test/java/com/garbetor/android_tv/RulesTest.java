/*
 * Unit-level checks on Utils and MainActivity rules: duration text, a reply cut off mid-read, DIAL
 * parameter parsing, when tokens are renewed, and how language tags map to locales. details pulls
 * the video_id out of each logged detail request.
 */
package com.garbetor.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbetor.android_tv.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.List;
import java.util.stream.Collectors;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTest {
    @Test
    public void formatDurationPadsMinutesAndSecondsButNotHours() {
        // 3725 s is 1 h 2 min 5 s: hours are not padded, while minutes and seconds always have two
        // digits.
        assertEquals("1:02:05", Utils.formatDuration(3725));
        assertEquals("02:05", Utils.formatDuration(125));
        assertEquals("00:59", Utils.formatDuration(59));
        assertEquals("10:00:00", Utils.formatDuration(36000));
    }

    @Test
    public void aReplyCutShortIsNoReply() {
        // Partial JSON followed by a read failure; streamToString gives null rather than the
        // partial text.
        InputStream cut = new SequenceInputStream(new ByteArrayInputStream("{\"data\":".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        assertNull(Utils.streamToString(cut));
    }

    @Test
    public void dialParamIsParsedAsKeyValuePairs() {
        MainActivity activity = launch();
        // Splitting at the first = gives a=b; a part without = is skipped and a repeated key keeps
        // its last value, v07; no video_id, or dial_ver 1.0, asks for nothing.
        activity.handleDialLaunch("video_id=a=b&dial_ver=1", null);
        activity.handleDialLaunch("dial_ver=1&junk&video_id=v06&video_id=v07", null);
        activity.handleDialLaunch("dial_ver=1", null);
        activity.handleDialLaunch("dial_ver=1.0&video_id=v08", null);
        drain();
        List<String> asked = details();
        assertEquals(List.of("a=b", "v07"), asked);
    }

    @Test
    public void tokenIsRenewedSevenDaysAfterTheLastRefreshElseAfterSignIn() {
        long now = System.currentTimeMillis() / 1000;
        signIn("u1001", 8);
        // Refreshed a day ago, so the eight-day-old sign-in does not make renewal due.
        Utils.saveSettings(context, Utils.PREF_REFRESH_DATE, now - 86400);
        launch();
        drain();
        assertEquals(0, asked(Utils.EXTEND_TOKEN_API));

        signIn("u1001", 1);
        // Signed in one day ago, but the last refresh is 7 days and a minute old, so renewal is
        // due.
        Utils.saveSettings(context, Utils.PREF_REFRESH_DATE, now - 7 * 86400 - 60);
        launch();
        waitFor(() -> asked(Utils.EXTEND_TOKEN_API) == 1);
    }

    @Test
    public void languageTagsMapToLocalesAndOthersToUS() {
        // en-GB has no locale of its own and falls back to en_US.
        String[][] cases = {{"zh-TW", "zh_TW"}, {"zh-CN", "zh_CN"}, {"pt-BR", "pt_BR"}, {"uk-UA", "uk_UA"}, {"en-GB", "en_US"}};
        for (String[] c : cases) {
            // Saved synchronously so that loadSettings reads the new tag.
            Utils.saveSettingsSync(context, Utils.PREF_LANGUAGE, c[0]);
            Utils.loadSettings(context);
            assertEquals(c[1], Utils.getLocale().toString());
        }
    }

    private static List<String> details() {
        // Each log entry is the path, a space, then a JSON body; the body's video_id is taken.
        return server.requests.stream().filter(r -> r.contains(Utils.VIDEO_DETAIL_API))
                .map(r -> new Gson().fromJson(r.substring(r.indexOf(' ') + 1), JsonObject.class).get("video_id").getAsString())
                .collect(Collectors.toList());
    }
}
