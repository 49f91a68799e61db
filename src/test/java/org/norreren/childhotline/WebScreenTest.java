/*
 * Drives VideoWebViewActivity under Robolectric through its WebView, covering the language-tagged
 * page load behind a spinner, retry after a failed load, back navigation, fullscreen video,
 * downloads, file choosing and sharing. Before each test, open selects the "mm" language, launches
 * the activity with LINK as its "link" extra, and keeps the controller, activity, WebView and
 * WebView shadow in fields. Tests call the clients the activity registered on the WebView
 * (WebViewClient, WebChromeClient, download listener) directly and read the effects back from the
 * shadows. Within a test the steps depend on order, because each event acts on the state the
 * earlier events left behind.
 */
package org.norreren.childhotline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.norreren.childhotline.TestSupport.chooseLanguage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * LINK already has a query string, so the expected URLs add the language as "&lan=zg" and not
     * as "?lan=zg".
     */
    private static final String LINK = "https://app.example/news?id=3";
    private ActivityController<VideoWebViewActivity> controller;
    private VideoWebViewActivity web;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void open() {
        // With "mm" chosen, every page URL below carries lan=zg.
        chooseLanguage("mm");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoWebViewActivity.class).putExtra("link", LINK);
        // setup() runs create, start and resume, so the first page load and its spinner are
        // already in place when a test begins.
        controller = Robolectric.buildActivity(VideoWebViewActivity.class, intent).setup();
        web = controller.get();
        webView = web.findViewById(R.id.webView);
        page = shadowOf(webView);
    }

    @Test
    public void pageLoadsWithItsLanguageBehindASpinnerAndAFailedLoadCanBeRetried() {
        // The first load adds the language parameter, and the WebView stays INVISIBLE behind the
        // spinner dialog until the page is finished.
        assertEquals(LINK + "&lan=zg", page.getLastLoadedUrl());
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        WebViewClient client = page.getWebViewClient();
        // The four-argument onReceivedError reports a failure of the page URL itself; the error
        // text appears only after onPageFinished, which also closes the spinner.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", LINK); // the page itself
        client.onPageFinished(webView, LINK);
        View textErr = web.findViewById(R.id.textErr);
        assertEquals(View.VISIBLE, textErr.getVisibility());
        assertFalse(spinner.isShowing());

        // Clicking the error text hides it and loads the same language-tagged URL again.
        textErr.performClick();
        assertEquals(View.INVISIBLE, textErr.getVisibility());
        assertEquals(LINK + "&lan=zg", page.getLastLoadedUrl());
        client.onPageFinished(webView, LINK);
        // A finish without an error injects showContentOnly() as a javascript: URL; the WebView is
        // shown and the spinner closed only after 100 ms of delayed main-looper work has run.
        assertEquals("javascript:showContentOnly();", page.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failure reported through the three-argument overload does not count as a page failure,
        // so the error text stays hidden after the next finish.
        client.onReceivedError(webView, mock(WebResourceRequest.class), mock(WebResourceError.class)); // an image
        client.onPageFinished(webView, LINK);
        assertEquals(View.INVISIBLE, textErr.getVisibility());

        // http(s) links stay inside the WebView: the override returns true and loads the URL
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example/other"));
        assertEquals("https://app.example/other", page.getLastLoadedUrl());
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:1234"));
        // A tel: link needs an activity that resolves it; it is then started as ACTION_VIEW, and
        // the WebView keeps its previous URL.
        shadowOf(web.getPackageManager()).addResolveInfoForIntent(dial, new ResolveInfo());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:1234"));
        assertEquals(dial.getData(), shadowOf(web).getNextStartedActivity().getData());
        assertEquals("https://app.example/other", page.getLastLoadedUrl());
        // The privacy URL has no query yet, so the language is added as "?lan=zg".
        web.findViewById(R.id.privacyLink).performClick();
        assertEquals("https://app.example/privacypolicy/?lan=zg", page.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        // Back calls goBack while the page history allows it, and finishes the activity only once
        // canGoBack is false.
        page.setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());

        page.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    /**
     * Runs pending main-looper work, then takes FLAG_KEEP_SCREEN_ON as the fullscreen signal and
     * asserts that the action bar and nonVideoLayout agree with it, so every call checks that all
     * three stay in step.
     */
    private boolean fullscreen() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean screenOn = (web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        assertEquals(screenOn, !web.getSupportActionBar().isShowing());
        assertEquals(screenOn ? View.INVISIBLE : View.VISIBLE, web.findViewById(R.id.nonVideoLayout).getVisibility());
        return screenOn;
    }

    @Test
    public void fullscreenVideoHidesTheBarAndKeepsTheScreenOnUntilBackThePageOrLeaving() {
        WebChromeClient chrome = page.getWebChromeClient();
        ViewGroup videoLayout = web.findViewById(R.id.videoLayout);
        View video = new View(web);
        boolean[] hidden = {false};
        // onShowCustomView puts the video in videoLayout as its first child; the array records
        // whether the activity calls the hide callback.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, videoLayout.getChildAt(0));
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertTrue(fullscreen());
        assertTrue(chrome.getVideoLoadingProgressView() != null);

        // In fullscreen, back leaves fullscreen instead of finishing: it fires the callback and
        // empties videoLayout.
        web.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertFalse(fullscreen());
        assertFalse(web.isFinishing());

        chrome.onShowCustomView(video, () -> { });
        assertTrue(fullscreen());
        // onHideCustomView, coming from the page side, has the same effect as back.
        chrome.onHideCustomView();
        assertFalse(fullscreen());

        chrome.onShowCustomView(video, () -> { });
        // Pausing and stopping while in fullscreen also leaves fullscreen and sends the page a
        // javascript: URL that contains "pause()".
        controller.pause().stop();
        assertFalse(fullscreen());
        assertTrue(page.getLastLoadedUrl().contains("pause()"));
    }

    @Test
    public void downloadIsHandedToTheDownloadManager() {
        // The blob: download never reaches DownloadManager, so only the http one is counted; its
        // title comes from the filename in the Content-Disposition header.
        page.getDownloadListener().onDownloadStart("blob:https://app.example/7", "agent", null, "application/pdf", 100);
        page.getDownloadListener().onDownloadStart("https://app.example/files/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 100);
        DownloadManager downloads = (DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertEquals(Uri.parse("https://app.example/files/report.pdf"), shadowOf(request).getUri());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenFileReachesThePageAndACancelledChoiceGivesNone() {
        Uri[][] chosen = new Uri[2][];
        Uri file = Uri.parse("content://media/external/file/7");
        // The chooser starts with request code 1, and an OK result with a data URI reaches the
        // page as a one-element array.
        page.getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);

        // chosen[1] starts as an empty array, so assertNull proves that the callback was called
        // with null on cancel and was not skipped.
        chosen[1] = new Uri[0];
        page.getWebChromeClient().onShowFileChooser(webView, uris -> chosen[1] = uris, null);
        chooser = shadowOf(web).getNextStartedActivityForResult();
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[1]);
    }

    @Test
    public void shareSendsTheShownLink() {
        // MenuBuilder inflates the options menu without a toolbar; item 0 starts a chooser whose
        // EXTRA_INTENT is an ACTION_SEND carrying the link exactly as it was passed in, without
        // the language parameter.
        MenuBuilder menu = new MenuBuilder(web);
        web.onCreateOptionsMenu(menu);
        assertTrue(web.onOptionsItemSelected(menu.getItem(0)));
        Intent send = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(LINK, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
