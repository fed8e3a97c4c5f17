package nu.bi.binuproxy;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;

import java.util.ArrayList;
import java.util.regex.Pattern;

import nu.bi.binuproxy.http.ProxyServer;
import nu.bi.binuproxy.session.NetworkChangeReceiver;
import nu.bi.binuproxy.session.Session;

/** The SDK main class.
 * <p>Use {@link #init(Context, int, ProxyConfig, InitCallback) init()} to initialise the SDK.
 */
public final class BinuProxy {

	/** Indicates the type of network subscription where the app is being used.
	 */
	public enum AccountType {
		FREE,
		PAID,
		UNKNOWN
	}

	/** Indicates the current availability of network services.
	 */
	public enum ConnectivityState {
		OFFLINE,
		ONLINE,
		WIFI,
		UNKNOWN
	}

	/** Activity lifecycle events passed on to the session.
	 */
	public enum LifecycleEvent {
		ON_START,
		ON_RESUME,
		ON_PAUSE,
		ON_STOP,
		ON_DESTROY
	}

	/** Implement the methods in this interface to handle the results of the initialisation method.
	 *
	 */
	public interface InitCallback {
		void onSuccess();
		void onFailure();
	}

	/** Implement the methods in this interface to handle changes in network availability and network subscription types reported
	 *   to the SDK. There is only one listener, which is set by {@link #setStatusListener(StatusListener)}.
	 */
	public interface StatusListener {
		/** Invoked when the account type changes.
		 * @param type the current AccountType value.
		 */
		void onAccountTypeChanged(AccountType type);

		/** Invoked when a network connectivity state change is reported.
		 * @param state the current ConnectivityState value.
		 */
		void onConnectivityChanged(ConnectivityState state);
	}
	
	public static AccountType accountType = AccountType.UNKNOWN;
	public static ConnectivityState connectivity = ConnectivityState.UNKNOWN;
	
	private static int appId = -1;
	private static ProxyConfig config;
	private static StatusListener statusListener;
	private static InitCallback initCallback;
	public static boolean initialized;
	private static ArrayList<Pattern> aclPatterns;
	private static BroadcastReceiver networkReceiver;
	private static ActivityCallbacks activityCallbacks;
	
	private static BinuProxy instance;

	private BinuProxy(Context context, int id, ProxyConfig config, InitCallback callback) throws IllegalArgumentException {
		appId = id;
		BinuProxy.config = config;
		BinuProxy.initCallback = callback;
		Context ctx = context.getApplicationContext();
		Application application = ((Activity) context).getApplication();
		if (activityCallbacks != null) {
			application.unregisterActivityLifecycleCallbacks(activityCallbacks);
		}
		activityCallbacks = new ActivityCallbacks(context);
		application.registerActivityLifecycleCallbacks(activityCallbacks);
		if (networkReceiver != null) {
			ctx.unregisterReceiver(networkReceiver);
		}
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = NetworkChangeReceiver.getInstance();
		ctx.registerReceiver(networkReceiver, filter);

		SharedPreferences sharedPreferences = context.getSharedPreferences("BinuProxy", Context.MODE_PRIVATE);
		int referrerLookupsLeft = sharedPreferences.getInt("install_referrer", 3);
		// Look up the install referrer while the stored counter is positive
		if (referrerLookupsLeft > 0) {
			InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
			referrerClient.startConnection(new Util.ReferrerListener(referrerClient, sharedPreferences, referrerLookupsLeft));
		}

		AppContext.init(context);
		aclPatterns = Util.loadDomainPatterns(context);
		new InitTask().execute(context);
	}
	
	private final static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
		Activity activity;
		
		ActivityCallbacks(Context context) {
			activity = (Activity) context;
		}
		
		public final void onActivityCreated(Activity a, Bundle b) {
		}
		
		public final void onActivityDestroyed(Activity a) {
			if (a == activity) {
				Session.onLifecycleEvent(a, LifecycleEvent.ON_DESTROY);
				if (networkReceiver != null) {
					Context ctx = a.getApplicationContext();
					ctx.unregisterReceiver(networkReceiver);
					networkReceiver = null;
				}
			}
		}
		
		public final void onActivityPaused(Activity a) {
		}
		
		public final void onActivityResumed(Activity a) {
			Session.onLifecycleEvent(a, LifecycleEvent.ON_RESUME);
		}
		
		public final void onActivitySaveInstanceState(Activity a, Bundle b) {
		}
		
		public final void onActivityStarted(Activity a) {
			if (a == activity) {
				Session.onLifecycleEvent(a, LifecycleEvent.ON_START);
			}
		}
		
		public final void onActivityStopped(Activity a) {
			if (a == activity) {
				Session.onLifecycleEvent(a, LifecycleEvent.ON_STOP);
			}
		}
	}

	private final static class InitTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Object[] params) {
			Context context = (Context) params[0];
			try {
				ProxyServer.init(context);
				Session.init(context);
				return true;
			} catch (IllegalArgumentException e) {
				Log.e("BinuProxy", "Initialisation failed", e);
				return false;
			}
		}

		@Override
		protected final void onPostExecute(Boolean success) {
			initialized = success;
			if (success) {
				initCallback.onSuccess();
			} else {
				initCallback.onFailure();
			}
		}
	}

	/** Initialises the SDK and returns the new instance.
	 * @return the instance created by this call.
	 */
	public static BinuProxy init(Context context, int id, ProxyConfig config, InitCallback callback) {
		instance = new BinuProxy(context, id, config, callback);
		return instance;
	}

	public static ProxyConfig getConfig() {
		return config;
	}

	public static void notifyStatusChange(int what, Object arg1) {
		switch (what) {
		case 2: // account type
			if (arg1 != null) accountType = (AccountType) arg1;
			if (statusListener != null) statusListener.onAccountTypeChanged(accountType);
			break;
		case 1: // connectivity
			connectivity = (ConnectivityState) arg1;
			if (statusListener != null) statusListener.onConnectivityChanged(connectivity);
			break;
		}
	}

	/** Sets the listener for network status change notifications.
	 * @param listener the new listener
	 */
	public static void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	static boolean isAllowed(String url) {
		boolean result = false;
		for (Pattern pattern : aclPatterns) {
			String domain = Util.extractHost(url);
			result = pattern.matcher(domain).matches();
			if (result) {
				break;
			}
		}
		return result;
	}
	
	/** Returns the current app id in use.
	 * @return the id passed to init(), or -1 before initialisation.
	 */
	public static int getId() {
		return appId;
	}

	/** Returns the current SDK version.
	 * @return a version string.
	 */
	public static String getVersion() {
		return "1.0.11";
	}
}
