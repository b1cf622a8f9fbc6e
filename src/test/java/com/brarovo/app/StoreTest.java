/*
 * Tests the behaviour that needs a store the app can reach, using a local HTTP server that answers
 * the app's store query. Each test starts a new server on a free port and stops it afterwards, and
 * launch stores that server's URL before the app probes it. The tests cover the mode chooser, tab
 * highlighting, the customer and staff More menus, the staff offline page and the store address
 * dialog, including the way a typed address is normalised and the inputs that are refused.
 */
package com.brarovo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StoreServer;

/** The jobs that need a reachable store, with the stand-in from stubs/ as the store. */
public class StoreTest extends AppTest {
    HttpServer store;
    String server;

    @Before public void startStore() throws Exception {
        // Port 0 gives a free port; the name passed here is the title the customer More menu
        // shows.
        store = StoreServer.start(0, "Hen House");
        server = "http://127.0.0.1:" + store.getAddress().getPort();
    }

    /**
     * stop(0) closes the server without waiting for open exchanges to finish.
     */
    @After public void stopStore() { store.stop(0); }

    String label(int tab) { return app.tabs[tab].getText().toString(); }

    /** Job 3: a reachable store and no stored mode offer the mode chooser; staff opens /admin. */
    @Test public void modeChooserStaffOpensAdmin() throws Exception {
        // No stored mode and a store that answers the probe bring up the mode chooser.
        launch(server, "en", null);
        assertTrue(app.hasServer);
        assertEquals("How will you use the app?", shadowOf(dialog()).getTitle());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(3, items().size());
        // Item 1 is staff, which opens /admin and gives the tabs their staff labels.
        pick(1);
        assertEquals("staff", prefs().getString("mode", null));
        assertEquals(server + "/admin", loaded());
        assertEquals("🔪\nKitchen", label(0));
        assertEquals("🛒\nStore", label(1));
    }

    /** Job 5: a tab tap loads its page and turns that tab red. */
    @Test public void tabTapLoadsAndHighlights() throws Exception {
        launch(server, "en", "customer");
        assertEquals(server + "/", loaded());
        assertEquals("🛒\nOrder", label(1));
        tap(1);
        assertEquals(server + "/order", loaded());
        assertEquals(MainActivity.RED, background(1));
        // Only the tapped tab is highlighted; the home tab's background reads 0.
        assertEquals(0, background(0));
    }

    /** Job 6: the customer's More menu with a reachable store. */
    @Test public void customerMoreMenu() throws Exception {
        launch(server, "en", "customer");
        tap(2);
        assertEquals(MainActivity.RED, background(2));
        assertEquals("Hen House", shadowOf(dialog()).getTitle());
        assertEquals(8, items().size());
        pick(0);
        assertEquals(server + "/order", loaded());
        // About 1.2 seconds after opening /order, the app clicks the page's trackLink element
        // through JavaScript.
        idle(1200);
        assertEquals("var t=document.getElementById('trackLink');t&&t.click()", web.getLastEvaluatedJavascript());
        tap(2); pick(7);
        assertEquals(server + "/account", loaded());
        // Item 2 switches to staff mode and reopens /admin.
        tap(2); pick(2);
        assertEquals("staff", prefs().getString("mode", null));
        assertEquals(server + "/admin", loaded());
    }

    /** Job 7: the staff More menu. */
    @Test public void staffMoreMenu() throws Exception {
        launch(server, "en", "staff");
        assertEquals(server + "/admin", loaded());
        tap(1);
        assertEquals(server + "/order", loaded());
        tap(2);
        assertEquals("Staff menu", shadowOf(dialog()).getTitle());
        // Staff get seven items: item 0 is the shop front "/", item 6 is /admin, and item 2
        // switches back to customer.
        assertEquals(7, items().size());
        pick(0);
        assertEquals(server + "/", loaded());
        tap(2); pick(6);
        assertEquals(server + "/admin", loaded());
        tap(2); pick(2);
        assertEquals("customer", prefs().getString("mode", null));
        assertEquals(server + "/", loaded());
    }

    /** Job 10 for staff: the offline page offers no preview. */
    @Test public void staffOfflinePageHasNoPreview() throws Exception {
        launch(server, "en", "staff");
        fail(server + "/admin", true);
        // The offline page for staff keeps retry but has no preview link.
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("pfapp://retry"));
        assertFalse(html.contains("pfapp://preview"));
    }

    /**
     * The address field is the first child of the dialog's custom view.
     */
    EditText addressInput() { return (EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0); }
    void connect(String typed) { addressInput().setText(typed); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0); }

    /** Job 8: the address is trimmed, loses trailing slashes, gains http:// and restarts the start page. */
    @Test public void storeAddressDialog() throws Exception {
        launch(server, "en", "customer");
        tap(2); pick(1);
        assertEquals("Connect to the live store", shadowOf(dialog()).getTitle());
        assertEquals(server, addressInput().getText().toString());
        assertEquals("Use preview", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        connect("  127.0.0.1:8/shop//  ");
        assertEquals("http://127.0.0.1:8/shop", prefs().getString("server", null));
        assertEquals("http://127.0.0.1:8/shop/", loaded());
    }

    /** Job 8's error paths: an empty input or a bare scheme saves nothing; "Use preview" empties the address. */
    @Test public void storeAddressDialogRefusesNoAddress() throws Exception {
        launch(server, "en", "customer");
        for (String typed : new String[]{"   ", "http://"}) {
            tap(2); pick(1);
            connect(typed);
            assertEquals(server, prefs().getString("server", null));
            assertEquals(server + "/", loaded());
        }
        tap(2); pick(1);
        // The neutral button stores an empty address, which switches the app to preview.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle(0);
        assertEquals("", prefs().getString("server", null));
        assertEquals(MainActivity.PREVIEW + "/", loaded());
    }
}
