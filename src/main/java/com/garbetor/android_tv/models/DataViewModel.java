/*
 * Fetches channels, pages of videos, playback URLs and video details from a JSON API and passes
 * the results to UI code, either through LiveData or through per-call listeners. Each load method
 * fills a small request object, turns it into JSON with Gson, and posts it through Utils.postUrl
 * with the current language and auth token. The reply callback runs in AsyncTask's onPostExecute
 * on the main thread, so setValue can be called there. Both a null body and a reply without a data
 * object reach the caller as null. The nested classes at the end describe the reply shapes for
 * token, profile and link-code endpoints.
 */
package com.garbetor.android_tv.models;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.garbetor.android_tv.utils.Utils;

import java.util.ArrayList;

public class DataViewModel extends ViewModel {
    private static final String TAG = "DataViewModel";

    /**
     * Holds null after a failed load; loadChannels is the only method that writes it.
     */
    private final MutableLiveData<ArrayList<Channel>> channels = new MutableLiveData<>();
    private final MutableLiveData<VideoList> videoList = new MutableLiveData<>();
    private final MutableLiveData<VideoItem.VideoUrl> videoUrl = new MutableLiveData<>();

    public interface VideoListListener {
        void onData(VideoList list);
    }

    public interface VideoUrlListener {
        void onData(VideoItem.VideoUrl url);
    }

    public interface VideoDetailListener {
        void onData(VideoItem video);
    }

    public LiveData<ArrayList<Channel>> getChannels() {
        return channels;
    }

    public LiveData<VideoList> getVideoList() {
        return videoList;
    }

    public LiveData<VideoItem.VideoUrl> getVideoUrl() {
        return videoUrl;
    }

    /**
     * Gson uses field names as JSON keys, so renaming a field changes the request body the server
     * sees.
     */
    class ChannelListRequest {
        public String lan;
        public int page_size;
    }

    /**
     * Success is never judged from result_code or message here; each loader looks only at whether
     * the data object is present.
     */
    public class ApiResult {
        public int result_code;
        public String message;
    }

    /**
     * Only list is passed on; loadChannels asks for a single page of 50, so start_key is parsed
     * but not followed.
     */
    class ChannelList {
        public String start_key;
        public ArrayList<Channel> list;
    }

    class ChannelListResponse {
        public ApiResult result;
        public ChannelList data;
    }

    public void loadChannels() {
        ChannelListRequest request = new ChannelListRequest();
        request.lan = Utils.getLanguage();
        request.page_size = 50;

        Gson gson = new Gson();
        Utils.postUrl(Utils.getApiUrl(Utils.CHANNEL_LIST_API), Utils.getAuthToken(), (json) -> {
            // A null body means an I/O error or a status other than 200 in UrlPostTask.
            if (json == null) {
                channels.setValue(null);
            } else {
                // For an empty body Gson returns null, and the check below handles that.
                ChannelListResponse data = gson.fromJson(json, ChannelListResponse.class);
                if (data != null && data.data != null) {
                    channels.setValue(data.data.list);
                } else {
                    Log.e(TAG, "Failed to parse channels: " + json);
                    channels.setValue(null);
                }
            }
        }, Utils.CONTENT_TYPE_JSON, gson.toJson(request));
    }

    /**
     * One request shape serves three endpoints; Gson leaves out null fields by default, so
     * channel_id or category_id is sent only when it is set.
     */
    public class GetVideosByChannelRequest {
        public String channel_id;
        public String category_id;
        public String lan;
        public int page_size;
        public String start_key;

        public boolean featured_video_only;
        public boolean forward_order;
        public boolean with_desc;
    }

    public class GetVideosByChannelResponse {
        public ApiResult result;
        public VideoList data;
    }

    /**
     * channel_id must be non-null because equals is called on it; a null start_key is simply left
     * out of the JSON.
     */
    public void loadVideosByChannel(String channel_id, String start_key, VideoListListener listener) {
        GetVideosByChannelRequest request = new GetVideosByChannelRequest();
        request.lan = Utils.getLanguage();
        request.page_size = 18;
        request.start_key = start_key;
        request.featured_video_only = false;
        request.forward_order = false;
        request.with_desc = false;

        String api;
        // For example, "home" asks the category endpoint for "recommended", "recent" sends no
        // channel or category, and any other value such as "abc" goes to the channel endpoint as
        // channel_id "abc".
        if (channel_id.equals("home")) {
            request.category_id = "recommended";
            api = Utils.VIDEOS_BY_CATEGORY_API;
        } else if (channel_id.equals("recent")) {
            api = Utils.VIDEOS_BY_RECENT_API;
        } else {
            request.channel_id = channel_id;
            api = Utils.VIDEOS_BY_CHANNEL_API;
        }

        Gson gson = new Gson();
        // The value is cleared even when a listener is given, and in that case the new page never
        // reaches the LiveData.
        videoList.setValue(null);

        Utils.postUrl(Utils.getApiUrl(api), Utils.getAuthToken(), (json) -> {
            if (json == null) {
                if (listener != null) {
                    listener.onData(null);
                }
            } else {
                GetVideosByChannelResponse data = gson.fromJson(json, GetVideosByChannelResponse.class);
                if (data != null && data.data != null) {
                    // The requested id, including "home" or "recent", is stamped on the page so a
                    // receiver can tell which channel it was asked for.
                    data.data.internal_id = channel_id;
                    if (listener != null) {
                        listener.onData(data.data);
                    } else {
                        videoList.setValue(data.data);
                    }
                } else {
                    Log.e(TAG, "Failed to parse channels: " + json);
                    if (listener != null) {
                        listener.onData(null);
                    }
                }
            }
        }, Utils.CONTENT_TYPE_JSON, gson.toJson(request));
    }

