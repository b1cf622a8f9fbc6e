/*
 * Forwards page load progress to the activity's bar and turns page file inputs into a system
 * content picker, keeping the page's callback on the activity until onActivityResult answers it.
 */
package com.brarovo.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// Progress bar and file uploads for the WebView.
public class PFChrome extends WebChromeClient {
    final MainActivity activity;

    PFChrome(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onProgressChanged(WebView v, int p) {
        activity.bar.setProgress(p);
        // INVISIBLE keeps the bar's 3 dp of space, so the WebView does not shift when a load ends.
        activity.bar.setVisibility(p >= 100 ? View.INVISIBLE : View.VISIBLE);
    }

    // The page's accept types are joined into one string; when it asks for both
    // images and videos, the picker gets "*/*" plus both types as extra MIME types.
    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // A callback still pending from an earlier chooser is answered with null first, so the
        // page is not left waiting.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = cb;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] types = params.getAcceptTypes();
        String accept = (types == null || types.length == 0 || types[0] == null || types[0].isEmpty())
                ? "*/*" : String.join(",", types);
        boolean wantsImage = accept.contains("image");
        boolean wantsVideo = accept.contains("video");
        if (wantsImage && wantsVideo) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent.setType(wantsVideo ? "video/*" : wantsImage ? "image/*" : "*/*");
        }
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, "Choose photos or videos"), MainActivity.PICK_FILES);
            return true;
        } catch (Exception e) {
            // When no app can take the intent, the callback is dropped and false tells the WebView
            // no chooser was shown.
            activity.fileCallback = null;
            return false;
        }
    }
}
