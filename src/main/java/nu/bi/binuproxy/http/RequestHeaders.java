package nu.bi.binuproxy.http;

import java.util.HashMap;
import java.util.Map;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.session.Session;

/**
 * The headers that the SDK sends with its requests
 */
public final class RequestHeaders {
    /**
     * Returns a new map of the app id and the SDK version, and the session id if withSession is true
     */
    public static Map<String, String> get(boolean withSession) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Binu-App-Id", Integer.toString(BinuProxy.getId()));
        headers.put("X-Binu-Sdk-Version", BinuProxy.getVersion());
        if (withSession) {
            headers.put("X-Binu-Session", Session.getSessionId());
        }

        return headers;
    }
}
