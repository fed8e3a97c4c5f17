package nu.bi.binuproxy;

/**
 * SDK configuration passed to {@link BinuProxy#init(android.content.Context, int, ProxyConfig, BinuProxy.InitCallback) init()}
 */
public final class ProxyConfig {
    /** The environment whose proxy, image optimizer and analytics services the SDK uses */
    public Environment environment;

    /** The environment whose URL proxy serves the URLPROXY mode; the same as environment unless set apart */
    public Environment server;

    /** Confirm every page that is not data-free before loading it */
    public boolean alwaysConfirm = false;

    /** The app is data-free */
    public boolean dataFree = false;

    public ProxyConfig(Environment environment) {
        this.environment = environment;
        this.server = environment;
    }
}
