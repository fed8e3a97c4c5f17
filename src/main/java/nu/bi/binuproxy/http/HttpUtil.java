package nu.bi.binuproxy.http;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.session.Session;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.Route;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Url;

/**
 * Fetches resources through the platform proxy with the app's credentials
 */
public final class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final AtomicBoolean firstRequest = new AtomicBoolean(true);
    private static Service service;

    interface Service {
        @GET
        Call<ResponseBody> get(@Url String url, @HeaderMap Map<String, String> headers);
    }

    /**
     * Builds the client for the proxy of the configured environment
     * @throws IllegalArgumentException if the proxy URL does not parse
     */
    static synchronized void init() {
        HttpUrl proxyUrl = HttpUrl.get(BinuProxy.getConfig().environment.proxyUrl);
        OkHttpClient client = new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyUrl.host(), proxyUrl.port())))
                .proxyAuthenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, okhttp3.Response response) {
                        if (response.request().header("Proxy-Authorization") != null)
                            return null; // The credentials were refused

                        return response.request().newBuilder()
                                .header("Proxy-Authorization", Credentials.basic("" + BinuProxy.getId(), Session.getAuthToken()))
                                .build();
                    }
                })
                .build();
        service = new Retrofit.Builder().baseUrl(proxyUrl).client(client).build().create(Service.class);
    }

    /**
     * Fetches url with the specified request headers
     * @return the response, or null if the request failed
     */
    public static Response<ResponseBody> fetch(String url, Map<String, String> headers) {
        try {
            return service.get(url, headers).execute();
        }
        catch (IOException | IllegalArgumentException ex) {
            Log.e(TAG, "fetch: " + url, ex);
            return null;
        }
    }

    /**
     * Returns true on the first call only
     */
    public static boolean isFirstRequest() {
        return firstRequest.getAndSet(false);
    }
}
