/*
 * Starts the platform session with a direct request and stores the returned session id and auth
 * token in static fields. RequestHeaders and HttpUtil's proxy authenticator read those fields. The
 * account type is posted to the main thread. Analytics hits are built as URLs on the analytics
 * service and fetched in the background through HttpUtil, so HttpUtil's client and a session
 * should exist before tracking.
 */
package nu.bi.binuproxy.session;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.Proxy;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.http.RequestHeaders;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's session with the platform, and the page and lifecycle hits sent to its analytics service
 */
public final class Session {
    private static final String TAG = "Session";
    /**
     * Both fields stay null until init succeeds. Each later successful init replaces them.
     */
    private static String sessionId;
    private static String authToken;

    /**
     * Starts a session with the platform and hands the account type on
     * @throws IllegalArgumentException if the platform refuses the session or cannot be reached
     */
    public static void init(Context context) {
        // A "session" segment is appended to the proxy URL; the tests see this as GET /session.
        HttpUrl.Builder url = HttpUrl.get(BinuProxy.getConfig().environment.proxyUrl).newBuilder().addPathSegment("session");
        // The referrer comes from the "BinuProxy" preferences and is sent only when one is stored.
        String referrer = context.getSharedPreferences("BinuProxy", Context.MODE_PRIVATE).getString("referrer", null);
        if (referrer != null)
            url.addQueryParameter("referrer", referrer);

        // No session header is sent, because there is no session yet.
        Request request = new Request.Builder().url(url.build()).headers(Headers.of(RequestHeaders.get(false))).build();
        // NO_PROXY sends this request straight to the platform and ignores any system-wide proxy
        // settings.
        OkHttpClient client = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build();
        try (Response response = client.newCall(request).execute()) {
            // Any status other than 200 counts as a refusal, for example the 403 in the tests.
            if (response.code() != 200)
                throw new IllegalArgumentException("Session refused: " + response.code() + " " + response.message());

            // A body that is not JSON, such as "no session", throws JSONException, which is
            // rethrown wrapped.
            JSONObject json = new JSONObject(response.body().string());
            // The account is parsed before the fields are written. An unknown name throws
            // IllegalArgumentException from valueOf and leaves the previous id and token in place.
            final BinuProxy.AccountType accountType = BinuProxy.AccountType.valueOf(json.getString("account"));
            sessionId = json.getString("session");
            authToken = json.getString("token");
            // Posting to the main looper means the status listener runs on the main thread,
            // whichever thread init runs on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BinuProxy.notifyStatusChange(2, accountType);
                }
            });
        }
        catch (IOException | JSONException ex) {
            throw new IllegalArgumentException("Session start failed", ex);
        }
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getAuthToken() {
        return authToken;
    }

    /**
     * Sends a page hit
     */
    public static void trackPage(Context context, String url, String title) {
        track(hit().addQueryParameter("url", url).addQueryParameter("action_name", title));
    }

    /**
     * Sends a lifecycle event hit
     */
    public static void onLifecycleEvent(Activity activity, BinuProxy.LifecycleEvent event) {
        // The event is sent with the category "lifecycle" and the event name as the action.
        track(hit().addQueryParameter("e_c", "lifecycle").addQueryParameter("e_a", event.name()));
    }

    /**
     * Example: app id 7 gives .../piwik.php?idsite=7&rec=1. Each caller adds its own parameters to
     * that.
     */
    private static HttpUrl.Builder hit() {
        return HttpUrl.get(BinuProxy.getConfig().environment.analyticsUrl).newBuilder().addPathSegment("piwik.php")
                .addQueryParameter("idsite", Integer.toString(BinuProxy.getId())).addQueryParameter("rec", "1");
    }

    private static void track(HttpUrl.Builder hit) {
        // The URL is built on the calling thread, so the config and app id are read at call time.
        final String url = hit.build().toString();
        // HttpUtil.fetch blocks, so it runs on the pool. A failed hit is only logged and never
        // retried.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                retrofit2.Response<ResponseBody> response = HttpUtil.fetch(url, RequestHeaders.get(true));
                if (response == null || !response.isSuccessful())
                    Log.e(TAG, "track: not sent " + url);
            }
        });
    }
}
