/*
 * Routes every navigation and subresource request of a BinuWebView according to the view's proxy
 * mode and its list of domain patterns. Both shouldOverrideUrlLoading overloads funnel into the
 * string form. It records the page with Session, hands URLs marked internal to the view's onUrl,
 * and otherwise asks getAction whether to pass the URL through, allow it or block it. Both
 * shouldInterceptRequest overloads funnel into interceptRequest, which uses the same
 * classification to leave a resource to the WebView, answer with an empty HTML response, or fetch
 * it through HttpUtil and wrap the result. HTTP auth challenges from the configured environment
 * hosts are answered with the SDK id and the session token.
 */
package nu.bi.binuproxy;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.session.Session;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Provides WebView notification callbacks
 */
public final class BinuWebViewClient extends WebViewClient {
    private static final String TAG = "BinuWebViewClient";
    /**
     * Requires at least one character, then a dot and one of these extensions, with anything
     * allowed after it. So "/img/pic.png?w=1" matches and a query string does not hide an image.
     * Matching is case-sensitive, so ".PNG" does not match.
     */
    private static final Pattern imagePattern = Pattern.compile(".+\\.(jpg|jpeg|png|webp|svg).*");
    /**
     * Used with matches(), so the whole scheme has to be "http" followed only by "s" characters:
     * "http" and "https" pass, "ftp" and "data" fail.
     */
    private static final Pattern schemePattern = Pattern.compile("^http[s]*");
    /**
     * Result of getAction. PASSTHRU leaves the request to the WebView, ALLOWED sends it through
     * the SDK's own handling, and BLOCKED suppresses it.
     */
    private enum UrlAction {
        PASSTHRU,
        ALLOWED,
        BLOCKED
    }

