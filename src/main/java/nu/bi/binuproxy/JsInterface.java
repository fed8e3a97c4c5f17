/*
 * Exposes methods to page JavaScript through the WebView JavascriptInterface bridge, keeping the
 * view and a context for display metrics. Bridge calls arrive off the UI thread, so resize posts
 * its layout change to the view.
 */
package nu.bi.binuproxy;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

/**
 * Provides Javascript message handlers for pages loaded in the web view
 */
final class JsInterface {
    Context context;
    BinuWebView webView;

    JsInterface(BinuWebView webView, Context ctx) {
        this.webView = webView;
        this.context = ctx;
    }

    @JavascriptInterface
    public final void showAd() {
    }

    @JavascriptInterface
    public final void resize(final float heightDp) {
        this.webView.post(new Runnable() {
            @Override
            public final void run() {
                // Converts dp to pixels with rounding: 100 dp at density 2.75 gives 275.5, which
                // truncates to 275.
                webView.setLayoutParams(new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        (int) (context.getResources().getDisplayMetrics().density * heightDp + 0.5f)));
            }
        });
    }

}
