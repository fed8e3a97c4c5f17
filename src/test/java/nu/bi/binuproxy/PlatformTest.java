/*
 * Base class for the SDK tests. Before each test, it starts a MockWebServer on port 9000 whose
 * dispatcher acts as the platform's session service, proxy and page server, and it builds a
 * resumed activity. After each test, it destroys the activity and shuts the server down. init
 * starts the SDK as an app would and pumps the main looper until a callback arrives.
 * takeAuthorized skips the unauthenticated first tries.
 */
package nu.bi.binuproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs the SDK in an activity against a MockWebServer that plays the platform of Environment.LOCAL
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTest {
    /**
     * 7 shows up as the app id header, the basic username and the app segment of URLPROXY paths.
     */
    static final int APP_ID = 7;
    /**
     * target _blank lets tests see the INAPP rewrite to _top.
     */
    static final String PAGE = "<a href=\"/next\" target=\"_blank\">next</a>";

    final MockWebServer platform = new MockWebServer();
    /**
     * This is the default session answer. A test may replace it before calling init.
     */
    MockResponse sessionAnswer = new MockResponse().setBody("{\"session\": \"session-1\", \"token\": \"token-1\", \"account\": \"FREE\"}");
    ActivityController<Activity> controller;
    Activity activity;

    @Before
    public void startPlatform() throws IOException {
        platform.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Session requests carry no proxy credentials, so they are matched first and
                // always get sessionAnswer.
                if (request.getPath().startsWith("/session"))
                    return sessionAnswer;
                // The 407 with a Basic challenge makes OkHttp's proxy authenticator retry with
                // credentials. Each proxied fetch therefore reaches the server twice.
                if (request.getHeader("Proxy-Authorization") == null)
                    return new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"binu\"");
                // An authorized CONNECT gets 502, so HTTPS tunnels never open and only their
                // request lines can be checked.
                if (request.getMethod().equals("CONNECT"))
                    return new MockResponse().setResponseCode(502);
                // Every other authorized request gets PAGE as UTF-8 HTML.
                return new MockResponse().addHeader("Content-Type", "text/html; charset=utf-8").setBody(PAGE);
            }
        });
        // A fixed port is used because the tests expect localhost:9000 in URLPROXY paths. If the
        // port is busy, startup fails.
        platform.start(9000);
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopPlatform() throws IOException {
        controller.destroy();
        platform.shutdown();
    }

    /** Starts the SDK as an app does and waits for its callback */
    boolean init() throws InterruptedException {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        BinuProxy.init(activity, APP_ID, new ProxyConfig(Environment.LOCAL), new BinuProxy.InitCallback() {
            @Override
            public void onSuccess() {
                result.set(true);
            }

            @Override
            public void onFailure() {
                result.set(false);
            }
        });
        // It loops up to 1000 times at 10 ms, about ten seconds, idling the main looper so posted
        // callbacks run. If no callback arrives, unboxing the null result throws.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    /** The next request line that the platform got with credentials and that starts with prefix (the first try gets 407) */
    RecordedRequest takeAuthorized(String prefix) throws InterruptedException {
        // Each wait lasts up to ten seconds. Requests that do not match are consumed and dropped,
        // including the 407 first tries.
        for (RecordedRequest request; (request = platform.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (request.getRequestLine().startsWith(prefix) && request.getHeader("Proxy-Authorization") != null)
                return request;
        }
        // The error is reached only when a wait times out with no request that matches.
        throw new AssertionError("The platform got no " + prefix);
    }

    /** A request as the WebView engine hands it to the client */
    public static WebResourceRequest request(final String url, final String accept) {
        // The request describes a main-frame GET whose only header is Accept.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", accept); }
        };
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop reads until end of stream. The collected bytes are then decoded as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
