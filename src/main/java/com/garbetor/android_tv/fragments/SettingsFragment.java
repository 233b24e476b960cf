/*
 * Shows a TV settings screen with a left grid of three fixed entries (language, account, version)
 * and a right area that holds a submenu grid or a text panel. Selecting a left entry unloads the
 * previous entry's right-side content and loads the new one. currentMenuIndex records which entry
 * owns the right side, and each network reply checks it before touching the views. For device
 * sign-in, the account entry requests a link code and shows it with a QR image. It then posts the
 * code every five seconds until a token arrives, stores it and redraws the entry as signed in.
 */
package com.garbetor.android_tv.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.garbetor.android_tv.R;
import com.garbetor.android_tv.models.Channel;
import com.garbetor.android_tv.models.DataViewModel.CheckLinkCodeResponse;
import com.garbetor.android_tv.models.DataViewModel.GenerateLinkCodeResponse;
import com.garbetor.android_tv.models.DataViewModel.GetUserProfileRequest;
import com.garbetor.android_tv.models.DataViewModel.GetUserProfileResponse;
import com.garbetor.android_tv.models.DataViewModel.LinkCodeData;
import com.garbetor.android_tv.models.DataViewModel.UserProfile;
import com.garbetor.android_tv.utils.KeyEventListener;
import com.garbetor.android_tv.utils.Utils;

import java.util.ArrayList;

/**
 * Settings fragment.
 */
public class SettingsFragment extends Fragment implements KeyEventListener {
    private static final String TAG = "SettingsFragment";

    /**
     * Left grid of top-level entries; selection in it, not clicks, switches the right side.
     */
    private GridView menuGridView;
    /**
     * Right grid showing submenuList; clicks on it apply a language or sign out.
     */
    private GridView submenuGridView;
    /**
     * Made visible when showLinkCodeText displays a link code; hidden at start, when the signed-in
     * account view is shown and when account is unloaded.
     */
    private ImageView loginQRImage;
    /**
     * Shared text panel for link-code help, profile lines or version details, depending on the
     * entry; its postDelayed also schedules the polling callbacks.
     */
    private TextView submenuTextView;

    /**
     * Index into settingsList of the entry whose content is on the right; -1 until the first
     * selection, and handlers return early while it is outside the list.
     */
    private int currentMenuIndex = -1;

    /**
     * Top-level entries whose ids choose the branch in loadMenu, unloadMenu and the submenu click
     * handler.
     */
    private final ArrayList<Channel> settingsList = new ArrayList<>();
    /**
     * Backing list of submenuAdapter, changed in place and followed by notifyDataSetChanged so the
     * grid redraws.
     */
    private final ArrayList<Channel> submenuList = new ArrayList<>();
    private SideMenuAdapter submenuAdapter;
    /**
     * Link code from the server, kept across menu switches so returning to account reuses it
     * instead of requesting another; cleared on sign-in. It is also the JSON body of each poll.
     */
    private LinkCodeData linkCode;

    /**
     * Poll delay in milliseconds: 5000 gives five seconds between checks.
     */
    private final long checkLinkCodeInterval = 5000;
    /**
     * Held as a single instance so removeCallbacks in unloadMenu cancels the same Runnable that
     * postDelayed scheduled.
     */
    private final Runnable checkLinkCodeAction = this::checkLinkCode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        menuGridView = view.findViewById(R.id.settings_menu);
        submenuGridView = view.findViewById(R.id.settings_submenu);
        submenuTextView = view.findViewById(R.id.settings_submenu_text);
        loginQRImage = view.findViewById(R.id.settings_login_qr_code);
        // Hidden until a link code is displayed.
        loginQRImage.setVisibility(View.GONE);

        // onViewCreated can run again on the same instance when its view is recreated, so the list
        // is cleared to avoid duplicate entries.
        settingsList.clear();
        settingsList.add(new Channel("language", getString(R.string.menu_language)));
        settingsList.add(new Channel("account", getString(R.string.menu_account)));
        settingsList.add(new Channel("version", getString(R.string.menu_version)));

