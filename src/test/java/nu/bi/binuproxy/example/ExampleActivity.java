/*
 * An activity uses the SDK in order: it registers a status listener that only logs, starts
 * BinuProxy, and builds its page only once the init callback reports success. On success it places
 * a BinuWebView under a horizontal progress bar and loads the URL carried as the intent's data.
 * The package-visible webView and failed fields are what ExampleRun polls to learn which way init
 * went.
 */
package nu.bi.binuproxy.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.BinuWebView;
import nu.bi.binuproxy.Environment;
import nu.bi.binuproxy.ProxyConfig;

/**
 * An app's activity as it uses the SDK: starts it, then shows the page given as the intent's data
 */
public class ExampleActivity extends Activity {
    static final String TAG = "Example";
    /**
     * Stays null until init succeeds and showPage runs, so a null value means the page has not
     * been built yet.
     */
    BinuWebView webView;
    /**
     * Set only by the failure callback, so ExampleRun's polling loop can stop early instead of
     * waiting out its full timeout.
     */
    boolean failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BinuProxy.setStatusListener(new BinuProxy.StatusListener() {
            @Override
            public void onAccountTypeChanged(BinuProxy.AccountType type) {
                Log.i(TAG, "Account type: " + type);
            }

            @Override
            public void onConnectivityChanged(BinuProxy.ConnectivityState state) {
                Log.i(TAG, "Connectivity: " + state);
            }
        });
        BinuProxy.init(this, 1234, new ProxyConfig(Environment.LOCAL), new BinuProxy.InitCallback() {
            @Override
            public void onSuccess() {
                showPage();
            }

            @Override
            public void onFailure() {
                failed = true;
                Log.e(TAG, "BinuProxy init failed");
            }
        });
    }

    void showPage() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Passing progressBarStyleHorizontal as the style attribute draws a horizontal bar rather
        // than the default spinner.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        webView = new BinuWebView(this);
        webView.setProgressBar(progressBar);
        layout.addView(progressBar);
        // The progress bar is added first, so it sits above the web view, which takes the
        // remaining space at full width and height.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        // getDataString returns null when the intent has no data; ExampleRun always starts the
        // activity with a URL as its data.
        webView.loadUrl(getIntent().getDataString());
    }
}
