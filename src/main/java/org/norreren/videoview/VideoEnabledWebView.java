/*
 * A WebView subclass that adds only the two-argument constructor, which lets layout XML inflate
 * it.
 */
package org.norreren.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the web screen; its fullscreen video is handled by VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
