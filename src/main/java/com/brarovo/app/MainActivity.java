/*
 * Hosts a shop web app in one full-screen WebView, with a thin progress bar above it, a three-tab
 * bar below it and a splash overlay that fades after 1.3 seconds. The "pf" preferences hold the
 * language, the mode (customer or staff) and the server address. base() picks either the stored
 * server or the preview host, and open() loads paths relative to it. Startup runs in order:
 * probeServer() checks the server in the background, a language is asked for if none is stored,
 * afterLang() waits for the probe, and then either a mode is chosen or start() opens the mode's
 * home page. PFChrome and PFClient write back into bar, fileCallback, sessionPreview and the tab
 * highlight.
 */
package com.brarovo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * ARGB colors, all fully opaque; RED is also the progress tint and the background of the
     * highlighted tab.
     */
    static final int BLUE = 0xFF0A5BC4, RED = 0xFFE3171E, NAVY = 0xFF0F2A5F;
    /**
     * Returned by server() when no address is stored, and shown as the hint in the address dialog.
     */
    static final String DEFAULT_SERVER = "https://shop.example";
    /**
     * Base used in preview mode; PFClient answers requests to this host from the bundled assets
     * instead of the network.
     */
    static final String PREVIEW = "https://preview.example";
    SharedPreferences prefs;
    WebView web;
    ProgressBar bar;
    /**
     * Filled by buildTabs(); index 2 always opens the menu rather than a page.
     */
    TextView[] tabs = new TextView[3];
    FrameLayout splash;
    TextView splashText;
    /**
     * Set by the offline page's preview button and kept only in memory, so it lasts for this run;
     * setMode() and saving an address clear it.
     */
    boolean sessionPreview = false;
    /**
     * Written by the probe thread and read on the main thread; probed is set last, so a reader
     * that sees it true also sees the final hasServer.
     */
    volatile boolean hasServer = false, probed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("pf", MODE_PRIVATE);
        // Starts the background check before any view exists; afterLang() later polls its result.
        probeServer();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(NAVY);
        // API 30+: pad for system bars, IME and cutouts; older versions fit system windows.
        if (Build.VERSION.SDK_INT >= 30) {
            // Padding the root by the bar, keyboard and cutout insets keeps the tab bar above the
            // soft keyboard, and CONSUMED keeps the children from applying the same insets again.
            root.setOnApplyWindowInsetsListener((v, ins) -> {
                android.graphics.Insets b = ins.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                                | android.view.WindowInsets.Type.ime()
                                | android.view.WindowInsets.Type.displayCutout());
                v.setPadding(b.left, b.top, b.right, b.bottom);
                return android.view.WindowInsets.CONSUMED;
            });
        } else {
            root.setFitsSystemWindows(true);
        }

        // Progress bar, web view and tabs in one column; the splash is added
        // to the root after it, so it covers everything.
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(Color.WHITE);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(RED));
        // 3 dp high; at a density of 2.0 that is 6 px.
        body.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPixels(3)));
        web = new WebView(this);
        // Zero height with weight 1 gives the WebView all the space left between the progress bar
        // and the 58 dp tab bar.
        body.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        body.addView(buildTabs(), new LinearLayout.LayoutParams(MATCH_PARENT, dpToPixels(58)));
        root.addView(body);
        splash = buildSplash();
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);

        // Clients are attached here, but no page loads until start() runs after the splash.
        setupWeb();
        // After 1300 ms the splash fades over 350 ms and is then set to GONE, so it stops taking
        // taps; a first run with no stored language asks for one before anything loads.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            splash.animate().alpha(0f).setDuration(350).withEndAction(() -> splash.setVisibility(View.GONE));
            if (!prefs.contains("lang")) chooseLang(true); else afterLang();
        }, 1300);
    }

    /**
     * An empty stored address, written by the address dialog's preview button, means there is no
     * server and makes preview() true for customers.
     */
    String server() { String s = prefs.getString("server", DEFAULT_SERVER); return s != null ? s : ""; }
    /**
     * A stored choice wins; otherwise the device language is kept if it is vi or es, and anything
     * else, for example de, becomes en.
     */
    String lang() {
        String l = prefs.getString("lang", null);
        if (l == null) {
            l = Locale.getDefault().getLanguage();
            if (!"vi".equals(l) && !"es".equals(l)) l = "en";
        }
        return l;
    }
    String translate(String k) { return S.t(lang(), k); }
    String mode() { String m = prefs.getString("mode", ""); return m != null ? m : ""; }
    boolean staff() { return "staff".equals(mode()); }
    /**
     * Staff never preview; customers preview when no address is stored or the offline page asked
     * for it in this session.
     */
    boolean preview() { return !staff() && (server().isEmpty() || sessionPreview); }
    String base() { return preview() ? PREVIEW : server(); }
    /**
     * Rounds dp times density: 58 dp at a density of 2.75 is 159.5, which rounds to 160 px.
     */
    int dpToPixels(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    // Checks off the main thread whether the server answers /api/store with JSON.
    void probeServer() {
        final String addr = server();
        new Thread(() -> {
            // An empty address, a timeout, a non-200 status, a non-JSON type or any exception all
            // leave ok false.
            boolean ok = false;
            try {
                if (!addr.isEmpty()) {
                    HttpURLConnection c = (HttpURLConnection) new URL(addr + "/api/store").openConnection();
                    c.setConnectTimeout(5000); c.setReadTimeout(5000);
                    // String.valueOf turns a missing content type into "null", which lacks "json",
                    // so a 200 without a type counts as no server.
                    ok = c.getResponseCode() == 200 && String.valueOf(c.getContentType()).contains("json");
                    c.disconnect();
                }
            } catch (Exception e) {}
            hasServer = ok; probed = true;
        }).start();
    }

    void afterLang() {
        // Posts itself again every 250 ms until the probe thread has set probed.
        if (!probed) { new Handler(Looper.getMainLooper()).postDelayed(this::afterLang, 250); return; }
        // Without a reachable server, an empty or staff mode falls back to customer mode.
        if (!hasServer) {
            // Stored before start() so that staff() and relabel() already see customer mode.
            if (mode().isEmpty() || staff()) prefs.edit().putString("mode", "customer").apply();
            start();
            return;
        }
        // With a server, a first run must pick a mode in a dialog that cannot be cancelled.
        if (mode().isEmpty()) chooseMode(true); else start();
    }

    // Customers without a server and outside preview get the single-page version (/#order).
    String orderPath() {
        // For example, a customer with no server and no preview gets "/#order", while preview or a
        // reachable server gets "/order".
        return (hasServer || preview()) ? "/order" : "/#order";
    }

    // Open the mode's start page; staff without any server goes to setup.
    void start() {
        relabel();
        if (staff()) {
            if (server().isEmpty()) { askServer(true); return; }
            open("/admin");
        } else open("/");
    }

    FrameLayout buildSplash() {
        FrameLayout f = new FrameLayout(this);
        f.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{BLUE, NAVY}));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.logo);
        col.addView(img, new LinearLayout.LayoutParams(dpToPixels(230), dpToPixels(230)));
        // Kept in a field so that setLang() can relabel the splash if the language changes before
        // it fades.
        splashText = new TextView(this);
        splashText.setText(translate("splash"));
        splashText.setTextColor(Color.WHITE);
        splashText.setTextSize(18);
        splashText.setPadding(0, dpToPixels(18), 0, 0);
        splashText.setGravity(Gravity.CENTER);
        col.addView(splashText);
        f.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        f.setClickable(true); // swallow taps until it fades
        return f;
    }

    View buildTabs() {
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setBackgroundColor(NAVY);
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView t = new TextView(this);
            t.setGravity(Gravity.CENTER);
            t.setTextColor(0xCCFFFFFF);
            t.setTextSize(12);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setOnClickListener(v -> tap(idx));
            tabs[i] = t;
            tabBar.addView(t, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        }
        // Labels are set here because earlier relabel() calls return while tabs[0] is still null.
        relabel();
        return tabBar;
    }

    void relabel() {
        // Guards calls made before buildTabs() has created the labels.
        if (tabs[0] == null) return;
        String[] ids = staff()
                ? new String[]{"tab.kitchen", "tab.store", "tab.more"}
                : new String[]{"tab.home", "tab.order", "tab.more"};
        for (int i = 0; i < 3; i++) tabs[i].setText(translate(ids[i]));
    }

    void tap(int idx) {
        if (idx == 2) { more(); return; }
        // Staff tabs 0 and 1 open /admin and /order; customer tab 1 uses orderPath().
        if (staff()) open(idx == 0 ? "/admin" : "/order");
        else open(idx == 0 ? "/" : orderPath());
    }

    int tabFor(String path) {
        if (path == null) path = "/";
        // Tab 2 is never returned. For example, "/order.html" and the no-store "/#order" map to 1
        // for customers and "/admin/x" maps to 0 for staff.
        return staff() ? (path.startsWith("/admin") ? 0 : 1) : (path.startsWith("/order") || path.startsWith("/#order") ? 1 : 0);
    }

    void highlight(int idx) {
        for (int i = 0; i < 3; i++) {
            // The chosen tab is white on red, and the others are dimmed to 60% white.
            tabs[i].setTextColor(i == idx ? Color.WHITE : 0x99FFFFFF);
            // TRANSPARENT clears the previous highlight.
            tabs[i].setBackgroundColor(i == idx ? RED : Color.TRANSPARENT);
        }
    }

    void open(String path) {
        // Staff without an address get the setup dialog instead of a page; this also covers paths
        // reached from tabs and the menu.
        if (staff() && server().isEmpty()) { askServer(true); return; }
        highlight(tabFor(path));
        web.loadUrl(base() + path);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void setupWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Keeps the default user agent and appends an app token to it.
        s.setUserAgentString(s.getUserAgentString() + " HenHouseApp/1.8");
        web.setWebChromeClient(new PFChrome(this));
        web.setWebViewClient(new PFClient(this));
    }

    void showOffline(String err) {
        String html = "<html><head><meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<style>body{margin:0;font-family:sans-serif;background:#0f2a5f;color:#fff;"
            + "display:flex;align-items:center;justify-content:center;height:100vh;text-align:center;padding:24px;box-sizing:border-box}"
            + "button{background:#e3171e;color:#fff;border:0;border-radius:14px;padding:14px 28px;font-size:17px;"
            + "font-weight:bold;margin:8px;min-width:220px}.s{background:#ffffff22}small{opacity:.7}</style></head><body><div>"
            + "<div style='font-size:56px'>\uD83D\uDC13</div><h2>" + translate("off.title") + "</h2><p>" + translate("off.msg") + "</p>"
            + "<small>" + err.replace("<", "") + "<br>" + server().replace("<", "") + "</small><br><br>"
            + "<button onclick=\"location.href='pfapp://retry'\">" + translate("off.retry") + "</button><br>"
            + (!staff() ? "<button class=s onclick=\"location.href='pfapp://preview'\">" + translate("off.preview") + "</button><br>" : "")
            + "<button class=s onclick=\"location.href='pfapp://settings'\">" + translate("off.address") + "</button>"
            + "</div></body></html>";
        // Loaded as data, so a retry from this page goes through PFClient's command handling
        // rather than a reload.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    void more() {
        // Tab 2 stays lit while the dialog is open; cancelling lights the tab for the current page
        // again.
        highlight(2);
        String[] items;
        // Four item lists (staff, preview, no server, full); their order must match the index
        // checks in the click handler below.
        if (staff()) {
            items = new String[]{translate("m.website"), translate("m.orderPage"), translate("m.customerMode"), translate("m.reload"), translate("m.address"), translate("m.lang"), translate("m.dash")};
        } else if (preview()) {
            items = new String[]{translate("m.track"), translate("m.connect"), translate("m.staffMode"), translate("m.reload"), translate("m.lang")};
        } else if (!hasServer) {
            // without a server only the recipes and blog pages are offered
            items = new String[]{translate("m.recipes"), translate("m.coop"), translate("m.reload"), translate("m.lang")};
        } else {
            items = new String[]{translate("m.track"), translate("m.address"), translate("m.staffMode"), translate("m.reload"), translate("m.lang"), translate("m.recipes"), translate("m.coop"), translate("m.account")};
        }
        new AlertDialog.Builder(this)
            .setTitle(staff() ? translate("m.staffTitle") : ("Hen House" + (preview() ? " · " + translate("m.preview") : "")))
            .setItems(items, (d, i) -> {
                if (staff()) {
                    if (i == 0) open("/"); else if (i == 1) open("/order"); else if (i == 2) setMode("customer");
                    else if (i == 3) web.reload(); else if (i == 4) askServer(false); else if (i == 5) chooseLang(false); else open("/admin");
                } else if (!hasServer && !preview()) {
                    // no server — recipes/blog only
                    if (i == 0) open("/recipes"); else if (i == 1) open("/blog"); else if (i == 2) web.reload(); else chooseLang(false);
                } else if (i == 0) {
                    open("/order");
                    // Waits 1200 ms for the order page, then clicks its trackLink element if the
                    // page has one.
                    web.postDelayed(() -> web.evaluateJavascript(
                        "var t=document.getElementById('trackLink');t&&t.click()", null), 1200);
                } else if (i == 1) askServer(false);
                else if (i == 2) setMode("staff");
                else if (i == 3) web.reload();
                else if (i == 4) chooseLang(false);
                else if (i == 5) open("/recipes");
                else if (i == 6) open("/blog");
                else open("/account");
            })
            .setOnCancelListener(d -> highlight(tabFor(currentPath())))
            .show();
    }

    /**
     * Falls back to "/" when no URL is loaded, the URL has no path or parsing throws.
     */
    String currentPath() { String u = web.getUrl(); if (u == null) return "/"; try { String p = Uri.parse(u).getPath(); return p != null ? p : "/"; } catch (Exception e) { return "/"; } }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * start() already sees the new mode.
     */
    void setMode(String m) { prefs.edit().putString("mode", m).apply(); sessionPreview = false; start(); }

    void chooseMode(boolean required) {
        String[] items = {translate("mode.customer"), translate("mode.staff"), translate("mode.lang")};
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(translate("mode.title"))
            .setItems(items, (d, i) -> {
                // The language item opens the required picker, whose choice runs afterLang() again
                // and so comes back here while no mode is set.
                if (i == 2) chooseLang(true);
                else setMode(i == 0 ? "customer" : "staff");
            });
        // When required, back and outside taps cannot dismiss the dialog, so a mode must be
        // picked.
        if (required) b.setCancelable(false);
        b.show();
    }

    void askServer(boolean required) {
        final EditText in = new EditText(this);
        in.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        in.setHint(DEFAULT_SERVER);
        in.setText(server().isEmpty() ? "http://" : server());
        in.setSelection(in.getText().length());
        LinearLayout wrap = new LinearLayout(this);
        wrap.setPadding(dpToPixels(22), dpToPixels(6), dpToPixels(22), 0);
        wrap.addView(in, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle(translate(staff() ? "srv.titleStaff" : "srv.titleCustomer"))
            .setMessage(translate("srv.msg"))
            .setView(wrap)
            .setPositiveButton(translate("srv.connect"), (d, w) -> {
                String s = in.getText().toString().trim();
                while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
                if (s.equals("http:") || s.equals("https:") || s.isEmpty()) return;
                if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
                prefs.edit().putString("server", s).apply();
                sessionPreview = false;
                start();
            });
        // Staff get a switch to customer mode; customers with an address can clear it, which turns
        // preview on.
        if (staff()) b.setNeutralButton(translate("srv.customer"), (d, w) -> setMode("customer"));
        else if (!server().isEmpty()) b.setNeutralButton(translate("srv.preview"), (d, w) -> { prefs.edit().putString("server", "").apply(); start(); });
        // Only required staff setup cannot be cancelled; every other case gets a Cancel button.
        if (required && staff()) b.setCancelable(false);
        else b.setNegativeButton(translate("srv.cancel"), null);
        b.show();
    }

    void chooseLang(boolean required) {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle(translate("lang.title"))
            .setSingleChoiceItems(S.NAMES, S.idx(lang()), (d, w) -> {
                d.dismiss();
                setLang(S.CODES[w], true);
                // Required only on the startup path, which continues into afterLang().
                if (required) afterLang();
            });
        if (required) b.setCancelable(false);
        b.show();
    }

    void setLang(String code, boolean syncWeb) {
        if (!"en".equals(code) && !"vi".equals(code) && !"es".equals(code)) return;
        prefs.edit().putString("lang", code).apply();
        relabel();
        if (splashText != null) splashText.setText(translate("splash"));
        highlight(tabFor(currentPath()));
        if (syncWeb) syncWebLang();
    }

    // Switches the page's own i18n to the app language when it differs.
    void syncWebLang() {
        // For example, with lang vi this runs
        // window.PFI18N&&PFI18N.lang!=='vi'&&PFI18N.set('vi',true); a page without PFI18N is left
        // unchanged.
        web.evaluateJavascript("window.PFI18N&&PFI18N.lang!=='" + lang()
            + "'&&PFI18N.set('" + lang() + "',true)", null);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Only PICK_FILES, started by PFChrome, is handled here.
        if (req != PICK_FILES) { super.onActivityResult(req, res, data); return; }
        if (fileCallback == null) return;
        Uri[] result = null;
        // Cancel or missing data reports null, which tells the page nothing was picked; a
        // multi-pick arrives as clip data and a single pick as getData().
        if (res == Activity.RESULT_OK && data != null) {
            if (data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                result = new Uri[n];
                for (int i = 0; i < n; i++) result[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) result = new Uri[]{data.getData()};
        }
        fileCallback.onReceiveValue(result);
        // Cleared so that a later chooser never passes its result to a callback that was already
        // answered.
        fileCallback = null;
    }

    /**
     * Walks back through the WebView history before leaving the activity.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }

    /**
     * Pending upload callback; PFChrome sets it and onActivityResult answers it and clears it.
     */
    ValueCallback<Uri[]> fileCallback;
    static final int PICK_FILES = 42;
}
