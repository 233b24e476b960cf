/*
 * Plays one video full screen, with the system bars hidden and the screen held in landscape.
 * onViewCreated builds an ExoPlayer through createPlayer and asks the activity-scoped
 * DataViewModel for the stream URL. When that URL arrives, setVideo turns it into a MediaItem with
 * DRM and caption settings, and playback starts. onPause saves the position and releases the
 * player, and onResume rebuilds it and seeks back. Caption language choices are kept in a shared
 * setting, and onKeyDown maps remote keys to controller visibility.
 */
package com.garbetor.android_tv.fragments;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.RepeatModeUtil;
import com.google.gson.Gson;
import com.garbetor.android_tv.R;
import com.garbetor.android_tv.models.DataViewModel;
import com.garbetor.android_tv.models.PlayerViewModel;
import com.garbetor.android_tv.models.VideoItem;
import com.garbetor.android_tv.utils.KeyEventListener;
import com.garbetor.android_tv.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

public class PlayerFragment extends Fragment implements KeyEventListener {
    private static final String TAG = "PlayerFragment";

    private ExoPlayer player;
    private StyledPlayerView playerView;
    /**
     * Set to true in createPlayer when the device reports a TV UI mode or a matching system
     * feature; it is never set back to false.
     */
    private boolean runningOnTV;
    /**
     * Playback position in milliseconds, saved in onPause just before the player is released and
     * restored by seekTo in onResume.
     */
    private long lastPosition;
    /**
     * The video being played; setVideo fills its videoUrl when the URL request completes.
     */
    private VideoItem videoItem;

    /**
     * The no-arg constructor leaves videoItem null, so after the fragment is recreated the item
     * must come back from the saved state in onCreate.
     */
    @Deprecated
    public PlayerFragment() {
    }

