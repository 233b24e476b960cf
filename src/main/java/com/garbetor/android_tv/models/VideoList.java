/*
 * One page of videos; internal_id is set locally to the requested channel id.
 */
package com.garbetor.android_tv.models;

import java.util.ArrayList;

public class VideoList {
    public String internal_id;
    public String start_key;
    public String loading_key;
    public int loading_page;
    public ArrayList<VideoItem> list;
}
