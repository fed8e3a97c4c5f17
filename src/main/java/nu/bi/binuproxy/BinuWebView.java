package nu.bi.binuproxy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.text.Html;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import nu.bi.binuproxy.http.ProxyServer;
import nu.bi.binuproxy.http.RequestHeaders;
import nu.bi.binuproxy.session.Session;

/** A web view that loads pages according to the selected {@link ProxyMode ProxyMode}.
 */
@SuppressWarnings("WeakerAccess")
public class BinuWebView extends WebView {

	/** Does nothing by default; subclasses may override it.
	 * @param url a page URL.
	 */
	public void onUrl(String url) {
	}
	
	static void openCustomTab(Context context, String url) {
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.addDefaultShareMenuItem();
		builder.enableUrlBarHiding();
		builder.setShowTitle(true);
		CustomTabsIntent customTabsIntent = builder.build();
		customTabsIntent.launchUrl(context, Uri.parse(url));
	}

	protected ProxyMode proxyMode;
	protected Context context;
	protected ContentMode contentMode;
	protected ArrayList<Pattern> aclPatterns;
	protected boolean binuInternal = false;
	protected boolean binuInternalSet = false;
	boolean acknowledged = true;
	
	/** Constructs the basic configuration of the web view with default settings.
	 * @param context the context to which the new view will belong.
	 */
	public BinuWebView(Context context) {
		super(context);
		this.context = context;
		this.proxyMode = ProxyMode.INAPP;
		this.contentMode = ContentMode.LIMITED;
		this.aclPatterns = null;
		if (!isInEditMode()) configureSettings();
	}

	/** The ways in which the view loads web pages.
	 */
	public enum ProxyMode {
		/**
		 * Rewrites page URLs so that they are fetched through the configured URL proxy.
		 */
		URLPROXY,
		/**
		 * Routes traffic through the local proxy server by setting the system proxy properties.
		 */
		NATIVE,
		/**
		 * Loads pages in this view (the default).
		 */
		INAPP,
		/**
		 * Opens pages in a Custom Tab.
		 */
		EXTERNAL,
		/**
		 * Loads pages in this view without the URL proxy.
		 */
		DIRECT
	}
	
	/** Content mode sent to the URL proxy; only the first letter of the value is used.
	 */
	public enum ContentMode {
		FULL, LIMITED
	}

	/** Constructs the web view from XML attributes.
	 * @param context the context to which the new view will belong.
	 */
	public BinuWebView(Context context, AttributeSet settings) {
		super(context, settings);
		this.context = context;
		this.proxyMode = ProxyMode.INAPP;
		this.contentMode = ContentMode.LIMITED;
		this.aclPatterns = null;
		if (!isInEditMode()) configureSettings();
	}
	
	@Override
	public void loadUrl(String url) {
		if ((proxyMode == ProxyMode.DIRECT || proxyMode == ProxyMode.EXTERNAL) &&
				(BinuProxy.accountType == BinuProxy.AccountType.FREE || BinuProxy.getConfig().alwaysConfirm) &&
				!BinuProxy.isAllowed(url) && acknowledged) {
			showPaidDialog(url, null);
		} else {
			if (proxyMode == ProxyMode.EXTERNAL) {
				openCustomTab(getContext(), url);
				return;
			} else {
				if (proxyMode != ProxyMode.DIRECT) {
					acknowledged = true;
				}
			}
			Map<String, String> extraHeaders = RequestHeaders.get(true);
			super.loadUrl(proxyMode == ProxyMode.URLPROXY ? buildProxiedUrl(url, contentMode) : url, extraHeaders);
		}
	}

	private static String buildProxiedUrl(String url, ContentMode contentMode) {
		return BinuProxy.getConfig().server.proxyUrl+"1/"+contentMode.toString().substring(0,1)+"/BINU/"+BinuProxy.getId()+"/"+
		Session.getSessionId()+"/"+url;
	}

	@SuppressLint("AddJavascriptInterface")
	private void configureSettings() {
        WebSettings webSettings = getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUserAgentString(String.format(Locale.US, "%s binu/%d (%s)", webSettings.getUserAgentString(),
        		BinuProxy.getId(), Session.getSessionId()));
        addJavascriptInterface(new JsInterface(this, context), "binu");
        setWebViewClient(new BinuWebViewClient());
    }
    