    /**
     * Called when a new URL is about to be loaded
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView wv, String url) {
        BinuWebView vw = (BinuWebView) wv;
        Session.trackPage(wv.getContext(), url, vw.getTitle());
        UrlAction action;

        boolean binuInternal;
        // A value already fixed on the view takes precedence over the per-URL query check below.
        if (vw.binuInternalSet) {
            binuInternal = vw.binuInternal;
        }
        else {
            // URLs carrying the "binuxml" query parameter are handled by the view itself
            try {
                // normalizeScheme lowercases the scheme. A scheme other than http or https throws,
                // and the catch lets the WebView load the URL itself by returning false.
                Uri uri = Uri.parse(url).normalizeScheme();
                if (!schemePattern.matcher(uri.getScheme().toLowerCase()).matches())
                    throw new IllegalArgumentException("Unsupported URI scheme " + url);
                binuInternal = uri.getQueryParameterNames().contains("binuxml");
            }
            catch (IllegalArgumentException ex) {
                Log.e(TAG, "shouldOverrideUrlLoading: ", ex);
                HttpUtil.isFirstRequest();
                return false;
            }
        }

        // Returning true stops the WebView's own navigation, and the view's onUrl takes over the
        // URL.
        if (binuInternal) {
            vw.onUrl(url);
            return true;
        }
        else {
            BinuWebView.ProxyMode mode = vw.proxyMode;
            action = getAction(url, mode, vw.aclPatterns);
            switch (action) {
                case PASSTHRU:
                    HttpUtil.isFirstRequest();
                    // In DIRECT mode, for a free account or a data-free config, a URL that
                    // BinuProxy.isAllowed rejects opens the paid dialog instead of loading. This
                    // happens only once the view's acknowledged flag is set, which any non-DIRECT
                    // passthrough below does.
                    if ((mode == BinuWebView.ProxyMode.DIRECT) && (BinuProxy.accountType == BinuProxy.AccountType.FREE || BinuProxy.getConfig().dataFree)
                                    && BinuProxy.isAllowed(url) == false && vw.acknowledged) {
                        vw.showPaidDialog(url, null);
                        return true;
                    }

                    if ((mode != BinuWebView.ProxyMode.DIRECT)) vw.acknowledged = true;
                    return false;
                case ALLOWED:
                    HttpUtil.isFirstRequest();
                    // In URLPROXY mode the allowed URL is loaded again through vw.loadUrl, and
                    // returning true cancels the WebView's own attempt. Other modes let the
                    // navigation proceed.
                    if (mode == BinuWebView.ProxyMode.URLPROXY) {
                        vw.loadUrl(url);
                        return true;
                    }
                    return false;
                // Returning true stops the load, and no page or dialog is shown for a blocked
                // navigation.
                case BLOCKED:
                    return true;
            }
        }
        return false;
    }

    /**
     * Intercepts requests and returns the proxied contents
     */
    @SuppressLint("NewApi")
    private static WebResourceResponse interceptRequest(final BinuWebView vw, String url, WebResourceRequest webreq) {
        String accept = null;
        String mimeType;
        String reasonPhrase;
        UrlAction aclAction;
        Response<ResponseBody> response;
        WebResourceResponse fakeResponse = null;
        // Replaced by the request's own headers when a WebResourceRequest is available. The
        // deprecated string overload passes null, so in that case an empty header map goes to
        // HttpUtil.fetch.
        Map<String, String> headers = new HashMap<>();
        Map<String, String> responseHeaders = new HashMap<>();
        ResponseBody body = null;

        int statusCode;
        HttpUtil.isFirstRequest();
        aclAction = getAction(url, vw.proxyMode, vw.aclPatterns);
        String path = null;
        switch (aclAction) {
            case PASSTHRU:
                // Not intercepted, the WebView loads the resource itself
                break;
            case BLOCKED:
                // A response with null data gives the page an empty resource, so the blocked
                // request never reaches the network.
                fakeResponse = new WebResourceResponse("text/html", "utf-8", null);
                break;
            case ALLOWED:
                boolean validScheme = true;
                String scheme = "";
                try {
                    scheme = Uri.parse(url).normalizeScheme().getScheme();
                    if (!schemePattern.matcher(scheme).matches())
                        throw new IllegalArgumentException("Unsupported URI scheme " + url);
                }
                catch (IllegalArgumentException ex) {
                    // A URL whose scheme is not http(s) falls to the final branch. A data URL gets
                    // null, so the WebView decodes it itself, and any other scheme gets an empty
                    // HTML response.
                    validScheme = false;
                }

                if (validScheme) {
                    // The path and the Accept header are only known when a WebResourceRequest is
                    // present; without one, image detection falls back to matching the whole URL.
                    if (webreq != null) {
                        path = Uri.parse(url).getPath();
                        headers = webreq.getRequestHeaders();
                        accept = headers.get("Accept");
                    }

                    // Resize images based on the view width
                    boolean imageTypeByAccept = accept != null && accept.contains("image/") && path != null && imagePattern.matcher(path).matches();
                    boolean imageTypeByUrl = accept == null && imagePattern.matcher(url).matches();
                    if (imageTypeByUrl || imageTypeByAccept) {
                        double scale = 0.8;
                        // The image is requested at 80% of the view's current pixel width, with
                        // height 0. For example, a 1080 px view asks for (int) 864.0 = 864 px, and
                        // a view not yet laid out asks for 0.
                        int w = (int) (vw.getWidth() * scale);
                        url = ImageOptimizer.buildUrl(w, 0, url, null);
                    }

                    response = HttpUtil.fetch(url, headers);
                    // A null result from HttpUtil.fetch is answered with an empty HTML resource
                    // rather than letting the WebView retry the request itself.
                    if (response != null) {
                        String contentType = response.headers().get("content-type");
                        // Keeps only the media type before any parameters: "text/html;
                        // charset=UTF-8" becomes "text/html", and a missing header gives an empty
                        // string.
                        mimeType = (contentType == null) ? "" : contentType.split(";", 2)[0];
                        // WebResourceResponse refuses 3xx status codes and empty reason phrases.
                        // That is why redirects are reported as 200 below and "OK" stands in when
                        // the server sent no message.
                        reasonPhrase = response.message() != null && !response.message().isEmpty() ? response.message() : "OK";

                        // Report 3xx statuses as 200/OK
                        statusCode = (response.code() >= 300 && response.code() < 400) ? 200 : response.code();
                        body = response.body();
                        if (body != null) {
                            // Reads the whole HTML body into memory and rewrites every
                            // target="..." attribute, so target="_blank" becomes target="_top".
                            // Because string() consumes the original body, a new ResponseBody is
                            // built from the rewritten text.
                            if (mimeType.startsWith("text/html")) {
                                try {
                                    String responseText = body.string().replaceAll("target=\".*?\"", "target=\"_top\"");
                                    body = ResponseBody.create(MediaType.parse(mimeType), responseText);
                                }
                                catch (IOException ex) {
                                    Log.e(TAG, "shouldInterceptRequest: ", ex);
                                    body = null;
                                }
                            }
                        }

                        // Copies each header name with a single value; OkHttp's get returns the
                        // last one, so repeated headers such as Set-Cookie collapse to one entry.
                        for (String hdr : response.headers().names()) {
                            responseHeaders.put(hdr, response.headers().get(hdr));
                        }

                        MediaType bodyType = body == null ? null : body.contentType();
                        // The charset is taken from the body's media type and is null when that
                        // type carries none.
                        String charset = bodyType == null || bodyType.charset() == null ? null : bodyType.charset().name();
                        // The status code, reason phrase and headers can only be passed on API 21
                        // and up. Older devices receive just the mime type, charset and body
                        // stream.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            fakeResponse = new WebResourceResponse(mimeType, charset, statusCode, reasonPhrase, responseHeaders, body == null ? null : body.byteStream());
                        }
                        else {
                            fakeResponse = new WebResourceResponse(mimeType, charset, body == null ? null : body.byteStream());
                        }
                    }
                    else {
                        fakeResponse = new WebResourceResponse("text/html", "utf-8", null);
                    }
                }
                else {
                    if (scheme.equals("data")) fakeResponse = null;
                    else fakeResponse = new WebResourceResponse("text/html", "utf-8", null);
                }
                break;
        }

