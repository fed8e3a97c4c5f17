package nu.bi.binuproxy;

/**
 * Builds the addresses of the environment's image optimizer
 */
final class ImageOptimizer {
    /**
     * Returns the optimizer address of the image at url, scaled to width x height (a height of 0 keeps the aspect)
     * and converted to format, or kept in its own format when format is null
     */
    static String buildUrl(int width, int height, String url, String format) {
        String size = width + "x" + height + (format == null ? "" : "." + format);
        return "http://" + BinuProxy.getConfig().environment.imageHost + "/" + size + "/" + url;
    }
}
