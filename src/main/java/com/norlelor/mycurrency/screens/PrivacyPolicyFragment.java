/*
 * Shows the privacy policy web page in a WebView. The page URL is read from the remote config key
 * privacy_policy_url each time the view is created, so it follows the currently active config
 * value. The plain WebViewClient keeps link navigation inside the view, JavaScript stays at the
 * WebView default of disabled, and onCreate opts into the options menu.
 */
package com.norlelor.mycurrency.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrencylite.R;

/**
 * The fragment to display the privacy policy webpage
 **/

public class PrivacyPolicyFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        WebView webview = rootView.findViewById(R.id.webview_main);

        String privacy_url = FirebaseRemoteConfig.getInstance().getString("privacy_policy_url");

        webview.loadUrl(privacy_url);

        webview.setWebViewClient(new WebViewClient());

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }
}
