package com.brarovo.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

// Handles pfapp:// commands, keeps same-host links in the WebView, serves the
// preview host from the bundled "web" assets and shows the offline page on errors.
public class PFClient extends WebViewClient {
    final MainActivity activity;

    PFClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
        Uri uri = r.getUrl();
        if ((uri.getScheme() == null ? "" : uri.getScheme()).equals("pfapp")) {
            // Any command other than lang, settings and preview, such as retry from the offline
            // page, reopens the mode's home page.
            String cmd = uri.getHost() == null ? "" : uri.getHost();
            if (cmd.equals("lang")) {
                String code = uri.getPath() != null ? uri.getPath().replace("/", "") : "";
                activity.setLang(code, false);
            } else if (cmd.equals("settings")) activity.askServer(false);
            else if (cmd.equals("preview")) { activity.sessionPreview = true; activity.open("/order"); }
            else activity.open(activity.staff() ? "/admin" : "/");
            return true;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if (scheme.equals("http") || scheme.equals("https")) {
            Uri origin = Uri.parse(activity.base());
            // Only an exact host match stays in the WebView; any other host, even a subdomain, is
            // handed to an outside app.
            if (origin.getHost() != null && origin.getHost().equals(uri.getHost())) {
                activity.highlight(activity.tabFor(uri.getPath()));
                return false;
            }
        }
        // If no app can open the URL, the exception is dropped; returning true still cancels the
        // load in the WebView.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception e) {}
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning null lets the WebView fetch every other host normally; this method runs on a
        // background thread.
        if (!"preview.example".equals(uri.getHost())) return null;
        String path = uri.getPath() == null ? "/" : uri.getPath();
        // Maps the paths "/" and "/order" to their HTML files, so "/order" is read from
        // web/order.html below.
        if (path.equals("/") || path.equals("/index.html")) path = "/index.html";
        else if (path.equals("/order") || path.equals("/order.html")) path = "/order.html";
        // The type comes from the file ending, for example ".js" gives text/javascript; an ending
        // not listed, such as ".svg", falls back to application/octet-stream.
        String type = path.endsWith(".html") ? "text/html" :
                      path.endsWith(".js") ? "text/javascript" :
                      path.endsWith(".png") ? "image/png" :
                      path.endsWith(".css") ? "text/css" :
                      (path.endsWith(".json") || path.endsWith(".webmanifest")) ? "application/json" : "application/octet-stream";
        try {
            InputStream stream = activity.getAssets().open("web" + path);
            return new WebResourceResponse(type, "utf-8", stream);
        } catch (Exception e) {
            WebResourceResponse empty = new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream(new byte[0]));
            // A missing asset is answered with an empty body and a 404 status.
            empty.setStatusCodeAndReasonPhrase(404, "Not Found");
            return empty;
        }
    }

    @Override public void onPageFinished(WebView v, String url) {
        // Runs after every page, including the offline page and preview pages.
        activity.syncWebLang();
    }

    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Only main-frame failures outside the bundled preview host show the offline page.
        if (r.isForMainFrame() && !"preview.example".equals(r.getUrl().getHost())) {
            // String.valueOf keeps a null description from throwing and shows it as "null".
            activity.showOffline(String.valueOf(e.getDescription()));
        }
    }
}
