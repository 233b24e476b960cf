/*
 * Shows a web page in a fragment: after inflation it finds the layout's WebView, clears its cache
 * and loads a fixed address.
 */
package com.garbetor.android_tv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garbetor.android_tv.R;

/**
 * Web page fragment.
 */
public class WebFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        WebView webView = view.findViewById(R.id.browser);
        // Passing true also drops disk-cached files, so each new view loads the page from the
        // network.
        webView.clearCache(true);
        webView.loadUrl("https://example.com");
    }
}
