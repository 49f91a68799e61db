/*
 * The activity builds this client from its own views, sets it on the WebView, and forwards back
 * presses to onBackPressed. It also passes chooser results with FILECHOOSER_RESULTCODE to
 * uploadMsg. videoView and videoViewCallback are set together on entering fullscreen and cleared
 * together on leaving it, and that pair is the only fullscreen state.
 */
package org.norreren.videoview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows a page's fullscreen video in videoLayout in place of nonVideoView, and tells the
 * ToggledFullscreenCallback when fullscreen starts and ends. A page's file input opens a chooser
 * on the activity under FILECHOOSER_RESULTCODE; the chosen file is handed to uploadMsg.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    /**
     * The activity's onActivityResult has to match this code to route a chooser result to
     * uploadMsg.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;

    private final View nonVideoView;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final WebView webView;
    private final Activity activity;
    /**
     * The page's callback for the file chooser that is open, or null when none is.
     */
    public ValueCallback<Uri> uploadMsg;

    private View videoView;
    /**
     * The WebView's callback for the current fullscreen view; it must be told once when that view
     * goes away.
     */
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoView, ViewGroup videoLayout, View loadingView,
                                       WebView webView, ValueCallback<Uri> uploadMsg, Activity activity) {
        this.nonVideoView = nonVideoView;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
        this.uploadMsg = uploadMsg;
        this.activity = activity;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null) {
            // Already fullscreen: the new view is refused.
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE, not GONE, so the page keeps its size while it is hidden.
        nonVideoView.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        // The listener is optional; without one, fullscreen still switches, only nobody is told.
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    /**
     * Called by the page when it leaves fullscreen, and by this class when the user does.
     */
    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        // Kept in a local so the fields can be cleared before the callback runs.
        CustomViewCallback callback = videoViewCallback;
        // The hide steps run in the reverse order of onShowCustomView, so the page is visible
        // again before the WebView is told.
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoView.setVisibility(View.VISIBLE);
        videoView = null;
        videoViewCallback = null;
        // Cleared first, so the WebView's own call back into onHideCustomView does nothing.
        callback.onCustomViewHidden();
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Leaves fullscreen when a video is shown, and says whether it did.
     */
    public boolean onBackPressed() {
        if (videoView == null) {
            return false;
        }
        // The WebView is told through the same path as when the page leaves fullscreen itself.
        onHideCustomView();
        return true;
    }

    /**
     * Leaves fullscreen and pauses every video of the page.
     */
    public void stopVideo() {
        onHideCustomView();
        // A javascript: URL runs the script in the loaded page without navigating away, and pauses
        // each video element in turn.
        webView.loadUrl("javascript:Array.prototype.forEach.call(document.getElementsByTagName('video'),function(v){v.pause();});");
    }

    @Override
    public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // Adapts the single-Uri uploadMsg to the array callback the WebView gives: a chosen Uri u
        // arrives as {u}, and null arrives as null, which the WebView reads as a cancelled choice.
        uploadMsg = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
            }
        };
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // The result comes back to the activity, not to this client, which is why uploadMsg is
        // public.
        activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
        // Returning true promises the WebView that filePathCallback will be called. Until it is,
        // the page gets no answer.
        return true;
    }
}
