/*
 * Checks the very first launch, with no language and no mode stored. The splash shows the logo and
 * the English tagline while the language dialog, which cannot be cancelled, lists S.NAMES. The
 * splash goes away on its own, and picking a language stores it, relabels the splash and tabs, and
 * lets startup go on to load the store's start page.
 */
package com.brarovo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {
    /** Jobs 1 and 2: the splash, then the first-run language dialog; the pick is stored and startup goes on. */
    @Test public void splashThenFirstRunLanguage() throws Exception {
        String server = closedPort();
        launch(server, null, null);
        LinearLayout col = (LinearLayout) app.splash.getChildAt(0);
        assertEquals(R.drawable.logo, shadowOf(((ImageView) col.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("Locally raised. Cut fresh.", app.splashText.getText().toString());
        assertEquals("Language · Ngôn ngữ · Idioma", shadowOf(dialog()).getTitle());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals(Arrays.asList(S.NAMES), items());
        // Another 400 ms after launch hides the splash while the language dialog is still open.
        idle(400);
        assertEquals(View.GONE, app.splash.getVisibility());

        // Item 1 is Vietnamese, as the stored "vi" shows.
        pick(1);
        assertEquals("vi", prefs().getString("lang", null));
        assertEquals("Nuôi tại địa phương. Cắt tươi.", app.splashText.getText().toString());
        assertEquals("🏠\nTrang chủ", app.tabs[0].getText().toString());
        assertEquals(server + "/", loaded());
    }
}
