package com.caldanor.igm.support;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every URL that any WebView is given, in order, for the tests and the start. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {

    public static final List<String> LOADED = new CopyOnWriteArrayList<>();

    // ShadowWebView.loadUrl(url) comes here too
    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        LOADED.add(url);
        super.loadUrl(url, headers);
    }
}
