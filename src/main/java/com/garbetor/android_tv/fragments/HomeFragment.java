/*
 * Home screen with a side menu of channels beside a paged grid of videos, plus a settings pane
 * shown in place of the grid. The menu starts with three fixed entries (settings, home, recent),
 * followed by channels observed from the activity-scoped DataViewModel. Selecting an entry either
 * swaps in the settings fragment or resets the videoList paging state and fetches that channel's
 * first page. fetchNextVideoPage runs once on view creation and again whenever the grid selection
 * nears the end of the loaded items. Clicking a video hides this fragment and pushes a player onto
 * the activity's back stack, and D-pad left and right move focus between menu and content.
 */
package com.garbetor.android_tv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.garbetor.android_tv.R;
import com.garbetor.android_tv.models.Channel;
import com.garbetor.android_tv.models.DataViewModel;
import com.garbetor.android_tv.models.VideoItem;
import com.garbetor.android_tv.models.VideoList;
import com.garbetor.android_tv.utils.KeyEventListener;
import com.garbetor.android_tv.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements KeyEventListener {
    private static final String TAG = "HomeFragment";
    /**
     * Positions of the fixed menu entries; they match the order in which onViewCreated adds them
     * to defaultMenuItems.
     */
    private static final int settingsMenuIndex = 0;
    private static final int homeMenuIndex = 1;
    private final ArrayList<Channel> defaultMenuItems = new ArrayList<>();
    /**
     * Fixed entries first, then loaded channels; menu positions index straight into this list.
     */
    private ArrayList<Channel> channelList;
    /**
     * Starts at the home entry, which is the channel the first fetchNextVideoPage call loads.
     */
    private int currentMenuIndex = 1;
    private SideMenuAdapter sideMenuAdapter;
    private VideosAdapter videosAdapter;
    /**
     * Paging state of the grid. list holds the loaded items, and internal_id names the channel
     * they belong to. start_key is the key of the next page: the empty string fetches the first
     * page and also tells the selection listener there is nothing more, while null stops
     * fetchNextVideoPage entirely. loading_key is non-null while a request is pending. The list is
     * only cleared and appended in place, never replaced.
     */
    private VideoList videoList;
    private ImageView loadingImage;
    private GridView menuGridView;
    private GridView videoGridView;
    private FragmentContainerView fragmentContainer;
    private SettingsFragment settingsFragment;
    private DataViewModel dataViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        defaultMenuItems.add(new Channel("settings", getString(R.string.menu_settings)));
        defaultMenuItems.add(new Channel("home", getString(R.string.menu_home)));
        defaultMenuItems.add(new Channel("recent", getString(R.string.menu_recent)));
        channelList = new ArrayList<>(defaultMenuItems);
        loadingImage = view.findViewById(R.id.home_loading_image);

        menuGridView = view.findViewById(R.id.home_menu);
        videoGridView = view.findViewById(R.id.home_grid);
        fragmentContainer = view.findViewById(R.id.home_fragment_container);
        settingsFragment = new SettingsFragment();

        // A language code beginning with "zh-" swaps in the localized logo.
        if (Utils.getLanguage().startsWith("zh-")) {
            ImageView logoImage = view.findViewById(R.id.home_logo);
            logoImage.setImageResource(R.drawable.syzp_logo_zh);
        }

        videoList = new VideoList();
        videoList.list = new ArrayList<>();
        videoList.start_key = "";
        videoList.internal_id = "home";
        videoList.loading_key = null;
        videoList.loading_page = 0;
        // displayChannels creates sideMenuAdapter, which the channel observer below updates, so it
        // has to run before observing starts.
        displayChannels();
        long startTime = System.nanoTime();
        dataViewModel = new ViewModelProvider(requireActivity()).get(DataViewModel.class);
        dataViewModel.getChannels().observe(getViewLifecycleOwner(), channels -> {
            long channelsLoadTime = (System.nanoTime() - startTime) / 1000000L;
            Log.i(TAG, "Channels loaded in " + channelsLoadTime + " ms");
            // Each emission first trims channelList back to the fixed entries, so repeated or
            // empty results replace the loaded channels rather than add to them.
            while (channelList.size() > defaultMenuItems.size()) {
                channelList.remove(channelList.size() - 1);
            }
            if (channels != null && !channels.isEmpty()) {
                channelList.addAll(channels);
            }
            sideMenuAdapter.notifyDataSetChanged();
            // Keep the loading image visible for at least this many milliseconds
            long minLoadingTime = 750;
            // The fade is delayed by the remainder of 750 ms: a load of 200 ms hides the image 550
            // ms later, while a load of 900 ms hides it at once.
            if (channelsLoadTime < minLoadingTime) {
                new Handler().postDelayed(this::hideLoadingImage, minLoadingTime - channelsLoadTime);
            } else {
                hideLoadingImage();
            }
        });
        dataViewModel.loadChannels();
        // The home page does not wait for channels, because channelList already holds the fixed
        // home entry at currentMenuIndex.
        fetchNextVideoPage();
        refreshAuthToken();
    }

    void displayChannels() {
        sideMenuAdapter = new SideMenuAdapter(requireContext(), channelList);
        menuGridView.setAdapter(sideMenuAdapter);

        // Runs once after the menu's first layout, then removes itself, so the initial selection
        // and the listeners are set only once the menu has children.
        menuGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i(TAG, "Side menu finished layout");
                menuGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Set default menu index, HOME = 1
                try {
                    menuGridView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                } catch (Exception ignored) {
                    // Used only when dispatching the synthetic key throws.
                    menuGridView.setSelection(homeMenuIndex);
                }

                menuGridView.setOnFocusChangeListener((view, hasFocus) -> menuGridView.setSelector(hasFocus ? R.drawable.menu_item_round : R.drawable.menu_item_round_opacity));
                menuGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position >= channelList.size()) return; // Loading item
                        if (currentMenuIndex == position) return;
                        Channel channel = channelList.get(position);
                        Log.i(TAG, "Channel " + position + " selected: " + channel.name);
                        // Leaving the settings entry removes its fragment, so the same
                        // SettingsFragment instance can be added again next time.
                        if (currentMenuIndex == settingsMenuIndex) {
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.remove(settingsFragment);
                            transaction.commit();
                        }
                        currentMenuIndex = position;
                        if (position == settingsMenuIndex) {
                            videoGridView.setVisibility(View.GONE);
                            fragmentContainer.setVisibility(View.VISIBLE);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(R.id.home_fragment_container, settingsFragment);
                            transaction.commit();
                        } else {
                            videoGridView.setVisibility(View.VISIBLE);
                            fragmentContainer.setVisibility(View.GONE);
                        }
                        // Only a grid showing a different channel is reset. Going from home to
                        // recent clears the list and fetches recent's first page. Returning to
                        // home from settings finds internal_id still "home" and keeps the loaded
                        // list. A late result for the old channel is then dropped by the
                        // internal_id check in fetchNextVideoPage.
                        if (videoGridView.getVisibility() == View.VISIBLE && !videoList.internal_id.equals(channel.id)) {
                            videoList.list.clear();
                            videoList.start_key = "";
                            videoList.internal_id = channel.id;
                            videoList.loading_key = null;
                            videoList.loading_page = 0;
                            // The adapter is null until the first page has arrived and
                            // displayVideos has run.
                            if (videosAdapter != null) videosAdapter.notifyDataSetChanged();
                            fetchNextVideoPage();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });
    }

    /**
     * Called for the first successful page load; later pages only notify the existing adapter.
     * Returns without binding when the fragment has no context.
     */
    void displayVideos() {
        Context context = getContext();
        if (context == null) return;
        videosAdapter = new VideosAdapter(context, videoGridView, videoList.list);
        videoGridView.setAdapter(videosAdapter);

        videoGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i(TAG, "Video grid finished layout");
                videoGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Focus moves to the grid once its first page has laid out.
                videoGridView.requestFocus();
                videoGridView.setOnFocusChangeListener((view, hasFocus) -> videoGridView.setSelector(hasFocus ? R.drawable.video_item_round : android.R.color.transparent));
                // The "player" back stack name is what MainActivity.playVideoItem matches when it
                // replaces an existing player.
                videoGridView.setOnItemClickListener((parent, view, position, id) -> {
                    if (position >= videoList.list.size()) return; // Loading item
                    VideoItem videoItem = videoList.list.get(position);
                    Log.i(TAG, "Video " + position + " selected: " + videoItem.title);
                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    transaction.hide(HomeFragment.this);
                    PlayerFragment playerFragment = new PlayerFragment(videoItem);
                    transaction.add(R.id.fragment_container_view, playerFragment);
                    transaction.addToBackStack("player");
                    transaction.commit();
                });
                videoGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Remembers the cell that last showed its details. On the first selection the
                    // first child stands in for it, so the initially highlighted cell is reset
                    // too.
                    private View previousView = null;
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (previousView == null) previousView = videoGridView.getChildAt(0);
                        if (previousView != null) {
                            TextView previousPlayText = previousView.findViewById(R.id.program_length);
                            if (previousPlayText != null) previousPlayText.setVisibility(View.GONE);
                            TextView previousDateText = previousView.findViewById(R.id.program_date);
                            if (previousDateText != null) previousDateText.setVisibility(View.GONE);
                            TextView previousText = previousView.findViewById(R.id.program_title);
                            if (previousText != null) previousText.setTextColor(getResources().getColor(R.color.white_menu));
                        }
                        previousView = view;
                        // Length and date appear only on the selected cell, and only when they
                        // have text. Its title turns white while the previous cell's title goes
                        // back to the menu colour.
                        TextView playTime = view.findViewById(R.id.program_length);
                        playTime.setVisibility(playTime.getText().length() > 0 ? View.VISIBLE : View.GONE);
                        TextView dateText = view.findViewById(R.id.program_date);
                        dateText.setVisibility(dateText.getText().length() > 0 ? View.VISIBLE : View.GONE);
                        TextView textView = previousView.findViewById(R.id.program_title);
                        textView.setTextColor(getResources().getColor(R.color.white));

                        if (videoList.start_key.isEmpty()) return; // No more items available
                        if (videoList.loading_key != null) return; // Already loading
                        // A next page is requested when the selection comes within the last nine
                        // loaded items: with 30 items, positions 21 to 29 trigger it and position
                        // 20 does not.
                        if (position < videoList.list.size() - 9) return;
                        fetchNextVideoPage();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });
    }

    void hideLoadingImage() {
        // Does nothing once an earlier fade has finished and removed the image.
        if (loadingImage == null) return;
        if (loadingImage.getVisibility() == View.GONE) return;
        // Fades from opaque to transparent over 500 ms, speeding up towards the end, and only then
        // removes the image from layout.
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                loadingImage.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        loadingImage.startAnimation(fadeOut);
    }

    void fetchNextVideoPage() {
        String fetchKey = videoList.start_key;
        if (fetchKey == null) return;
        // loading_key is set before the request, so the selection listener won't start a second
        // page while this one is pending. loading_page counts requests and appears in the log.
        videoList.loading_key = fetchKey;
        videoList.loading_page++;
        if (currentMenuIndex >= channelList.size()) return;
        Channel currentChannel = channelList.get(currentMenuIndex);
        long startTime = System.nanoTime();
        // The lambda parameter shadows the field, so the field is reached through this.videoList.
        // A failed load clears loading_key so that a later selection can retry. A result whose
        // internal_id differs belongs to a channel the user has left, and it is dropped.
        dataViewModel.loadVideosByChannel(currentChannel.id, fetchKey, videoList -> {
            if (videoList == null || videoList.list == null) {
                this.videoList.loading_key = null;
                return;
            }
            if (!this.videoList.internal_id.equals(videoList.internal_id)) return; // Outdated list
            this.videoList.loading_key = null;
            long videosLoadTime = (System.nanoTime() - startTime) / 1000000L;
            Log.i(TAG, "Videos loaded in " + videosLoadTime + " ms, channel " + currentChannel.id + ", page " + this.videoList.loading_page + ", fetched " + videoList.list.size());
            // The next key comes from the response, so an empty or null key returned here ends
            // paging as described on the videoList field.
            this.videoList.start_key = videoList.start_key;
            this.videoList.list.addAll(videoList.list);
            if (videosAdapter == null) {
                displayVideos();
            } else {
                videosAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Extends the stored auth token once at least seven days (604800 s) have passed since the last
     * refresh, or since sign-in if no refresh is recorded. With no token or neither date stored it
     * does nothing. Dates are seconds since the epoch; for example, a sign-in at 1000000 checked
     * at 1700000 is 700000 s old and triggers a refresh.
     */
    void refreshAuthToken() {
        String authToken = Utils.getAuthToken();
        if (authToken == null) return;
        Context context = requireContext();
        long refreshDate = Utils.getSettings(context, Utils.PREF_REFRESH_DATE, 0L);
        if (refreshDate == 0) {
            refreshDate = Utils.getSettings(context, Utils.PREF_SIGN_IN_DATE, 0L);
        }
        if (refreshDate == 0) return;
        long currentDate = System.currentTimeMillis() / 1000L;
        if (currentDate - refreshDate < 7 * 24 * 60 * 60) return; // Refresh every 7 days
        // The response is parsed as JSON and accepted only if it holds both a token and a refresh
        // token. The new token goes to Utils.setAuthToken and is saved together with the refresh
        // token and a new refresh date, which restarts the seven-day wait. The context is looked
        // up again because the fragment may be detached when the response arrives.
        Utils.postUrl(Utils.getApiUrl(Utils.EXTEND_TOKEN_API), authToken, response -> {
            Context ctx = getContext();
            if (ctx == null) return;
            if (response == null) return;
            Gson gson = new Gson();
            DataViewModel.ExtendTokenResponse extendTokenResponse = gson.fromJson(response, DataViewModel.ExtendTokenResponse.class);
            if (extendTokenResponse == null || extendTokenResponse.data == null ||
                extendTokenResponse.data.token == null || extendTokenResponse.data.refresh_token == null) {
                Log.e(TAG, "Failed to extend token: " + response);
                return;
            }
            Utils.setAuthToken(extendTokenResponse.data.token);
            Utils.saveSettings(ctx, Utils.PREF_TOKEN, extendTokenResponse.data.token);
            Utils.saveSettings(ctx, Utils.PREF_REFRESH_TOKEN, extendTokenResponse.data.refresh_token);
            Utils.saveSettings(ctx, Utils.PREF_REFRESH_DATE, System.currentTimeMillis() / 1000L);
        }, Utils.CONTENT_TYPE_JSON, "");
    }

    /**
     * Returns false until the views are bound. While the settings pane has focus, its
     * KeyEventListener children get the key first. Left moves focus from the grid or settings pane
     * to the menu, and right moves it from the menu to whichever pane the current entry shows.
     * Other keys return false so the activity's default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (menuGridView == null || videoGridView == null || fragmentContainer == null) return false;
        if (fragmentContainer.hasFocus()) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment frag : fragments) {
                if (frag instanceof KeyEventListener) {
                    if (((KeyEventListener)frag).onKeyDown(keyCode, event)) {
                        return true;
                    }
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (videoGridView.hasFocus() || fragmentContainer.hasFocus())) {
            menuGridView.requestFocus();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && menuGridView.hasFocus()) {
            if (currentMenuIndex == settingsMenuIndex) {
                fragmentContainer.requestFocus();
            } else {
                videoGridView.requestFocus();
            }
            return true;
        }
        return false;
    }

    /**
     * Runs when this fragment is shown again, for example after Back pops a player entry that hid
     * it; focus then returns to the video grid.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && videoGridView != null) {
            videoGridView.requestFocus();
        }
    }
}
