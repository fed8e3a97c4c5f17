/*
 * Fixed table of deployment targets, each pairing a numeric code with a proxy base URL, an image
 * host name, an rp URL and an analytics URL. BinuWebViewClient reads these through the active
 * config. rpUrl decides pass-through in URLPROXY mode, and the proxy host, the rp host and
 * imageHost are the hosts that receive SDK credentials on HTTP auth challenges.
 */
package nu.bi.binuproxy;

/**
 * SDK runtime environment configuration
 */

public enum Environment {
    PRODUCTION(1, "http://rpi.proxyhost.example", "image.proxyhost.example", "http://rp.proxyhost.example/", "https://dfi.proxyhost.example/"),
    SANDBOX(2, "http://proxy.sandbox.proxyhost.example", "image.sandbox.proxyhost.example", "http://rp.sandbox.proxyhost.example/", "https://dfi.proxyhost.example/"),
    SYSTEST(3, "http://proxy.systest.proxyhost.example", "image.systest.proxyhost.example", "http://rp.systest.proxyhost.example/", "https://piwik.systest.proxyhost.example/"),
    HTTP2(4, "http://h2optsystest.proxyhost.example:443/", "h2imagesystest.proxyhost.example", "http://rp.proxyhost.example/", "https://dfi.proxyhost.example/"),
    PRODUCTION_H2(5, "http://h2opt.proxyhost.example/", "h2image.proxyhost.example", "http://rp.proxyhost.example/", "https://dfi.proxyhost.example/"),
    SANDBOX_H2(6, "http://h2optsandbox.proxyhost.example/", "h2imagesandbox.proxyhost.example", "http://rp.sandbox.proxyhost.example/", "https://dfi.proxyhost.example/"),
    SYSTEST_H2(7, "http://h2optsystest.proxyhost.example/", "h2imagesystest.proxyhost.example", "http://rp.systest.proxyhost.example/", "https://piwik.systest.proxyhost.example/"),
    DEVELOPMENT(8, "http://203.0.113.10:9000/", "h2imagesystest.proxyhost.example", "http://rp.systest.proxyhost.example/", "https://piwik.systest.proxyhost.example/"),
    LOCAL(9, "http://localhost:9000/", "h2imagesystest.proxyhost.example", "http://rp.systest.proxyhost.example/", "https://piwik.systest.proxyhost.example/");

    /**
     * Package-private numeric id, running from 1 to 9 in declaration order.
     */
    final int code;
    public final String proxyUrl;
    /**
     * A bare host name with no scheme, unlike the three URLs, so it is compared with a host
     * directly rather than through Util.extractHost.
     */
    public final String imageHost;
    public final String rpUrl;
    public final String analyticsUrl;
    public final String[] extraArgs = new String[0];

    Environment(int code, String proxyUrl, String imageHost, String rpUrl, String analyticsUrl) {
        this.code = code;
        this.proxyUrl = proxyUrl;
        this.imageHost = imageHost;
        this.rpUrl = rpUrl;
        this.analyticsUrl = analyticsUrl;
    }
}
