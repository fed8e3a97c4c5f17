package nu.bi.binuproxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.JsonWriter;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * General-purpose utility method library
 */
public final class Util {
    private static final String TAG = "Util";

    /**
     * Parses the specified string and attempts to return an integer; returns the defaultValue if unable to parse
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        int retval = defaultValue;
        if (value != null) {
            try {
                retval = Integer.parseInt(value);
            }
            catch (NumberFormatException ex) {
                Log.e(TAG, "getIntValue: ", ex);
            }
        }

        return retval;
    }

    /**
     * Convenience method with the behaviour of Map.getOrDefault(), which is only present in API 24+
     * @return the value for the specified key, or defValue if key not found
     */
    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defValue) {
        return map.containsKey(key) ? map.get(key) : defValue;
    }

    /**
     * Reads the content in the specified resource (usually R.raw entries) into a String
     */
    public static String readRawResource(Context ctx, int resId) {
        byte[] bytes = new byte[512]; // Arbitrary buffer size
        int bytesRead;
        Resources resources = ctx.getResources();
        InputStream is = resources.openRawResource(resId);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            while ((bytesRead = is.read(bytes)) > 0) {
                bos.write(bytes, 0, bytesRead);
            }
            is.close();
            return bos.toString();
        }
        catch (IOException ex) {
            Log.e(TAG, "readRawFile: Error reading " + resources.getResourceName(resId), ex);
            return "";
        }
    }

    /**
     * Returns a string containing a correctly-escaped JSON representation of the original string
     */
    public static String escapeJson(String str) {
        StringWriter sw = new StringWriter();
        JsonWriter jw = new JsonWriter(sw);

        try {
            jw.beginArray().value(str).endArray();
        }
        catch (Throwable err) {
            Log.e(TAG, "Unable to JSON-encode string \"" + str + "\"");
        }

        // Strip array representation
        str = sw.toString();
        return str.substring(1, str.length() - 1);
    }

    /**
     * Returns a string containing a Javascript/JSON list representation of the elements
     */
    public static String joinList(List list) {
        if (list == null || list.isEmpty())
            return "[]";

        StringBuilder sb = new StringBuilder("[");
        for (Object o : list) {
            sb.append(o.toString()).append(',');
        }

        sb.setCharAt(sb.length() - 1, ']');
        return sb.toString();
    }

    /**
     * Returns a list of regex patterns to be used to match permitted domains in sandboxed network mode
     */
    static ArrayList<Pattern> loadDomainPatterns(Context ctx) {
        String[] domains = ctx.getResources().getStringArray(AppResources.ArrayIds.datafree_domain);
        ArrayList<Pattern> patterns = new ArrayList<>();
        if (domains.length > 0) {
            for (String domain : domains) {
                try {
                    Pattern ptn = Pattern.compile(
                            domain
                                    .replace(".", "\\.") // Ensure that unescaped "." doesn't match
                                    .replace("*", ".*"), // Match wildcards
                            Pattern.CASE_INSENSITIVE
                    );
                    patterns.add(ptn);
                }
                catch (PatternSyntaxException ex) {
                    // Skip invalid pattern
                }
                catch (Exception ex) {
                    // Skip invalid pattern
                }
            }
        }

        return patterns;
    }

    /**
     * Extracts the host name portion of the specified URL
     * @return <li>The host name portion of the URL for valid URLs</li>
     *         <li>An empty string for invalid URLs</li>
     *         <li>The string unchanged if null or empty</li>
     */
    public static String extractHost(String url) {
        if (url == null || url.isEmpty())
            return url;

        try {
            URL u = new URL(url);
            url = u.getHost();
        }
        catch (MalformedURLException ex) {
            url = "";
        }

        return url;
    }

    /**
     * Stores the install referrer when the store answers, else lowers the counter of lookups left
     */
    static final class ReferrerListener implements InstallReferrerStateListener {
        private final InstallReferrerClient client;
        private final SharedPreferences prefs;
        private final int referrerLookupsLeft;

        ReferrerListener(InstallReferrerClient client, SharedPreferences prefs, int referrerLookupsLeft) {
            this.client = client;
            this.prefs = prefs;
            this.referrerLookupsLeft = referrerLookupsLeft;
        }

        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            SharedPreferences.Editor editor = prefs.edit().putInt("install_referrer", referrerLookupsLeft - 1);
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    editor.putString("referrer", client.getInstallReferrer().getInstallReferrer())
                            .putInt("install_referrer", 0);
                }
                catch (RemoteException ex) {
                    Log.e(TAG, "onInstallReferrerSetupFinished: ", ex);
                }
            }

            editor.apply();
            client.endConnection();
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
        }
    }
}