        return fakeResponse;
    }

    @Override
    @SuppressLint("NewApi")
    public final boolean shouldOverrideUrlLoading(final WebView wv, WebResourceRequest webreq) {
        // Sends the API 24+ request variant through the string overload, so both callbacks apply
        // the same rules.
        return shouldOverrideUrlLoading(wv, webreq.getUrl().toString());
    }

    @SuppressLint("NewApi")
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView wv, WebResourceRequest webreq) {
        // The WebView calls this off the UI thread, so the blocking fetch inside interceptRequest
        // ties up only that worker thread.
        return interceptRequest((BinuWebView) wv, webreq.getUrl().toString(), webreq);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView wv, String url) {
        // Pre-API 21 variant: with no request object, no request headers are forwarded and image
        // detection uses the URL alone.
        return interceptRequest((BinuWebView) wv, url, null);
    }

    /**
     * Classifies the URL according to the specified ProxyMode
     */
    private static UrlAction getAction(String url, BinuWebView.ProxyMode proxyMode, ArrayList<Pattern> domainPatterns) {
        // Stays ALLOWED when neither branch below applies, for example URLPROXY or INAPP mode with
        // a null pattern list.
        UrlAction aclAction = UrlAction.ALLOWED;
        boolean inAcl = false;
        String domain = "";

        // Pass-through covers URLPROXY requests already aimed at the environment's rp URL, NATIVE
        // mode without patterns, any URL BinuProxy.isAllowed accepts, and every EXTERNAL or DIRECT
        // request.
        if ((proxyMode == BinuWebView.ProxyMode.URLPROXY && url.startsWith(BinuProxy.getConfig().environment.rpUrl)) ||
                (proxyMode == BinuWebView.ProxyMode.NATIVE && domainPatterns == null) ||
                BinuProxy.isAllowed(url) ||
                proxyMode == BinuWebView.ProxyMode.EXTERNAL ||
                proxyMode == BinuWebView.ProxyMode.DIRECT) {
            aclAction = UrlAction.PASSTHRU;
        }
        else if ((proxyMode != BinuWebView.ProxyMode.URLPROXY) && (proxyMode != BinuWebView.ProxyMode.INAPP) || (domainPatterns != null)) {
            if (domainPatterns.size() > 0) {
                for (Pattern p : domainPatterns) {
                    domain = Util.extractHost(url);

                    // The assignment inside the condition records whether any pattern matched.
                    // matches() needs the entire host, so .*\.example\.org allows img.example.org
                    // but blocks example.org.
                    if (inAcl = p.matcher(domain).matches()) {
                        aclAction = UrlAction.ALLOWED;
                        break;
                    }
                }

                if (!inAcl)
                    aclAction = UrlAction.BLOCKED;
            }
            else {
                aclAction = UrlAction.BLOCKED;
            }
        }

        return aclAction;
    }

    @Override
    public final void onPageFinished(final WebView wv, final String url) {
        super.onPageFinished(wv, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onReceivedError(WebView wv, int errorCode, String description, String url) {
    }

    @SuppressLint("NewApi")
    @Override
    public final void onReceivedError(final WebView wv, WebResourceRequest webreq, WebResourceError err) {
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView wv, HttpAuthHandler handler, String host, String realm) {
        if (isEnvironmentHost(host)) {
            // Environment hosts receive the SDK id as the user name and the session auth token as
            // the password. Other hosts get WebViewClient's default handling, which cancels the
            // request.
            handler.proceed("" + BinuProxy.getId(), Session.getAuthToken());
        }
        else {
            super.onReceivedHttpAuthRequest(wv, handler, host, realm);
        }
    }

    /**
     * Returns true if the host belongs to one of the configured environment services
     */
    private static boolean isEnvironmentHost(String host) {
        if (host == null || host.isEmpty())
            return false;

        // The proxy and rp entries are full URLs, so their host part is extracted first. imageHost
        // is stored as a bare host name and is compared as it stands, ignoring case like the other
        // two.
        return host.equalsIgnoreCase(Util.extractHost(BinuProxy.getConfig().environment.proxyUrl)) ||
                host.equalsIgnoreCase(Util.extractHost(BinuProxy.getConfig().environment.rpUrl)) ||
                host.equalsIgnoreCase(BinuProxy.getConfig().environment.imageHost);
    }

    @SuppressLint("NewApi")
    @Override
    public final void onReceivedHttpError(final WebView wv, final WebResourceRequest webreq, final WebResourceResponse errresp) {
    }

    @Override
    public final boolean onRenderProcessGone(final WebView wv, final RenderProcessGoneDetail detail) {
        // Returning false reports the renderer crash as unhandled, and the system then terminates
        // the app process.
        return false;
    }
}
