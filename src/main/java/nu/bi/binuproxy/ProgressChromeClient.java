/*
 * Mirrors WebView load progress onto an optional ProgressBar, hiding the bar at construction and
 * at 100 and showing it below that. A null bar turns every callback into a no-op.
 */
package nu.bi.binuproxy;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Specialized WebChromeClient implementation that handles rendering ProgressBar
 * while content is being loaded
 */
final class ProgressChromeClient extends WebChromeClient {
    private ProgressBar progressBar;

    ProgressChromeClient(ProgressBar pb) {
        this.progressBar = pb;

        if (this.progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onProgressChanged(WebView vw, int newValue) {
        if (progressBar != null) {
            if (newValue < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newValue);

            // Visibility is set after the progress value, so 40 leaves the bar shown and 100 hides
            // it even though it was just updated.
            progressBar.setVisibility(newValue >= 100 ? View.GONE : View.VISIBLE);
        }
    }
}
