/*
 * Shows one web page in a bare WebView that is the fragment's whole view; the address is the
 * shared SatWebClient's OEM URL for the contact-us path.
 */
package com.syvavio.android.sva2.ui.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavio.sat.SatWebClient;

/**
 * The OEM's contact page from the SAT server, in a web view.
 */
public class ContactUsFragment extends Fragment {

    public static ContactUsFragment newFragment() {
        return new ContactUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(SatWebClient.getInstance()
                .getOemUrlFor(SatWebClient.OEM_URL_PATH_CONTACT_US).getFullUrl());
        return webView;
    }
}