    public class GetVideoUrlRequest {
        public String video_id;
        public String vid;
        public String lan;
    }

    public class GetVideoUrlResponse {
        public ApiResult result;
        public VideoItem.VideoUrl data;
    }

    public void loadVideoUrl(String video_id, VideoUrlListener listener) {
        GetVideoUrlRequest request = new GetVideoUrlRequest();
        request.video_id = video_id;
        // This literal is sent exactly as written.
        request.vid = "id";
        request.lan = Utils.getLanguage();

        Gson gson = new Gson();
        // The value is cleared before posting, as in loadVideosByChannel; a result is published
        // here only when listener is null.
        videoUrl.setValue(null);

        Utils.postUrl(Utils.getApiUrl(Utils.VIDEO_URL_API), Utils.getAuthToken(), (json) -> {
            if (json == null) {
                if (listener != null) {
                    listener.onData(null);
                }
            } else {
                GetVideoUrlResponse data = gson.fromJson(json, GetVideoUrlResponse.class);
                if (data != null && data.data != null) {
                    // Any video_id in the reply is overwritten with the requested id, so the URL
                    // stays tied to the video that was asked for.
                    data.data.video_id = video_id;
                    if (listener != null) {
                        listener.onData(data.data);
                    } else {
                        videoUrl.setValue(data.data);
                    }
                } else {
                    Log.e(TAG, "Failed to parse video url: " + json);
                    if (listener != null) {
                        listener.onData(null);
                    }
                }
            }
        }, Utils.CONTENT_TYPE_JSON, gson.toJson(request));
    }

    public class GetVideoDetailRequest {
        public String video_id;
        public String lan;
    }

    public class GetVideoDetailResponse {
        public ApiResult result;
        public VideoItem data;
    }

    /**
     * Unlike the other loaders, listener is called without a null check, so it must be non-null.
     */
    public void loadVideoDetail(String video_id, VideoDetailListener listener) {
        GetVideoDetailRequest request = new GetVideoDetailRequest();
        request.video_id = video_id;
        request.lan = Utils.getLanguage();

        Gson gson = new Gson();
        Utils.postUrl(Utils.getApiUrl(Utils.VIDEO_DETAIL_API), Utils.getAuthToken(), (json) -> {
            if (json == null) {
                listener.onData(null);
            } else {
                GetVideoDetailResponse response = gson.fromJson(json, GetVideoDetailResponse.class);
                if (response != null && response.data != null) {
                    listener.onData(response.data);
                } else {
                    Log.e(TAG, "Failed to parse video detail: " + json);
                    listener.onData(null);
                }
            }
        }, Utils.CONTENT_TYPE_JSON, gson.toJson(request));
    }

    class SetViewCountRequest {
        public String video_id;
        public String lan;
    }

    /**
     * The call is fire-and-forget: a reply body is ignored, and only a null body is logged.
     */
    public void setViewCount(String video_id) {
        SetViewCountRequest request = new SetViewCountRequest();
        request.video_id = video_id;
        request.lan = Utils.getLanguage();

        Gson gson = new Gson();
        Utils.postUrl(Utils.getApiUrl(Utils.COUNT_VIDEO_VIEW_API), Utils.getAuthToken(), (json) -> {
            if (json == null) {
                Log.e(TAG, "Failed to set view count");
            }
        }, Utils.CONTENT_TYPE_JSON, gson.toJson(request));
    }

    /**
     * These reply shapes pair ApiResult with a data object, like the response classes above.
     */
    public class ExtendTokenData {
        public String token;
        public String refresh_token;
    }

    public class ExtendTokenResponse {
        public ApiResult result;
        public ExtendTokenData data;
    }

    public class UserProfile {
        public String user_id;
        public String user_name;
        public String email;
        public String pref_lang;
    }

    public class UserProfileData {
        public UserProfile user_profile;
    }

    public class GetUserProfileResponse {
        public ApiResult result;
        public UserProfileData data;
    }

    public class GetUserProfileRequest {
        public String user_id;
    }

    public class LinkAccountData {
        public String user_id;
        public String token;
        public String refresh_token;
    }

    public class CheckLinkCodeResponse {
        public ApiResult result;
        public LinkAccountData data;
    }

    public class LinkCodeData {
        public String access_code;
        public String secret_key;
    }

    public class GenerateLinkCodeResponse {
        public ApiResult result;
        public LinkCodeData data;
    }
}
