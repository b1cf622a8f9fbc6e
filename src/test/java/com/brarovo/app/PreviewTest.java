/*
 * Tests preview mode, which the app enters when the stored store address is empty. In this mode
 * the app's WebViewClient answers requests for the preview host from bundled assets and leaves
 * other hosts to the network. A failing preview page shows no offline page, and asking for staff
 * mode without an address forces a choice in a dialog that cannot be cancelled.
 */
package com.brarovo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceResponse;

import org.junit.Before;
import org.junit.Test;

import java.util.Scanner;

/** Preview: an empty store address serves the bundled pages for https://preview.example. */
public class PreviewTest extends AppTest {
    /**
     * An empty address means preview; leaving the mode unset shows that preview starts without the
     * mode chooser.
     */
    @Before public void start() throws Exception { launch("", "en", null); }

    WebResourceResponse serve(String path) { return client().shouldInterceptRequest(app.web, request(MainActivity.PREVIEW + path, true)); }

    /** Job 9: the preview opens on /, its pages come from assets web/, and More offers the live store. */
    @Test public void previewServesBundledPages() throws Exception {
        assertEquals(MainActivity.PREVIEW + "/", loaded());
        WebResourceResponse order = serve("/order");
        assertEquals("text/html", order.getMimeType());
        // The "\A" delimiter makes Scanner return the whole stream as one token, so the check
        // reads the full page.
        assertTrue(new Scanner(order.getData()).useDelimiter("\\A").next().contains("id=\"trackLink\""));
        assertTrue(new Scanner(serve("/").getData()).useDelimiter("\\A").next().contains("href=\"/order\""));
        WebResourceResponse missing = serve("/missing.png");
        assertEquals(404, missing.getStatusCode());
        // A missing asset gives a 404 with an empty body, not null, so the WebView does not go to
        // the network for it.
        assertEquals(-1, missing.getData().read());
        // A request to any other host returns null, which lets the WebView load it normally.
        assertNull(client().shouldInterceptRequest(app.web, request("http://127.0.0.1:9/", true)));
        tap(2);
        assertEquals("Hen House · preview", shadowOf(dialog()).getTitle());
        assertEquals("🌐  Connect to the live store", items().get(1));
    }

    /** A main-frame error on the preview host shows no offline page. */
    @Test public void previewErrorShowsNoOfflinePage() {
        fail(MainActivity.PREVIEW + "/order", true);
        assertNull(web.getLastLoadDataWithBaseURL());
    }

    /** Job 8's error path: staff without an address get a dialog that can't be cancelled, offering customer mode. */
    @Test public void staffWithoutAddressMustConnect() {
        // Item 2 of the preview More menu asks for staff mode, which needs an address.
        tap(2); pick(2);
        assertEquals("Connect to your store", shadowOf(dialog()).getTitle());
        assertFalse(shadowOf(dialog()).isCancelable());
        AlertDialog d = dialog();
        assertEquals("Customer mode", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The neutral button sets customer mode and stays in preview.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle(0);
        assertEquals("customer", prefs().getString("mode", null));
        assertEquals(MainActivity.PREVIEW + "/", loaded());
    }
}
