package nu.bi.binuproxy;

import android.content.Context;

/**
 * Keeps the application context for SDK code that is called without one
 */
final class AppContext {
    static Context context;

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
