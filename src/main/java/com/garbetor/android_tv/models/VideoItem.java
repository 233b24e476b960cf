/*
 * Describes one video as Gson reads it from API JSON, so field names must match the reply keys.
 * The nested VideoCaption type holds a caption file's url and title, and the VideoUrl type holds
 * playback data for a video.
 */
package com.garbetor.android_tv.models;

import java.util.ArrayList;
import java.util.Map;

public class VideoItem {
    public String id;
    public String slug;
    public String type;
    public String title;
    public String desc;
    public Channel channel;
    public long view_count;
    public long like_count;
    public String price;
    public String poster_url;
    public String hd_poster_url;
    public String visibility;
    public boolean is_premiere;
    public int duration; // in seconds
    public long time_created;
    public long time_scheduled;
    public ArrayList<String> lang_limit;

    // Video Trailer
    public Map<String, VideoCaption> trailer_captions;
    public String preview_video_url;

    public Map<String, VideoCaption> captions;

    public class VideoCaption {
        public String url;
        public String title;
    }

    /**
     * loadVideoUrl fills this type; it sets video_id itself after parsing, replacing any value
     * from the reply.
     */
    public class VideoUrl {
        public String url;
        public String video_id;
        public String preview_url;
        public String drmToken;
        public String reason;
        public Map<String, VideoCaption> captions;
    }

    public VideoUrl videoUrl;
}
