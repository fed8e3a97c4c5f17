/*
 * Drives ExampleActivity under Robolectric against a URL taken from the example.url system
 * property. It pumps the main looper until init either builds the web view or fails. Because
 * Robolectric's web view only records which URL was loaded, the test then hands that URL to the
 * SDK's WebViewClient. It prints a one-line summary of the intercepted response.
 */
package nu.bi.binuproxy.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import nu.bi.binuproxy.PlatformTest;

/**
 * Starts the example under Robolectric and plays the WebView engine's part for the loaded page:
 * mvn -q test -Dtest=ExampleRun -Dexample.url=http://localhost:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout so the activity's account, connectivity and
        // failure messages show up in the run.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("example.url", "http://localhost:8000/")));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        // Waits at most 3000 rounds of 10 ms, about 30 seconds. Each round idles the main looper
        // so that callbacks posted to it, such as the init callback, get to run.
        for (int i = 0; i < 3000 && activity.webView == null && !activity.failed; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If init failed or the wait timed out, there is no page to inspect, so the run ends after
        // whatever was logged.
        if (activity.webView == null)
            return;

        String url = shadowOf(activity.webView).getLastLoadedUrl();
        WebResourceResponse response = shadowOf(activity.webView).getWebViewClient()
                .shouldInterceptRequest(activity.webView, PlatformTest.request(url, "text/html"));
        // A response with no data stream counts as an empty body. The body then reports 0 bytes,
        // and split returns a single empty string, so index 0 is still valid.
        String body = response.getData() == null ? "" : PlatformTest.read(response.getData());
        // The byte count is the UTF-8 length of the decoded text, not the length on the wire. The
        // limit of 2 in split keeps only the first line.
        System.out.println("Example: " + url + " -> " + response.getStatusCode() + " " + response.getMimeType() + ", "
                + body.getBytes(StandardCharsets.UTF_8).length + " bytes, first line: " + body.split("\n", 2)[0]);
    }
}
