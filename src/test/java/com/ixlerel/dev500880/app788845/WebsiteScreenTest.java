/*
 * Drives the Website_1592338565_26c9376456 screen under Robolectric through its web view's shadow
 * and that view's WebViewClient, DownloadListener and WebChromeClient. The tests check which page
 * it loads first, how the refresh item follows page callbacks, and how back and failed loads are
 * handled. They also check which intents links and downloads start. start builds a fresh activity
 * on each call and stores it in controller and screen, which client and follow then read, so start
 * must run before either. Results come from Robolectric's records of loaded URLs, started
 * activities, toasts and dialogs.
 */
package com.ixlerel.dev500880.app788845;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreenTest {
    /**
     * Start pages load from this asset folder: index.html by default, or the NAVIGATION_PAGE extra
     * appended to it.
     */
    private static final String ASSETS = "file:///android_asset/Website_1592338565_26c9376456";
    private static final String PAGE = "http://example.com/page";

    private ActivityController<Website_1592338565_26c9376456> controller;
    private Website_1592338565_26c9376456 screen;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs the activity through create, start and resume; idling the main looper then runs
     * whatever the screen posted, so the returned shadow shows the URL it loaded.
     */
    private ShadowWebView start(Intent intent) {
        controller = Robolectric.buildActivity(Website_1592338565_26c9376456.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen = controller.get();
        return shadowOf(screen.webView);
    }

    private WebViewClient client() {
        return shadowOf(screen.webView).getWebViewClient();
    }

    /** What the screen does with a link the page follows: the intent started, else the toast. */
    private String follow(String url) {
        ShadowToast.reset();
        boolean handled = client().shouldOverrideUrlLoading(screen.webView, url);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Gives "handled action data [package]" when an activity was started, else "handled
        // toastText". A link the screen leaves to the web view gives "false null".
        return handled + " " + (intent != null ? intent.getAction() + " " + intent.getData()
                + (intent.getPackage() != null ? " " + intent.getPackage() : "") : ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensStartPageNavigationPageOrSavedState() {
        assertEquals(ASSETS + "/index.html", start(null).getLastLoadedUrl());
        Intent intent = new Intent().putExtra("com.ixlerel.dev500880.app788845.NAVIGATION_PAGE", "/about.html");
        assertEquals(ASSETS + "/about.html", start(intent).getLastLoadedUrl());

        // A page pushed into history must outlive recreate, so the recreated screen loads it from
        // saved state instead of index.html.
        start(null).pushEntryToHistory(PAGE);
        controller.recreate();
        assertEquals(PAGE, shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsCurrentPageAndSpinsWhileLoading() {
        ShadowWebView web = start(null);
        client().onPageStarted(screen.webView, PAGE, null);
        assertTrue(screen.refreshMenuItem.isActionViewExpanded());
        client().onPageFinished(screen.webView, PAGE);
        assertFalse(screen.refreshMenuItem.isActionViewExpanded());

        // Error -2 for the page URL itself replaces the view with about:blank. Refresh must still
        // reload PAGE, not the blank page now shown.
        client().onReceivedError(screen.webView, -2, "offline", PAGE);
        assertEquals("about:blank", web.getLastLoadedUrl());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        ShadowWebView web = start(null);
        web.setCanGoBack(true);
        // Back is sent as a down and up pair, as a real key press gives. While the view can go
        // back, one press steps back once and the screen stays open.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());

        web.setCanGoBack(false);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedLoadOffersRetryAndCancel() {
        ShadowWebView web = start(null);
        client().onPageStarted(screen.webView, PAGE, null);
        // An error for a resource other than the page being loaded shows no dialog; only a failure
        // of that page does.
        client().onReceivedError(screen.webView, -2, "offline", "http://example.com/image.png");
        assertNull(ShadowDialog.getLatestDialog());

        client().onReceivedError(screen.webView, -2, "offline", PAGE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("about:blank", web.getLastLoadedUrl());
        // Retry reloads the failed URL; idling lets the click's posted work run before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web.getLastLoadedUrl());

        // A second failure shows a new dialog, and Cancel here only dismisses it.
        client().onReceivedError(screen.webView, -2, "offline", PAGE);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linksGoToTheAppsThatTakeThem() {
        start(null);
        List<String> results = new ArrayList<>();
        // tel dials, smsto sends, and the other app schemes view. andromo links stay in this app's
        // own package, and the plain https link returns false so the web view loads it itself.
        for (String url : new String[] {"tel:5550100", "mailto:info@example.com", "geo:0,0?q=park",
                "market://details?id=com.example", "vnd.youtube:abc", "sms:5550100", "smsto:5550100",
                "andromo://screen", "https://example.com/next"}) {
            results.add(follow(url));
        }
        String pkg = app.getPackageName();
        assertEquals("[true android.intent.action.DIAL tel:5550100, true android.intent.action.VIEW mailto:info@example.com, "
                + "true android.intent.action.VIEW geo:0,0?q=park, true android.intent.action.VIEW market://details?id=com.example, "
                + "true android.intent.action.VIEW vnd.youtube:abc, true android.intent.action.VIEW sms:5550100, "
                + "true android.intent.action.SENDTO smsto:5550100, true android.intent.action.VIEW andromo://screen " + pkg + ", "
                + "false null]", results.toString());

        // With activity checking on, Robolectric refuses starts that no installed activity
        // resolves. The screen then shows a toast naming the problem and still reports the link as
        // handled.
        shadowOf(app).checkActivities(true);
        assertEquals("true No phone dialer available", follow("tel:5550100"));
        assertEquals("true Failed to open andromo://screen", follow("andromo://screen"));
    }

    @Test
    public void downloadOpensViewerForTypeElseTheUrl() {
        ShadowWebView web = start(null);
        String url = "http://example.com/file.pdf";
        // A download goes to a viewer for both its URL and MIME type; this start succeeds because
        // activity checking is still off.
        web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(url + " application/pdf", intent.getData() + " " + intent.getType());

        // Once the only installed activity takes http VIEW intents without a type, the typed
        // intent can't resolve, and the activity started instead carries the bare URL with no
        // type.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(app).checkActivities(true);
        web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(url + " null", intent.getData() + " " + intent.getType());
    }

    @Test
    public void geolocationRequestIsRefused() {
        start(null);
        final List<String> answers = new ArrayList<>();
        // The request for location access must be answered through the callback with allow false
        // and retain false, so the refusal is not kept for later requests.
        shadowOf(screen.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertEquals("[http://example.com false false]", answers.toString());
    }

    @Test
    public void blankPageReplaysLastExternalLinkAndRendererCrashIsSurvived() {
        ShadowWebView web = start(null);
        // After an external link, about:blank reopens that link. Once an ordinary page has been
        // followed, about:blank is instead handled by loading that page again, so PAGE is the last
        // load.
        follow("mailto:info@example.com");
        assertEquals("true android.intent.action.VIEW mailto:info@example.com", follow("about:blank"));
        follow(PAGE);
        assertTrue(client().shouldOverrideUrlLoading(screen.webView, "about:blank"));
        assertEquals(PAGE, web.getLastLoadedUrl());

        // When the renderer dies, the screen claims the event by returning true and destroys its
        // view. Pausing, saving state, resuming and pressing back must still work afterwards and
        // close the screen.
        assertTrue(client().onRenderProcessGone(screen.webView, null));
        assertTrue(web.wasDestroyCalled());
        controller.pause().saveInstanceState(new Bundle()).resume();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
