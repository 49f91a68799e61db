/*
 * Shows a web page, given in the "link" intent extra, in a WebView that can play video full
 * screen, answers a file chooser request held by its chrome client, and hands downloads to the
 * system DownloadManager. loadData hides the page, shows a spinner and loads the URL with a lan
 * query parameter. During the load, InsideWebViewClient records main-frame errors in hasErr, and
 * onPageFinished then reveals either the page or the error text. The lifecycle methods pause,
 * resume and stop the WebView and its video.
 */
package org.norreren.childhotline;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.norreren.lib.LocalActivity;
import org.norreren.lib.Res;
import org.norreren.videoview.VideoEnabledWebChromeClient;
import org.norreren.videoview.VideoEnabledWebView;

public class VideoWebViewActivity extends LocalActivity {
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    ProgressDialog pd;
    /**
     * Set by the error callbacks during a load and read in onPageFinished. loadData resets it
     * before each new load.
     */
    boolean hasErr = false;
    private TextView textErr;
    private final static int FILECHOOSER_RESULTCODE=1;
    private ValueCallback<Uri> mUploadMessage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE)
        {
            // The pending callback is taken from the chrome client's uploadMsg. When that is null,
            // there is no request to answer.
            mUploadMessage = webChromeClient.uploadMsg;
            if (null == mUploadMessage) return;
            // A cancelled chooser or missing data gives null, which still answers the request, so
            // the page's file input is not left waiting.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            // Cleared so that the same callback is never answered twice.
            mUploadMessage = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_web_view);
        enableShare = true;

        textErr = findViewById(R.id.textErr);
        webView = findViewById(R.id.webView);

        // Make sure JavaScript is enabled if you want video or audio to work
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled (true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setAppCacheEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired and goes to the
        // network only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        // Initialize the VideoEnabledWebChromeClient and set event handlers
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        // mUploadMessage is still null at this point. The chrome client keeps its own uploadMsg,
        // which onActivityResult reads later.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView, mUploadMessage, this)
        {
            // Load progress is ignored, and the spinner from loadData is closed by the page
            // callbacks instead.
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
            }
        };
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                // Hide the action bar and keep the screen on while in full screen
                if (fullscreen)
                {
                    getSupportActionBar().hide();
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
                else
                {
                    getSupportActionBar().show();
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // Clearing with &= ~ removes only these two flags and keeps any others set on
                    // the window.
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }

            }
        });
        webView.setWebChromeClient(webChromeClient);
        // Call private class InsideWebViewClient
        webView.setWebViewClient(new InsideWebViewClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are handed to the system DownloadManager and saved in the public
                // Downloads folder under the guessed file name. It takes only http and https, so a
                // page's blob: or data: download is not started.
                if (!URLUtil.isNetworkUrl(url))
                    return;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription("Download file...");
                // Both the title and the saved file name come from URLUtil.guessFileName, which
                // uses the content disposition and MIME type before falling back to the URL.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));

                request.allowScanningByMediaScanner();
                // The download's notification shows while it runs and stays after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show(); //Notify user
            }
        });
        // onInflate runs after the layout, the WebView clients and the enableShare flag have all
        // been set up, and the first load follows.
        super.onInflate();
        loadData();
    }
    /**
     * Reloads the intent's link from the start, which resets the error state and shows the spinner
     * again.
     */
    public void tryAgain(View view){
        loadData();
    }
    public void loadData(){
        loadData(getIntent().getStringExtra("link"));
    }
    /**
     * Appends the language as a query parameter, using "zg" when Res.isZawgyi returns true and
     * "mm" otherwise. For example, /page becomes /page?lan=mm, and /page?a=1 becomes
     * /page?a=1&lan=zg.
     */
    public void loadData(String uri){
        webView.setVisibility(View.INVISIBLE);
        textErr.setVisibility(View.INVISIBLE);
        hasErr = false;
        pd = ProgressDialog.show(this, null, null);
        pd.setContentView(new ProgressBar(this));
        pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog cannot be cancelled, so the spinner stays until onPageFinished or
        // onReceivedHttpError dismisses it.
        pd.setCancelable(false);
        pd.show();
        String _lan ="mm";
        if(Res.isZawgyi(VideoWebViewActivity.this)){
            _lan ="zg";
        }
        if(uri.contains("?"))
            uri = uri+"&lan="+_lan;
        else
            uri = uri +"?lan="+_lan;
        webView.loadUrl(uri);
    }
    @Override
    public void onBackPressed() {
        // Notify webChromeClient that the 'Back' key was pressed
        if (!webChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                webView.destroy();
                super.onBackPressed();
            }
        }
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops any playing video when the activity leaves the screen.
        webChromeClient.stopVideo();
    }

    @Override
    protected void onPause() {
        // WebView.onPause is looked up by reflection, so the call compiles and runs even where the
        // platform has no public method. Any exception from the lookup or the call is swallowed,
        // and super.onPause still runs.
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Loads the policy page in this same WebView, with the same spinner and language parameter as
     * any other load.
     */
    public void privacy(View view){
        loadData("https://app.example/privacypolicy/");
    }

    private class InsideWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Calls a function that the page itself must define. On a page without it, the call
            // fails only inside JavaScript.
            webView.loadUrl("javascript:showContentOnly();");
            // hasErr can only have been set by the onReceivedError overloads. An HTTP error status
            // does not set it, so such a page is still revealed.
            if(hasErr){
                webView.setVisibility(View.INVISIBLE);
                textErr.setVisibility(View.VISIBLE);
                if(pd!=null)
                    pd.dismiss();
            }
            else {
                textErr.setVisibility(View.INVISIBLE);

                // The page stays hidden and the spinner stays up for 100 ms after the load
                // finishes and after the showContentOnly() call has been issued.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(pd!=null)
                            pd.dismiss();
                        webView.setVisibility(View.VISIBLE);
                    }
                },100);
            }


        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every web link opens in this WebView instead of an external browser. Other links, such
            // as tel: or mailto:, go to the app that handles them, if there is one.
            if (!URLUtil.isNetworkUrl(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Links that no installed app can open are dropped, and true is still returned, so
                // the WebView does not try to load them.
                if (QRActivity.isAvailable(VideoWebViewActivity.this, intent))
                    startActivity(intent);
                return true;
            }
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // This callback also fires for failed subresources, which leave the page shown.
            if (request.isForMainFrame())
                hasErr = true;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Before API 23 only this overload is called, and only for the page itself.
            hasErr = true;
        }
        @Override
        public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse) {
            // An HTTP error on any resource closes the spinner early, but the page stays hidden
            // until onPageFinished reveals it.
            super.onReceivedHttpError(view, request, errorResponse);
            if(pd != null)
                pd.dismiss();
        }
    }
}