    // Calls onReceive of the app's registered ProxyChangeListener receivers so the web view picks up the proxy settings
    private boolean refreshProxyReceivers() {
    	boolean result = false;
    	Context ctx = getContext().getApplicationContext();
        try {
            final String CN_LOADEDAPK = "android.app.LoadedApk";
            final String NAME_MLOADEDAPK = "mLoadedApk";
            final String NAME_MRECEIVERS = "mReceivers";
            final String NAME_ONRECEIVE = "onReceive";
            String classNameApplication = ctx.getApplicationInfo().className;
            Class CLASS_APPLICATION = classNameApplication == null ? Application.class : Class.forName(classNameApplication);
            Field fieldMLoadedApk = CLASS_APPLICATION.getField(NAME_MLOADEDAPK);
            fieldMLoadedApk.setAccessible(true);
            Object objectMLoadedApk = fieldMLoadedApk.get(ctx);
            Class CLASS_LOADEDAPK = Class.forName(CN_LOADEDAPK);

            Field fieldReceivers = CLASS_LOADEDAPK.getDeclaredField(NAME_MRECEIVERS);
            fieldReceivers.setAccessible(true);
            ArrayMap receivers = (ArrayMap) fieldReceivers.get(objectMLoadedApk);
            for (Object value : receivers.values()) {
                for (Object key : ((ArrayMap) value).keySet()) {
                    Class clazz = key.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        final String RECEIVER_INTENT = "android.intent.action.PROXY_CHANGE";
                        Method onReceiveMethod = clazz.getDeclaredMethod(NAME_ONRECEIVE, Context.class, Intent.class);
						Intent intent = new Intent(RECEIVER_INTENT);
						onReceiveMethod.invoke(key, ctx, intent);
                    }
                }
            }
            result = true;
        } catch (Exception e) {
			Log.e("BinuWebView", "setWebviewProxy: ", e);
        }
    	return result;
    }

	final void showPaidDialog(final String url, final Map<String, String> extraHeaders) {
		final Context context = getContext();
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setIconAttribute(android.R.attr.alertDialogIcon);
		dialog.setTitle(AppResources.StringIds.paidDialogTitle);
		dialog.setCancelable(false);
		dialog.setMessage(Html.fromHtml(context.getString(AppResources.StringIds.paidDialogMessage)));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(AppResources.StringIds.continue_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						acknowledged = false;
		    			if (proxyMode == ProxyMode.EXTERNAL) {
		    				openCustomTab(context, url);
		    				return;
		    			}
						Map<String, String> headers = RequestHeaders.get(true);
						if (extraHeaders != null) {
							headers.putAll(extraHeaders);
						}
						BinuWebView.super.loadUrl(url, headers);
					}
				}
		);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(AppResources.StringIds.cancel_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						acknowledged = true;
    					dialog.dismiss();
					}
				}
		);
		acknowledged = false;
		dialog.show();
	}

	@Override
	public void loadUrl(String url, Map<String, String> headers) {
		if ((proxyMode == ProxyMode.DIRECT || proxyMode == ProxyMode.EXTERNAL) &&
				(BinuProxy.accountType == BinuProxy.AccountType.FREE || BinuProxy.getConfig().alwaysConfirm) &&
				!BinuProxy.isAllowed(url) && acknowledged) {
			showPaidDialog(url, headers);
		} else {
			if (proxyMode == ProxyMode.EXTERNAL) {
				openCustomTab(getContext(), url);
				return;
			} else {
				if (proxyMode != ProxyMode.DIRECT) {
					acknowledged = true;
				}
			}
			Map<String, String> extraHeaders = RequestHeaders.get(true);
			if (headers != null) {
				extraHeaders.putAll(headers);
			}
			super.loadUrl(proxyMode == ProxyMode.URLPROXY ? buildProxiedUrl(url, contentMode) : url, extraHeaders);
		}
	}

	/** Sets the proxy mode. In NATIVE mode the system proxy properties are pointed at the local proxy server;
	 * in every other mode they are cleared.
	 * 
	 * @param mode as decribed for {@link ProxyMode ProxyMode}.
	 * @return <code>true</code> on success
	 */
	public final boolean setProxyMode(ProxyMode mode) {
		proxyMode = mode;

		if (mode == ProxyMode.NATIVE) {
			InetSocketAddress socketAddress = ProxyServer.getAddress();
			String host = socketAddress.getHostString();
			int port = socketAddress.getPort();
			
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", Integer.toString(port));
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", Integer.toString(port));
			
			return refreshProxyReceivers();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (canGoBack()) {
				goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);  
	}

    public void setProgressBar(ProgressBar pb) {
        setWebChromeClient(new ProgressChromeClient(pb));
    }

	public void setACL(ArrayList<Pattern> aclPatterns) {
		this.aclPatterns = aclPatterns;
	}

	public void setContentMode(ContentMode contentMode) {
		this.contentMode = contentMode;
	}

	public void setBinuInternal(boolean internal) {
		binuInternal = internal;
		binuInternalSet = true;
	}
}
