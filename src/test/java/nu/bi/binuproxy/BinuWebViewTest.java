/*
 * Drives BinuWebView through its WebViewClient, WebChromeClient and JavaScript interface, in each
 * proxy mode, against the mock platform. showView initializes the SDK and attaches a
 * RecordingView, so each test starts with session-1 and token-1. Tests read what reached the
 * platform through takeAuthorized. They read loads, dialogs and started activities through
 * Robolectric shadows.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.Credentials;

public class BinuWebViewTest extends PlatformTest {
    /**
     * The subclass records the URLs handed to onUrl, in order, so tests can check which URLs were
     * routed there.
     */
    static final class RecordingView extends BinuWebView {
        final List<String> urls = new ArrayList<>();

        RecordingView(Context context) {
            super(context);
        }

        @Override
        public void onUrl(String url) {
            urls.add(url);
        }
    }

    RecordingView view;
    WebViewClient client;

    @Before
    public void showView() throws Exception {
        assertTrue(init());
        view = new RecordingView(activity);
        activity.setContentView(view);
        // The client is read from the shadow after attaching, when the view has installed its own
        // WebViewClient.
        client = shadowOf(view).getWebViewClient();
    }

    @Test
    public void inappFetchesThroughThePlatform() throws Exception {
        // With the default proxy mode, the view fetches the page itself. It rewrites target _blank
        // to _top and takes the UTF-8 encoding from the response's charset.
        WebResourceResponse page = client.shouldInterceptRequest(view, request("http://example.test/page", "text/html"));
        assertEquals(PAGE.replace("_blank", "_top"), read(page.getData()));
        assertEquals("UTF-8", page.getEncoding());
        // The page fetch carries the basic proxy credentials 7:token-1.
        assertEquals(Credentials.basic("7", "token-1"), takeAuthorized("GET http://example.test/page").getHeader("Proxy-Authorization"));

        ReflectionHelpers.setField(view, "mRight", 500); // the WebView shadow leaves its frame unset
        view.getLayoutParams().width = 500;
        client.shouldInterceptRequest(view, request("http://example.test/a.png", "image/png"));
        // The image request must leave the layout width of 500 unchanged.
        assertEquals(500, view.getLayoutParams().width);
        // The image is fetched from the image optimizer host at 400x0, with no format suffix.
        // Height 0 keeps the aspect ratio, and the missing suffix keeps the image's own format.
        // The trailing space makes the path end at a.png.
        takeAuthorized("GET http://h2imagesystest.proxyhost.example/400x0/http://example.test/a.png ");

        assertNull(client.shouldInterceptRequest(view, request("http://www.proxyhost.example/", "text/html")));
        view.setACL(new ArrayList<>(Collections.singletonList(Pattern.compile("allowed\\.test"))));
        // Once the ACL only matches allowed.test, a page outside it gets a response with null
        // data.
        assertNull(client.shouldInterceptRequest(view, request("http://example.test/page", "text/html")).getData());
    }

    @Test
    public void urlProxyLoadsTheProxiedFormAndAnswersTheChallenge() {
        view.setProxyMode(BinuWebView.ProxyMode.URLPROXY);
        view.loadUrl("http://example.test/");
        // The URLPROXY form is server/1/<L or F>/BINU/<app id>/<session>/<url>. The default
        // content mode gives L, and the session id is also sent as a header.
        assertEquals("http://localhost:9000/1/L/BINU/7/session-1/http://example.test/", shadowOf(view).getLastLoadedUrl());
        assertEquals("session-1", shadowOf(view).getLastAdditionalHttpHeaders().get("X-Binu-Session"));
        view.setContentMode(BinuWebView.ContentMode.FULL);
        // After FULL is set, the same form carries F. Passing a null header map still loads.
        view.loadUrl("http://example.test/", null);
        assertEquals("http://localhost:9000/1/F/BINU/7/session-1/http://example.test/", shadowOf(view).getLastLoadedUrl());

        final List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // A challenge from localhost is answered with the app id and token. A challenge from any
        // other host is cancelled.
        client.onReceivedHttpAuthRequest(view, handler, "localhost", "binu");
        client.onReceivedHttpAuthRequest(view, handler, "example.test", "site");
        assertEquals(Arrays.asList("7:token-1", "cancel"), answers);
    }

    @Test
    public void nativeModeRoutesThroughTheLocalProxyServer() throws Exception {
        activity.getApplicationInfo().className = null; // as on a device for an app with no Application class
        // NATIVE mode must report success, and it sets the http.proxyHost and http.proxyPort
        // properties read below.
        assertTrue(view.setProxyMode(BinuWebView.ProxyMode.NATIVE));
        Proxy local = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"),
                Integer.parseInt(System.getProperty("http.proxyPort"))));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://example.test/page").openConnection(local);
        // The body arrives as PAGE unchanged, because ProxyServer relays bytes without the INAPP
        // rewrite.
        assertEquals(200, connection.getResponseCode());
        assertEquals(PAGE, read(connection.getInputStream()));
        // The trailing space makes the request line match this exact URL.
        takeAuthorized("GET http://example.test/page ");

        view.setProxyMode(BinuWebView.ProxyMode.INAPP);
        // Leaving NATIVE mode clears the proxy host property.
        assertNull(System.getProperty("http.proxyHost"));
    }

    /**
     * Clicks a button on the latest dialog, which must be showing. It then idles the main looper
     * so work posted by the click runs.
     */
    void clickPaidDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void directAndExternalAskBeforePaidData() {
        view.setProxyMode(BinuWebView.ProxyMode.DIRECT);
        view.loadUrl("http://example.test/");
        // Declining in DIRECT mode loads nothing, and accepting loads the original URL directly.
        clickPaidDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(view).getLastLoadedUrl());
        view.loadUrl("http://example.test/");
        clickPaidDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://example.test/", shadowOf(view).getLastLoadedUrl());

        BinuWebView external = new BinuWebView(activity);
        external.setProxyMode(BinuWebView.ProxyMode.EXTERNAL);
        external.loadUrl("http://example.test/");
        // In EXTERNAL mode, declining starts no activity, and accepting starts ACTION_VIEW with
        // the URL.
        clickPaidDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        external.loadUrl("http://example.test/");
        clickPaidDialog(DialogInterface.BUTTON_POSITIVE);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://example.test/", tab.getDataString());
    }

    @Test
    public void internalUrlsReachOnUrl() {
        // A plain URL returns false, so the WebView loads it. A URL with binuxml is taken over and
        // goes to onUrl.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://example.test/plain"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://example.test/?binuxml=1"));
        view.setBinuInternal(true);
        // With setBinuInternal(true), every URL is taken over, even a plain one.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://example.test/plain"));
        assertEquals(Arrays.asList("http://example.test/?binuxml=1", "http://example.test/plain"), view.urls);
    }

    @Test
    public void resizeSetsTheHeightInPixels() {
        ((JsInterface) shadowOf(view).getJavascriptInterface("binu")).resize(120f);
        shadowOf(Looper.getMainLooper()).idle();
        float density = activity.getResources().getDisplayMetrics().density;
        // 120 is scaled by density and rounded; at density 2, for example, (int)(240 + 0.5) gives
        // 240 pixels.
        assertEquals((int) (density * 120 + 0.5f), view.getLayoutParams().height);
    }

    @Test
    public void progressBarShowsWhileLoading() {
        ProgressBar progressBar = new ProgressBar(activity);
        view.setProgressBar(progressBar);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Progress below 100 shows the bar, and 100 hides it with GONE.
        chrome.onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        chrome.onProgressChanged(view, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void backKeyGoesBackWhenItCan() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(view).setCanGoBack(false);
        view.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // When the view cannot go back, the key does not call goBack. When it can, the key is
        // consumed and goBack runs once.
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        shadowOf(view).setCanGoBack(true);
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }
}
