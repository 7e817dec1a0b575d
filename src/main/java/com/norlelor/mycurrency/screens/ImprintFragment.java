/*
 * Shows a bundled HTML imprint page from the app's assets in a WebView. It inflates the shared web
 * view layout, loads the asset URL, sets a plain WebViewClient so link navigation stays inside the
 * view rather than opening a browser, and enables JavaScript; onCreate opts the fragment into the
 * options menu.
 */
package com.norlelor.mycurrency.screens;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.norlelor.mycurrencylite.R;

/**
 * The fragment to display the imprint page
 **/

public class ImprintFragment extends Fragment {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        WebView webview = rootView.findViewById(R.id.webview_main);

        webview.loadUrl("file:///android_asset/html/imprint.html");
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }
}
