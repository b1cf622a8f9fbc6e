package com.brarovo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs that run the same with or without a store, started here with no reachable store. */
public class NoStoreTest extends AppTest {
    String server;

    @Before public void start() throws Exception {
        // A closed port makes the probe fail, which sets hasServer to false and triggers every
        // no-store branch below.
        server = closedPort();
        launch(server, "en", "staff");
    }

    /** Job 4: without a store, staff falls back to customer, Order is "/#order" and More offers four items. */
    @Test public void noStoreCustomerFallback() {
        assertFalse(app.hasServer);
        // Even though staff was stored at launch, the failed probe overwrites the mode with
        // customer.
        assertEquals("customer", prefs().getString("mode", null));
        assertEquals(server + "/", loaded());
        tap(1);
        assertEquals(server + "/#order", loaded());
        assertEquals(MainActivity.RED, background(1));
        tap(2);
        // The item order matters: pick(0) opens the recipes page, pick(1) opens the blog, and
        // index 3 is the language item that languageChange uses.
        assertEquals(Arrays.asList("🍗  Recipe Ideas", "💬  The Coop community", "🔄  Reload", "🗣  Language · Ngôn ngữ · Idioma"), items());
        pick(0);
        assertEquals(server + "/recipes", loaded());
        tap(2); pick(1);
        assertEquals(server + "/blog", loaded());
    }

    /** Job 10: a main-frame error shows the offline page; a sub-resource error does not. */
    @Test public void offlinePage() {
        // A failed image is a sub-resource, so the app does not replace the page with the offline
        // page.
        fail(server + "/logo.png", false);
        assertNull(web.getLastLoadDataWithBaseURL());
        fail(server + "/", true);
        String html = web.getLastLoadDataWithBaseURL().data;
        for (String s : new String[]{"Can't reach the store", "net::ERR_CONNECTION_REFUSED", server,
                "pfapp://retry", "Try again", "pfapp://preview", "Browse the app (preview)", "pfapp://settings", "Store address"})
            assertTrue(s, html.contains(s));
    }

    /** Job 11: the page's pfapp:// commands. */
    @Test public void pfappCommands() {
        String js = web.getLastEvaluatedJavascript();
        assertFalse(follow("pfapp://lang/vi"));
        assertEquals("vi", prefs().getString("lang", null));
        assertEquals("🏠\nTrang chủ", app.tabs[0].getText().toString());
        assertEquals(js, web.getLastEvaluatedJavascript());
        // "xx" is not a known language, so the stored "vi" stays.
        follow("pfapp://lang/xx");
        assertEquals("vi", prefs().getString("lang", null));
        follow("pfapp://settings");
        // The settings dialog title is now in Vietnamese, because the language has already
        // switched.
        assertEquals("Kết nối cửa hàng thật", shadowOf(dialog()).getTitle());
        follow("pfapp://preview");
        assertEquals(MainActivity.PREVIEW + "/order", loaded());
        follow("pfapp://retry");
        // While in preview, retry reloads the preview start page rather than the unreachable
        // store.
        assertEquals(MainActivity.PREVIEW + "/", loaded());
    }

    /** Job 12: same-host links stay and re-highlight; others go to another app, or are dropped without one. */
    @Test public void links() {
        // A link to the same host with https is kept, so the match depends on the host and not on
        // the scheme, and the Order tab is highlighted again.
        assertTrue(follow(server.replace("http:", "https:") + "/order"));
        assertEquals(MainActivity.RED, background(1));
        assertFalse(follow("mailto:shop@example.com"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:shop@example.com", view.getDataString());
        // Makes Robolectric check that a handler exists, so a view intent with no app to take it
        // is not started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(follow("https://other.example/"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Job 13: More -> language stores it, relabels tabs and splash, and tells the page; every page load syncs too. */
    @Test public void languageChange() {
        // The first pick opens the language dialog from More, and the second chooses Spanish
        // there.
        tap(2); pick(3);
        pick(2);
        assertEquals("es", prefs().getString("lang", null));
        assertEquals("🏠\nInicio", app.tabs[0].getText().toString());
        assertEquals("Criado localmente. Cortado fresco.", app.splashText.getText().toString());
        // The script acts only when the page's PFI18N exists and holds another language.
        String sync = "window.PFI18N&&PFI18N.lang!=='es'&&PFI18N.set('es',true)";
        assertEquals(sync, web.getLastEvaluatedJavascript());
        follow("pfapp://lang/en");
        client().onPageFinished(app.web, server + "/");
        assertEquals(sync.replace("es", "en"), web.getLastEvaluatedJavascript());
    }

    /** Job 14: the bar follows progress and hides, keeping its row, at 100. */
    @Test public void progressBar() {
        WebChromeClient chrome = web.getWebChromeClient();
        chrome.onProgressChanged(app.web, 40);
        assertEquals(40, app.bar.getProgress());
        assertEquals(View.VISIBLE, app.bar.getVisibility());
        chrome.onProgressChanged(app.web, 100);
        // INVISIBLE rather than GONE keeps the bar's row, so the layout does not shift.
        assertEquals(View.INVISIBLE, app.bar.getVisibility());
    }

    /**
     * Holds one entry per call of the page's callback, which lets the tests count deliveries.
     */
    List<Uri[]> answers = new ArrayList<>();
    Intent chooser;

    Intent choose(int mode, String... accept) {
        ValueCallback<Uri[]> cb = answers::add;
        assertTrue(web.getWebChromeClient().onShowFileChooser(app.web, cb, new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        // The app starts a chooser intent; the actual pick intent is wrapped inside its
        // EXTRA_INTENT, which is what this returns.
        chooser = shadowOf(app).getNextStartedActivityForResult().intent;
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** Job 15: the chooser asks for the page's types; the picks reach the page once. */
    @Test public void fileUpload() {
        Intent pick = choose(FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", "video/mp4");
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[]{"image/*", "video/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent data = new Intent();
        data.setClipData(new ClipData("p", new String[]{"image/*"}, new ClipData.Item(Uri.parse("content://a/1"))));
        data.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, data);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{Uri.parse("content://a/1"), Uri.parse("content://a/2")}, answers.get(0));
        // A second result for the same chooser is not delivered, because the callback is used only
        // once.
        shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, data);
        assertEquals(1, answers.size());
    }

    /** Job 15's error paths: a chooser replaced before its answer, or cancelled, hands the page null. */
    @Test public void fileUploadReplacedOrCancelled() {
        assertEquals("image/*", choose(FileChooserParams.MODE_OPEN, "image/*").getType());
        // Opening a second chooser hands the first one's callback null, and cancelling this one
        // adds a second null.
        Intent pick = choose(FileChooserParams.MODE_OPEN, "video/*");
        assertEquals("video/*", pick.getType());
        assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadowOf(app).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(null, null), answers);
    }

    /** Job 16: back walks the history and leaves the app at its start. */
    @Test public void back() {
        // With history the WebView goes back and the activity stays; without history the activity
        // finishes.
        web.setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(app.isFinishing());
        web.setCanGoBack(false);
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    /** An unknown label key is shown as the key itself. */
    @Test public void unknownLabelIsTheKey() {
        assertEquals("m.typo", S.t("vi", "m.typo"));
    }
}
