/*
 * Single activity that hosts the home screen and video player fragments in one container, adding
 * the home fragment in onCreate. Launch requests that arrive as DIAL intent extras are picked up
 * in onResume and parsed in handleDialLaunch. The video is then resolved through the shared data
 * view model and handed to playVideoItem, which pushes a player onto the back stack. HDMI audio
 * devices are watched from onCreate until onDestroy, and connect or disconnect flags are pushed
 * into an activity-scoped player view model. Key presses are offered to fragments that implement
 * KeyEventListener before the default handling runs.
 */
package com.garbetor.android_tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.garbetor.android_tv.fragments.HomeFragment;
import com.garbetor.android_tv.fragments.PlayerFragment;
import com.garbetor.android_tv.models.DataViewModel;
import com.garbetor.android_tv.models.PlayerViewModel;
import com.garbetor.android_tv.models.VideoItem;
import com.garbetor.android_tv.utils.KeyEventListener;
import com.garbetor.android_tv.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final String AMZ_DIAL_PARAM = "com.amazon.extra.DIAL_PARAM";
    private static final String AMZ_DIAL_ADDITIONAL_DATA_URL = "com.amazon.extra.DIAL_ADDITIONAL_DATA_URL";
    /**
     * Set only on API 23 and later. handleHDMIDisconnect runs once and takes one branch, so after
     * onCreate exactly one of this and hdmiReceiver is non-null, and onDestroy relies on that to
     * undo the right registration.
     */
    private AudioDeviceCallback audioDeviceCallback;
    private BroadcastReceiver hdmiReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Unlike the attempt in attachBaseContext, an exception from this load is not caught.
        Utils.loadSettings(getBaseContext());
        handleHDMIDisconnect();

        // Create the home fragment when the activity is initialized
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added without a back stack entry, so it stays as the base that player entries are pushed
        // over and popped back to.
        HomeFragment fragment = new HomeFragment();
        transaction.add(R.id.fragment_container_view, fragment);
        transaction.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so settings are loaded here ahead of wrapping the context with the
        // language setting. Any exception from that load is ignored, so the context is still
        // attached.
        try {
            Utils.loadSettings(newBase);
        } catch (Exception ignored) {}
        super.attachBaseContext(Utils.attachLanguageToContext(newBase));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the next onResume read the DIAL extras of this newest
        // launch, not those of the intent that first started the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // DIAL extras are checked on every resume. Nothing happens unless the param extra is
        // present, and it is removed once read so a later resume does not launch again.
        String dialParam = intent.getStringExtra(AMZ_DIAL_PARAM);
        if (dialParam != null) {
            intent.removeExtra(AMZ_DIAL_PARAM);
            String dialAdditionalDataUrl = intent.getStringExtra(AMZ_DIAL_ADDITIONAL_DATA_URL);
            handleDialLaunch(dialParam, dialAdditionalDataUrl);
        }
    }

    /**
     * Splits dialParam into ampersand-separated key=value pairs; for example
     * "dial_ver=1&video_id=abc" maps dial_ver to 1 and video_id to abc. Pieces without "=" are
     * dropped, the split limit of 2 keeps any further "=" inside the value, and a repeated key
     * keeps its last value. It goes on only when dial_ver is exactly "1" and video_id is present.
     */
    void handleDialLaunch(String dialParam, String dialAdditionalDataUrl) {
        Log.i(TAG, "Received dial param: " + dialParam);
        HashMap<String, String> params = new HashMap<>();
        for (String param : dialParam.split("&")) {
            String[] keyValue = param.split("=", 2);
            if (keyValue.length == 2) {
                params.put(keyValue[0], keyValue[1]);
            }
        }
        if (!Objects.equals(params.get("dial_ver"), "1")) return; // Not supported
        String videoID = params.get("video_id");
        if (videoID == null) return; // Missing id

        // Scoped to this activity, so it is the same instance HomeFragment gets through
        // requireActivity. The video detail arrives through the callback, and only a non-null item
        // starts playback.
        DataViewModel model = new ViewModelProvider(this).get(DataViewModel.class);
        model.loadVideoDetail(videoID, videoItem -> {
            if (videoItem == null) return; // Failed to load video item
            playVideoItem(videoItem);
        });

        // Sent whenever a URL is supplied, whether or not the video detail load succeeds. No
        // response callback is passed, so the result is not handled here.
        if (dialAdditionalDataUrl != null) {
            String body = "brand=Amazon&model=" + Build.MODEL;
            Utils.postUrl(dialAdditionalDataUrl, null, null, "application/x-www-form-urlencoded", body);
        }
    }

    /**
     * Both this method and HomeFragment's click handler name their back stack entry "player", and
     * that name is what the check below matches.
     */
    void playVideoItem(VideoItem videoItem) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // If the player fragment is already in the back stack, just pop it to remove duplicated play
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String fragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (Objects.equals(fragmentTag, "player")) {
                // Popping reverses the earlier player transaction: it removes that player and
                // re-shows what it hid. The loop below hides those fragments again, so only one
                // player entry stays on the stack.
                fragmentManager.popBackStackImmediate();
            }
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Visible fragments are hidden rather than removed, so they keep their state and come back
        // when Back pops this entry.
        for (Fragment frag : fragments) {
            if (frag.isVisible()) {
                transaction.hide(frag);
            }
        }
        PlayerFragment playerFragment = new PlayerFragment(videoItem);
        transaction.add(R.id.fragment_container_view, playerFragment);
        transaction.addToBackStack("player");
        transaction.commit();
    }

    void handleHDMIDisconnect() {
        // Activity-scoped, so fragments that request PlayerViewModel from this activity see the
        // flags set here.
        final PlayerViewModel playerViewModel = new ViewModelProvider(this).get(PlayerViewModel.class);
        if (Build.VERSION.SDK_INT >= 23) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    // If the HDMI device is added, send a false flag for the isHDMIDisconnected liveData
                    for (AudioDeviceInfo device : addedDevices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_HDMI) {
                            playerViewModel.setHDMIDisconnected(false);
                        }
                    }
                }
                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    // If the HDMI device is removed, send a true flag for the isHDMIDisconnected liveData
                    for (AudioDeviceInfo device : removedDevices) {
                        if (device.getType() == AudioDeviceInfo.TYPE_HDMI) {
                            playerViewModel.setHDMIDisconnected(true);
                        }
                    }
                }
            };
            // With a null handler the callbacks run on the main looper's thread.
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        } else {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            hdmiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra yields -1, which counts as connected; only state 0 marks
                    // HDMI as disconnected.
                    int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                    playerViewModel.setHDMIDisconnected(state == 0);
                }
            };
            registerReceiver(hdmiReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what handleHDMIDisconnect registered in onCreate.
        if (audioDeviceCallback != null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterAudioDeviceCallback(audioDeviceCallback);
        }
        if (hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Fragments get the key in the fragment manager's order, and the first one to return true
        // consumes it. Hidden fragments are included, so each listener must check its own focus
        // before claiming a key.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment frag : fragments) {
            if (frag instanceof KeyEventListener) {
                if (((KeyEventListener)frag).onKeyDown(keyCode, event)) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
