/*
 * Base for the app's Robolectric tests: it stores the preferences the app reads, starts whatever
 * activity the manifest marks as launcher and waits until that activity has finished its store
 * probe. Robolectric's main looper runs only when a test moves its clock, so every helper that
 * clicks something also calls idle to run the work that click posts. The app and web fields are
 * set by launch and shared by all the other helpers, so launch must run first. The request and
 * fail helpers build fake WebView requests and errors, so tests can call the app's WebViewClient
 * directly.
 */
package com.brarovo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Starts the app as Android does and drives it through its views, dialogs and web clients. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity app;
    ShadowWebView web;

    /**
     * Binds a free port and closes it again, so the returned URL points at a port that nothing
     * listened on a moment ago.
     */
    static String closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return "http://127.0.0.1:" + s.getLocalPort(); }
    }

    /**
     * The "pf" file is the one the app reads and writes, as the subclasses' checks of the stored
     * mode and language show.
     */
    SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("pf", Context.MODE_PRIVATE); }

    /** Stores the given preferences (null leaves one unset), starts the launcher activity and lets the splash pass. */
    MainActivity launch(String server, String lang, String mode) throws Exception {
        // commit writes synchronously, so the values are stored before the activity starts;
        // putString with null removes the key, which leaves it unset.
        prefs().edit().putString("server", server).putString("lang", lang).putString("mode", mode).commit();
        Context c = RuntimeEnvironment.getApplication();
        // Starts the activity from the manifest's launcher intent rather than by naming
        // MainActivity, so the test follows the same entry path as a real launch.
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        app = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        web = shadowOf(app.web);
        while (!app.probed) Thread.sleep(5);
        // Moves the main looper's clock on by 1.3 seconds, so every task the app posted with a
        // shorter delay runs.
        idle(1300);
        return app;
    }

    /**
     * With 0 this runs only the tasks that are already due, which is what tap and pick need after
     * a click.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static List<CharSequence> items() { return Arrays.asList(shadowOf(dialog()).getItems()); }
    static void pick(int i) { shadowOf(dialog()).clickOnItem(i); idle(0); }
    void tap(int tab) { app.tabs[tab].performClick(); idle(0); }
    String loaded() { return web.getLastLoadedUrl(); }
    /**
     * Expects a ColorDrawable; the subclasses read 0 for a tab that is not selected.
     */
    int background(int tab) { return ((ColorDrawable) app.tabs[tab].getBackground()).getColor(); }
    WebViewClient client() { return web.getWebViewClient(); }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    void fail(String url, boolean mainFrame) {
        // The error description is the text that NoStoreTest expects to find on the offline page.
        client().onReceivedError(app.web, request(url, mainFrame), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
    }

    /** What the page's link or button asks for, as the WebView hands it to the app. */
    boolean follow(String url) { boolean kept = !client().shouldOverrideUrlLoading(app.web, request(url, true)); idle(0); return kept; }
}