    public PlayerFragment(VideoItem videoItem) {
        this.videoItem = videoItem;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item comes back from the JSON written by onSaveInstanceState under the same
        // "videoItem" key.
        if (savedInstanceState != null) {
            var gson = new Gson();
            videoItem = gson.fromJson(savedInstanceState.getString("videoItem"), VideoItem.class);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        var gson = new Gson();
        outState.putString("videoItem", gson.toJson(videoItem));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fullscreen and landscape last as long as the view exists; onDestroyView undoes both.
        hideSystemBars();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        showSystemBars();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void hideSystemBars() {
        // Below API 30 the deprecated visibility flags are used; from 30 on, the insets controller
        // is used.
        if (android.os.Build.VERSION.SDK_INT < 30) {
            //noinspection deprecation
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            return;
        }
        var controller = ViewCompat.getWindowInsetsController(requireActivity().getWindow().getDecorView());
        if (controller == null) return;
        // Hidden bars can be brought back briefly with a swipe, and they hide again afterwards.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void showSystemBars() {
        if (android.os.Build.VERSION.SDK_INT < 30) {
            //noinspection deprecation
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            return;
        }
        var controller = ViewCompat.getWindowInsetsController(requireActivity().getWindow().getDecorView());
        if (controller == null) return;
        controller.show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Runs on first view creation and again in each onResume that follows a release, so it
     * rebuilds the player and rewires every view listener each time.
     */
    private void createPlayer(View view) {
        playerView = view.findViewById(R.id.player_view);
        var context = playerView.getContext();
        if (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            runningOnTV = true;
        }
        if (((UiModeManager) requireActivity().getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            runningOnTV = true;
        }
        var renderersFactory = new DefaultRenderersFactory(context);
        renderersFactory.forceEnableMediaCodecAsynchronousQueueing();
        var extractorsFactory = new DefaultExtractorsFactory();
        var mediaSourceFactory = new DefaultMediaSourceFactory(context, extractorsFactory);
        var builder = new DefaultBandwidthMeter.Builder(context);
        // On TV devices the bandwidth meter starts from 20,000,000 bit/s for unknown and Wi-Fi
        // networks instead of the library default.
        if (runningOnTV) {
            builder.setInitialBitrateEstimate(C.NETWORK_TYPE_UNKNOWN, 20_000_000);
            builder.setInitialBitrateEstimate(C.NETWORK_TYPE_WIFI, 20_000_000);
        }
        var bandwidthMeter = builder.build();
        // The seek-back button jumps back 10 seconds.
        player = new ExoPlayer.Builder(context, renderersFactory, mediaSourceFactory)
                .setSeekBackIncrementMs(10000)
                .setBandwidthMeter(bandwidthMeter)
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The screen stays on only while buffering or ready, so an idle or finished player
                // lets the device sleep.
                var keepScreenOn = state != Player.STATE_IDLE && state != Player.STATE_ENDED;
                playerView.setKeepScreenOn(keepScreenOn);
                if (state == Player.STATE_ENDED) {
                    // When playback ends, the back stack is popped, which removes this fragment
                    // and shows the list that was hidden behind it.
                    getParentFragmentManager().popBackStack();
                }
            }

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                // Collects the language of each text track group and notes the selected one, then
                // updates the stored caption preference. For example, with "en" stored and "en"
                // and "fr" on offer, picking "fr" stores "fr", and turning captions off stores "".
                var videoCaptions = new HashSet<String>();
                var selectedLanguage = "";
                for (var group : tracks.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_TEXT) continue;
                    var trackGroup = group.getMediaTrackGroup();
                    if (trackGroup.length == 0) continue;
                    var format = trackGroup.getFormat(0);
                    if (format.language == null) continue;
                    if (group.isSelected()) {
                        selectedLanguage = format.language;
                    }
                    videoCaptions.add(format.language);
                }
                var settingsCaptionsLang = Utils.getSettings(playerView.getContext(), Utils.PREF_SUBTITLE_LANGUAGE, "");
                // No caption selected while the stored language is on offer means the user
                // switched captions off, so an empty language is saved.
                var disableAll = selectedLanguage.isEmpty() && videoCaptions.contains(settingsCaptionsLang);
                if (!selectedLanguage.isEmpty() && !selectedLanguage.equals(settingsCaptionsLang) || disableAll) {
                    // Store current caption language as default
                    Utils.saveSettings(playerView.getContext(), Utils.PREF_SUBTITLE_LANGUAGE, selectedLanguage);
                }
            }
        });
        if (runningOnTV) {
            // On TV the controller hides after 1 second; onKeyDown raises this to 2 seconds when a
            // key shows it.
            playerView.setControllerShowTimeoutMs(1000);
        }
        // The listener returns false, so touches are not consumed and still reach the view's own
        // handling.
        playerView.setOnTouchListener((v, event) -> false);
        playerView.setControllerVisibilityListener((StyledPlayerView.ControllerVisibilityListener) visibility -> {
            // The callback can fire after the view is gone, and the check on getView skips it
            // then.
            if (getView() == null) return;
            if (runningOnTV && visibility == View.VISIBLE) {
                // Moves D-pad focus to play/pause each time the controller appears on TV.
                playerView.findViewById(R.id.exo_play_pause).requestFocus();
            }
            if (runningOnTV && visibility == View.GONE) {
                // Resets the short timeout after a key press has raised it to 2 seconds.
                playerView.setControllerShowTimeoutMs(1000);
            }
        });
        playerView.setPlayer(player);
        playerView.setShowShuffleButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowSubtitleButton(true);
        // The repeat button toggles only between off and repeat-one.
        playerView.setRepeatToggleModes(RepeatModeUtil.REPEAT_TOGGLE_MODE_ONE);
        TextView textView = playerView.findViewById(R.id.exo_media_title);
        textView.setText(videoItem.title);
    }

    /**
     * Builds the MediaItem from videoItem and hands it to the player when one exists. The main URL
     * is used when it is non-empty; otherwise the preview URL is used.
     */
    private void setVideo() {
        String url = null;
        var videoUrl = videoItem.videoUrl;
        // A Widevine license URI is attached to every item, with the DRM token appended when
        // videoUrl has one.
        var licenseServer = "https://drmlicense.example/api-1.0/license-server?drm_type=widevine&auth_token=";
        if (videoUrl != null && videoUrl.drmToken != null) {
            licenseServer += videoUrl.drmToken;
        }
        var subtitleConfigurations = new ArrayList<MediaItem.SubtitleConfiguration>();
        if (videoUrl != null && !Objects.equals(videoUrl.url, "")) {
            url = videoUrl.url;
        }
        // Captions are added only when the main URL is used, never for the preview.
        if (url != null && videoUrl.captions != null) {
            var track = Utils.getSettings(playerView.getContext(), Utils.PREF_SUBTITLE_LANGUAGE, "");
            for (var captionEntry : videoUrl.captions.entrySet()) {
                var language = captionEntry.getKey();
                var caption = captionEntry.getValue();
                if (Objects.equals(caption.url, "")) continue;
                // A caption whose language matches the stored preference, ignoring case, gets the
                // default flag so the player selects it; an empty preference matches none.
                var subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(caption.url))
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(language)
                        .setLabel(caption.title)
                        .setSelectionFlags(track.equalsIgnoreCase(language) ? C.SELECTION_FLAG_DEFAULT : 0)
                        .build();
                subtitleConfigurations.add(subtitleConfiguration);
            }
        }
        // With no URL data, or an empty main URL, playback falls back to the preview video.
        if (url == null) {
            url = videoItem.preview_video_url;
        }
        var drmBuilder = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(licenseServer);
        var mediaItem = new MediaItem.Builder()
                .setUri(url)
                .setDrmConfiguration(drmBuilder.build())
                .setSubtitleConfigurations(subtitleConfigurations)
                .build();
        // If the player is released, the item is built but dropped; onResume calls setVideo again
        // after rebuilding the player.
        if (player != null) {
            player.setMediaItem(mediaItem);
            player.prepare();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        requireView().setBackgroundColor(Color.BLACK);
        // Playback pauses whenever the activity's view model reports an HDMI disconnect.
        new ViewModelProvider(requireActivity()).get(PlayerViewModel.class).getHDMIDisconnect().observe(getViewLifecycleOwner(), disconnected -> {
            if (player != null && disconnected) {
                player.pause();
            }
        });
        // The player must exist before the URL observer fires, because setVideo only prepares a
        // non-null player.
        createPlayer(view);
        var model = new ViewModelProvider(requireActivity()).get(DataViewModel.class);
        model.getVideoUrl().observe(getViewLifecycleOwner(), data -> {
            if (data == null) return;
            // Only the URL of this video is taken. The activity-scoped LiveData can still deliver
            // the result for another video.
            if (!data.video_id.equals(videoItem.id)) return;
            videoItem.videoUrl = data;
            setVideo();
            // While released, onResume plays the stored URL.
            if (player != null) player.play();
            // The view count is reported each time a matching URL is delivered.
            model.setViewCount(videoItem.id);
        });
        // Starts the URL request; the result arrives through the observer above.
        model.loadVideoUrl(videoItem.id, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the player in onPause frees the decoder while in the background; the position
        // is read before release because it cannot be read afterwards.
        if (player != null) {
            player.pause();
            lastPosition = player.getCurrentPosition();
            player.release();
            player = null;
            playerView.setPlayer(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a player released in onPause is rebuilt. On the first resume the player from
        // onViewCreated is used, and play() may run before any media is set.
        if (player == null) {
            createPlayer(requireView());
            setVideo();
            player.seekTo(lastPosition);
        }
        player.play();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MENU:
                // The first D-pad or menu press only reveals the controller, for 2 seconds, and is
                // consumed so it does not also act on a control.
                if (!playerView.isControllerFullyVisible()) {
                    playerView.setControllerShowTimeoutMs(2000);
                    playerView.showController();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back first hides a visible controller and is consumed; a second Back falls
                // through to the player view.
                if (playerView.isControllerFullyVisible()) {
                    playerView.hideController();
                    return true;
                }
                break;
        }
        return playerView.dispatchKeyEvent(event);
    }
}
