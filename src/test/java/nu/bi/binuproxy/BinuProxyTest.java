/*
 * Exercises BinuProxy.init and what follows it against the mock platform. It covers the session
 * request and account type, refused sessions, connectivity broadcasts, data-free host matching,
 * tracking hits sent through the proxy, and the install referrer counter. listen records every
 * status callback in one list, in arrival order.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nu.bi.binuproxy.session.Session;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class BinuProxyTest extends PlatformTest {
    /**
     * Account types and connectivity states share this list, so one assertion checks both the
     * values and their order.
     */
    final List<Object> statuses = new ArrayList<>();

    void listen() {
        BinuProxy.setStatusListener(new BinuProxy.StatusListener() {
            @Override
            public void onAccountTypeChanged(BinuProxy.AccountType type) {
                statuses.add(type);
            }

            @Override
            public void onConnectivityChanged(BinuProxy.ConnectivityState state) {
                statuses.add(state);
            }
        });
    }

    @Test
    public void initStartsTheSessionAndTellsTheAccountType() throws Exception {
        // PAID replaces the default FREE answer, which proves the reported type comes from the
        // response.
        sessionAnswer = new MockResponse().setBody("{\"session\": \"session-2\", \"token\": \"token-2\", \"account\": \"PAID\"}");
        listen();
        assertTrue(init());

        // The platform's first request is the session start, carrying APP_ID 7 as the app id
        // header.
        RecordedRequest start = platform.takeRequest();
        assertEquals("GET /session HTTP/1.1", start.getRequestLine());
        assertEquals("7", start.getHeader("X-Binu-App-Id"));
        assertEquals("session-2", Session.getSessionId());
        assertEquals(Arrays.<Object>asList(BinuProxy.AccountType.PAID), statuses);
        // The account type is expected both in the listener and in BinuProxy's own field.
        assertEquals(BinuProxy.AccountType.PAID, BinuProxy.accountType);
        assertEquals(APP_ID, BinuProxy.getId());
        assertEquals("1.0.11", BinuProxy.getVersion());
        assertEquals(Environment.LOCAL, BinuProxy.getConfig().environment);
    }

    @Test
    public void initFailsWhenThePlatformRefuses() throws Exception {
        // A 403 fails the status check, and a 200 with a non-JSON body fails parsing. Both must
        // reach onFailure.
        sessionAnswer = new MockResponse().setResponseCode(403);
        assertFalse(init());
        sessionAnswer = new MockResponse().setBody("no session");
        assertFalse(init());
    }

    @Test
    public void connectivityChangesReachTheListener() throws Exception {
        assertTrue(init());
        // listen is called after init, so the list is expected to hold only the three connectivity
        // states.
        listen();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // -1 makes the loop set no active network at all.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        for (int type : types) {
            shadowOf(cm).setActiveNetworkInfo(type < 0 ? null :
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling the main looper delivers each broadcast before the next network is set.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Wi-Fi, mobile and no network map to WIFI, ONLINE and OFFLINE, in that order.
        assertEquals(Arrays.<Object>asList(BinuProxy.ConnectivityState.WIFI, BinuProxy.ConnectivityState.ONLINE,
                BinuProxy.ConnectivityState.OFFLINE), statuses);
    }

    @Test
    public void dataFreeHostsMatchTheWildcards() throws Exception {
        assertTrue(init());
        // The host with a www prefix must match, but a host that only contains the name followed
        // by another label must not.
        assertTrue(BinuProxy.isAllowed("http://www.proxyhost.example/page"));
        assertFalse(BinuProxy.isAllowed("http://proxyhost.example.test/page"));
    }

    @Test
    public void pagesAndLifecycleEventsAreTrackedThroughThePlatform() throws Exception {
        assertTrue(init());
        assertTrue(init()); // as when the activity is made again
        // Each init starts its own session, so two session requests are taken.
        platform.takeRequest(); // the session starts
        platform.takeRequest();
        Session.trackPage(activity, "http://example.test/", "Example");
        // The hit goes to port 443, so OkHttp opens a CONNECT tunnel through the proxy. The mock
        // answers the authorized CONNECT with 502, so only the proxy credentials are checked here.
        RecordedRequest hit = takeAuthorized("CONNECT piwik.systest.proxyhost.example:443");
        // The credentials are app id 7 and token-1 from the default session answer.
        assertEquals(Credentials.basic("7", "token-1"), hit.getHeader("Proxy-Authorization"));
        // Pausing and resuming should send exactly one lifecycle hit.
        controller.pause().resume();
        takeAuthorized("CONNECT piwik.systest.proxyhost.example:443");
        // Waiting two seconds without another request shows that two inits did not double the
        // lifecycle tracking.
        assertNull("one hit a resume", platform.takeRequest(2, TimeUnit.SECONDS));
    }

    @Test
    public void installReferrerLookupLowersTheCounterWithoutAStore() throws Exception {
        assertTrue(init());
        SharedPreferences prefs = activity.getSharedPreferences("BinuProxy", Context.MODE_PRIVATE);
        // Reading with a default of 3 and expecting 2 shows the counter was stored and lowered,
        // and that no referrer was saved.
        assertEquals(2, prefs.getInt("install_referrer", 3));
        assertNull(prefs.getString("referrer", null));
    }
}