        // The highlight is drawn only while the submenu grid has focus, so none lingers there
        // after focus goes back to the left grid.
        submenuGridView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                submenuGridView.setSelector(R.drawable.menu_item_round);
            } else {
                submenuGridView.setSelector(android.R.color.transparent);
            }
        });
        submenuAdapter = new SideMenuAdapter(requireContext(), submenuList);
        submenuGridView.setAdapter(submenuAdapter);
        // Clicks apply to the entry at currentMenuIndex; an out-of-range position or an unset
        // index is ignored.
        submenuGridView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (position >= submenuList.size()) {
                return;
            }

            if (currentMenuIndex < 0 || currentMenuIndex >= settingsList.size()) {
                return;
            }

            Channel settingsItem = settingsList.get(currentMenuIndex);
            Channel subMenuItem = submenuList.get(position);
            Log.i(TAG, "Settings sub menu in " + settingsItem.id + " selected: " + subMenuItem.id);

            // Language items carry a locale tag as id, for example "ja-JP", which is handed to
            // Utils.applyLanguage.
            if (settingsItem.id.equals("language")) {
                Utils.applyLanguage(requireContext(), subMenuItem.id);
            }
            else if (settingsItem.id.equals("account") && subMenuItem.id.equals("sign_out")) {
                Utils.setAuthToken(null);
                Utils.removeSettings(requireContext(), Utils.PREF_TOKEN);
                Utils.removeSettings(requireContext(), Utils.PREF_REFRESH_TOKEN);
                Utils.removeSettings(requireContext(), Utils.PREF_REFRESH_DATE);
                Utils.removeSettings(requireContext(), Utils.PREF_USER_ID);
                Utils.removeSettings(requireContext(), Utils.PREF_SIGN_IN_DATE);
                loadMenu(settingsItem.id);
            }
        });

        // When unfocused, the left grid keeps a dimmed selector so the active entry stays marked
        // while the user works in the submenu.
        menuGridView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                menuGridView.setSelector(R.drawable.menu_item_round);
            } else {
                menuGridView.setSelector(R.drawable.menu_item_round_opacity);
            }
        });
        // Driven by selection, so moving the D-pad through the left grid switches the content at
        // once.
        menuGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= settingsList.size()) {
                    return;
                }

                // Reselecting the current entry returns early, so no content is reloaded and no
                // request is repeated.
                if (currentMenuIndex == position) {
                    return;
                }

                Channel settingsItem = settingsList.get(position);
                Log.i(TAG, "Settings menu " + position + " selected: " + settingsItem.id);

                // Example: moving from language (0) to account (1) first runs
                // unloadMenu("language"), which clears and hides the submenu grid, then sets the
                // index to 1 and loads account.
                if (currentMenuIndex >= 0 && currentMenuIndex < settingsList.size()) {
                    Channel previousSettingsItem = settingsList.get(currentMenuIndex);
                    unloadMenu(previousSettingsItem.id);
                }

                currentMenuIndex = position;
                loadMenu(settingsItem.id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SideMenuAdapter settingsMenuAdapter = new SideMenuAdapter(requireContext(), settingsList);
        menuGridView.setAdapter(settingsMenuAdapter);
    }

    /**
     * Load submenu items.
     * @param menuId Settings menu item id.
     */
    void loadMenu(@NonNull String menuId) {
        // Each case fills only the views its entry uses, and unloadMenu hides them again, so the
        // two switches must stay in step when entries change.
        switch (menuId) {
            case "language" -> {
                submenuList.clear();
                // Ids are locale tags later passed to Utils.applyLanguage; each label is written
                // in its own language.
                submenuList.add(new Channel("en-US", "English"));
                submenuList.add(new Channel("zh-TW", "中文正體"));
                submenuList.add(new Channel("zh-CN", "中文简体"));
                submenuList.add(new Channel("ja-JP", "日本語"));
                submenuList.add(new Channel("ko-KR", "한국어"));
                submenuList.add(new Channel("de-DE", "Deutsch"));
                submenuList.add(new Channel("es-ES", "Español"));
                submenuList.add(new Channel("fr-FR", "Français"));
                submenuList.add(new Channel("it-IT", "Italiano"));
                submenuList.add(new Channel("pt-BR", "Português"));
                submenuList.add(new Channel("ru-RU", "Русский"));
                submenuList.add(new Channel("uk-UA", "Українська"));
                submenuList.add(new Channel("vi-VN", "Tiếng Việt"));

                submenuAdapter.notifyDataSetChanged();
                submenuGridView.setVisibility(View.VISIBLE);
            }
            case "account" -> {
                submenuList.clear();
                // A null token means signed out: offer sign in and show a link code, requesting
                // one only when none is held.
                String authToken = Utils.getAuthToken();
                if (authToken == null) {
                    submenuList.add(new Channel("sign_in", getString(R.string.sign_in)));
                    if (linkCode == null) {
                        generateLinkCode();
                    } else {
                        showLinkCodeText();
                    }
                } else {
                    // Signed in: offer sign out and fill the text panel with the profile once that
                    // request replies.
                    submenuList.add(new Channel("sign_out", getString(R.string.sign_out)));
                    showUserProfile();
                    loginQRImage.setVisibility(View.GONE);
                }
                submenuAdapter.notifyDataSetChanged();
                submenuGridView.setVisibility(View.VISIBLE);
                submenuTextView.setVisibility(View.VISIBLE);
            }
            case "version" -> {
                // Version fills only the text panel, with no submenu items.
                submenuTextView.setVisibility(View.VISIBLE);
                showVersion();
            }
        }
    }

    /**
     * Unload submenu items.
     * @param menuId Settings menu item id.
     */
    void unloadMenu(@NonNull String menuId) {
        // Reverses loadMenu for the entry being left by emptying and hiding what it showed.
        switch (menuId) {
            case "language" -> {
                submenuList.clear();
                submenuAdapter.notifyDataSetChanged();
                submenuGridView.setVisibility(View.GONE);
            }
            case "account" -> {
                submenuList.clear();
                submenuAdapter.notifyDataSetChanged();
                submenuGridView.setVisibility(View.GONE);

                submenuTextView.setVisibility(View.GONE);
                submenuTextView.setText("");
                // Cancels any pending poll so the server is not queried while another entry is
                // shown.
                submenuTextView.removeCallbacks(checkLinkCodeAction);
                loginQRImage.setVisibility(View.GONE);
            }
            case "version" -> {
                submenuTextView.setVisibility(View.GONE);
                submenuTextView.setText("");
            }
        }
    }

    /**
     * Generate login link code.
     */
    void generateLinkCode() {
        // Requests a new link code with an empty body, and with an empty string where
        // showUserProfile passes the auth token.
        Utils.postUrl(
                Utils.getApiUrl(Utils.GENERATE_TV_CODE_API),
                "",
                json -> {
                    // On a null reply linkCode stays null, so the next visit to account requests a
                    // code again.
                    if (json == null) {
                        return;
                    }

                    GenerateLinkCodeResponse apiResponse = new Gson().fromJson(json, GenerateLinkCodeResponse.class);
                    // Both fields must be present: access_code is displayed, and the whole object
                    // is posted back on each poll.
                    if (apiResponse == null || apiResponse.data == null || apiResponse.data.access_code == null || apiResponse.data.secret_key == null) {
                        Log.e(TAG, "Failed to get link code: " + json);
                        return;
                    }

                    // Stored before display, because showLinkCodeText reads it after checking that
                    // account is still selected.
                    linkCode = apiResponse.data;
                    showLinkCodeText();
                },
                Utils.CONTENT_TYPE_JSON,
                "");
    }

    /**
     * Show login link code text.
     */
    void showLinkCodeText() {
        // These checks are needed because this also runs from a network reply, and by then the
        // user may have left the account entry.
        if (currentMenuIndex < 0 || currentMenuIndex >= settingsList.size()) {
            return;
        }

        Channel settingItem = settingsList.get(currentMenuIndex);
        if (!settingItem.id.equals("account")) {
            return;
        }

        if (linkCode == null) {
            return;
        }

        // The link-code reply can arrive after the fragment is detached.
        if (getContext() == null) {
            return;
        }

        // Example: with a 6-character code in a 40-character string, the span covers positions 34
        // to 40, so only the code is drawn 1.5 times larger.
        String html = getString(R.string.link_tv_help) + "\n\n" + linkCode.access_code;
        SpannableString spannableString = new SpannableString(html);
        spannableString.setSpan(new RelativeSizeSpan(1.5f), html.length()-linkCode.access_code.length(), html.length(), 0);
        submenuTextView.setText(spannableString, TextView.BufferType.SPANNABLE);

        // Starts the polling cycle; checkLinkCode reposts itself until sign-in succeeds or a new
        // code is requested.
        submenuTextView.postDelayed(checkLinkCodeAction, checkLinkCodeInterval);

        loginQRImage.setVisibility(View.VISIBLE);
    }

    /**
     * Check link code repeatedly until user login.
     */
    void checkLinkCode() {
        // If account is no longer shown or no code is held, the cycle stops here because nothing
        // is reposted.
        if (currentMenuIndex < 0 || currentMenuIndex >= settingsList.size()) {
            return;
        }

        Channel settingItem = settingsList.get(currentMenuIndex);
        if (!settingItem.id.equals("account")) {
            return;
        }

        if (linkCode == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        Log.i(TAG, "Check link code");

        Gson gson = new Gson();
        Utils.postUrl(
                Utils.getApiUrl(Utils.CHECK_TV_CODE_API),
                "",
                json -> {
                    // Context is read again because the fragment may have detached while the
                    // request was in flight.
                    Context replyContext = getContext();
                    if (replyContext == null) {
                        return;
                    }

                    // A null reply, a reply that parses to nothing or one without a result keeps
                    // polling at the same interval.
                    if (json == null) {
                        // Check again.
                        submenuTextView.postDelayed(checkLinkCodeAction, checkLinkCodeInterval);
                        return;
                    }

                    CheckLinkCodeResponse apiResponse = gson.fromJson(json, CheckLinkCodeResponse.class);
                    if (apiResponse == null || apiResponse.result == null) {
                        // Check again.
                        submenuTextView.postDelayed(checkLinkCodeAction, checkLinkCodeInterval);
                        return;
                    }

                    // Code 201000 with data is taken as a successful sign-in; the same code
                    // without data keeps polling.
                    if (apiResponse.result.result_code == 201000) {
                        if (apiResponse.data == null) {
                            // Check again.
                            submenuTextView.postDelayed(checkLinkCodeAction, checkLinkCodeInterval);
                            return;
                        }

                        // Logged in
                        linkCode = null;
                        Utils.setAuthToken(apiResponse.data.token);
                        Utils.saveSettings(replyContext, Utils.PREF_TOKEN, apiResponse.data.token);
                        Utils.saveSettings(replyContext, Utils.PREF_REFRESH_TOKEN, apiResponse.data.refresh_token);
                        Utils.saveSettings(replyContext, Utils.PREF_USER_ID, apiResponse.data.user_id);
                        // Stored in seconds: a System.currentTimeMillis() value of 1,234,567 ms is
                        // stored as 1,234.
                        Utils.saveSettings(replyContext, Utils.PREF_SIGN_IN_DATE, System.currentTimeMillis()/1000);

                        // Rebuilds the account submenu with sign out and the profile, unless the
                        // user has moved to another menu in the meantime.
                        if (settingsList.get(currentMenuIndex).id.equals("account")) {
                            loadMenu("account");
                        }
                    } else {
                        // Code 205083 keeps polling with the same code. Any other code requests a
                        // new one, whose reply replaces linkCode and restarts polling through
                        // showLinkCodeText.
                        if (apiResponse.result.result_code == 205083) {
                            submenuTextView.postDelayed(checkLinkCodeAction, checkLinkCodeInterval);
                        } else {
                            generateLinkCode();
                        }
                    }
                },
                Utils.CONTENT_TYPE_JSON,
                gson.toJson(linkCode));
    }

    /**
     * Show user profile.
     */
    void showUserProfile() {
        Gson gson = new Gson();
        // Creates an empty request from "{}" and fills only user_id, read from settings with an
        // empty-string default.
        GetUserProfileRequest request = gson.fromJson("{}", GetUserProfileRequest.class);
        request.user_id = Utils.getSettings(requireContext(), Utils.PREF_USER_ID, "");
        // Unlike the link-code calls, this passes Utils.getAuthToken() as the second argument.
        Utils.postUrl(
                Utils.getApiUrl(Utils.GET_USER_PROFILE_API),
                Utils.getAuthToken(),
                json -> {
                    if (json == null) {
                        return;
                    }

                    GetUserProfileResponse apiResponse = gson.fromJson(json, GetUserProfileResponse.class);
                    if (apiResponse == null || apiResponse.data == null || apiResponse.data.user_profile == null) {
                        return;
                    }

                    // The reply may arrive after the user has left account, when the text panel
                    // belongs to another entry and must not be overwritten.
                    if (currentMenuIndex < 0 || currentMenuIndex >= settingsList.size()) {
                        return;
                    }

                    Channel settingItem = settingsList.get(currentMenuIndex);
                    if (!settingItem.id.equals("account")) {
                        return;
                    }

                    // Name and email each take a line only when present and non-empty; with
                    // neither, the panel is set to an empty string.
                    StringBuilder sb = new StringBuilder();
                    UserProfile userProfile = apiResponse.data.user_profile;
                    if (userProfile.user_name != null && !userProfile.user_name.isEmpty()) {
                        sb.append(userProfile.user_name);
                        sb.append('\n');
                    }
                    if (userProfile.email != null && !userProfile.email.isEmpty()) {
                        sb.append(userProfile.email);
                        sb.append('\n');
                    }

                    submenuTextView.setText(sb.toString());
                },
                Utils.CONTENT_TYPE_JSON,
                gson.toJson(request));
    }

    /**
     * Show version.
     */
    void showVersion() {
        // Builds lines for app version, Android release and SDK level, manufacturer and model, and
        // screen size in pixels with density in dpi, such as "UI resolution: 1920x1080 (320)".
        StringBuilder sb = new StringBuilder();
        Context context = requireContext();
        // If the package lookup fails, only the app-version line is left out.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("App version: ");
            sb.append(packageInfo.versionName);
            sb.append(" (");
            sb.append(packageInfo.versionCode);
            sb.append(")\n");
        } catch (PackageManager.NameNotFoundException e) {
        }
        sb.append("Android version: ");
        sb.append(Build.VERSION.RELEASE);
        sb.append(" (SDK ");
        sb.append(Build.VERSION.SDK_INT);
        sb.append(")\n");
        sb.append("Model: ");
        sb.append(Build.MANUFACTURER);
        sb.append(" ");
        sb.append(Build.MODEL);
        sb.append("\n");
        sb.append("UI resolution: ");
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sb.append(dm.widthPixels);
        sb.append('x');
        sb.append(dm.heightPixels);
        sb.append(" (");
        sb.append(dm.densityDpi);
        sb.append(")\n");

        submenuTextView.setText(sb.toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The grid fields are null until onViewCreated runs, and before then every key is passed
        // on.
        if (menuGridView != null && submenuGridView != null) {
            // D-pad left from the submenu moves focus back to the left grid and consumes the key;
            // every other case returns false so the caller can handle the key.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (submenuGridView.hasFocus()) {
                    menuGridView.requestFocus();
                    return true;
                }
            }
        }

        return false;
    }
}
