package com.garbetor.android_tv;

import static org.junit.Assert.assertEquals;

import com.garbetor.android_tv.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTest {
    @Test
    public void formatDurationPadsMinutesAndSecondsButNotHours() {
        assertEquals("1:02:05", Utils.formatDuration(3725));
        assertEquals("02:05", Utils.formatDuration(125));
        assertEquals("00:59", Utils.formatDuration(59));
        assertEquals("10:00:00", Utils.formatDuration(36000));
    }

    @Test
    public void dialParamIsParsedAsKeyValuePairs() {
        MainActivity activity = launch();
        activity.handleDialLaunch("video_id=a=b&dial_ver=1", null);
        activity.handleDialLaunch("dial_ver=1&junk&video_id=v06&video_id=v07", null);
        activity.handleDialLaunch("dial_ver=1", null);
        activity.handleDialLaunch("dial_ver=1.0&video_id=v08", null);
        waitFor(() -> details().size() == 2);
        idle(300);
        List<String> asked = details();
        assertEquals(List.of("a=b", "v07"), asked);
    }

    private static List<String> details() {
        return server.requests.stream().filter(r -> r.contains(Utils.VIDEO_DETAIL_API))
                .map(r -> new Gson().fromJson(r.substring(r.indexOf(' ') + 1), JsonObject.class).get("video_id").getAsString())
                .collect(Collectors.toList());
    }
}
