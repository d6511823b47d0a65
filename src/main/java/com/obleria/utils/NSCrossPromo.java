/*
 * Shows a cross-promotion web page as an overlay window on top of the app. display(Context) builds
 * a single shared instance and starts an AsyncTask that reads the advertising ID, saves it to
 * shared preferences, then calls the private display(). That method builds the page URL, applies
 * rate limiting when there is no ID, loads the page and adds the WebView to the WindowManager. The
 * WebViewClient removes the overlay on load errors, on a 7-second timeout from page start, or when
 * the page navigates to an nscrosspromo or close URL. The isWebViewAdded and isTaskRunning flags
 * stop a second overlay or a second concurrent ID fetch.
 */
package com.obleria.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NSCrossPromo {


	private static final String TAG = "NSCrossPromo";

	private Context mContext;

	private static NSCrossPromo sharedInstance = null;

	private Timer crossPromoCancellationTimer;

	private static String BaseURLString = "https://api.studio.example/cross/crosspromo.php";
	private static String NoAdIdentifier = "00000000-0000-0000-0000-000000000000";

	private static String DateLastDisplayedKey = "NSCrossPromoTime";
	private static String GAIDKey = "GoogleAdvertisingID";


	private WebView webView;

	private boolean isWebViewAdded = false;
	private boolean isTaskRunning = false;


	/**
	 * The WebView is created with the first caller's context; later display calls reuse this
	 * instance and ignore their own context.
	 */
	NSCrossPromo(Context context) {

		mContext = context;
		webView = new WebView(mContext);
		webView.setWebViewClient(webViewClient);
	}

	public static void display(Context context) {

		if (sharedInstance == null) {
			sharedInstance = new NSCrossPromo(context);
		}

		sharedInstance.requestDisplay();
	}

	private void requestDisplay(){
		// Get GAID and then display
		 requestGoogleAdID();
	}

	private void cancelLoading(){
		close();
	}

	/**
	 * Shared by all loads of the one WebView, and it is the only path by which the overlay is
	 * removed.
	 */
	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Cancelling the earlier timer keeps one timeout pending, counted from the most recent
			// page start.
			if (crossPromoCancellationTimer != null) {
				crossPromoCancellationTimer.cancel();
			}
			crossPromoCancellationTimer = new Timer();
			crossPromoCancellationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Window changes belong on the UI thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							NSCrossPromo.this.cancelLoading();
						}
					});
				}
			}, 7000);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean shouldOverride;
			if (url.startsWith("nscrosspromo")) {
				NSCrossPromo.this.openAppstore(url.substring("nscrosspromo://".length()));
				NSCrossPromo.this.close();
				shouldOverride = true;
			} else if (url.startsWith("close")) {
				Log.d(TAG, "Nothing to show.");
				NSCrossPromo.this.close();
				shouldOverride = true;
			} else {
				shouldOverride = super.shouldOverrideUrlLoading(view, url);
			}

            return shouldOverride;
        }

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			NSCrossPromo.this.close();
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
			NSCrossPromo.this.close();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			NSCrossPromo.this.close();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			NSCrossPromo.this.close();
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
			super.onTooManyRedirects(view, cancelMsg, continueMsg);
			NSCrossPromo.this.close();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A page that finishes within 7 seconds cancels the timeout and stays on screen until
			// a close URL or an error.
			NSCrossPromo.this.crossPromoCancellationTimer.cancel();
		}
	};

	private void display(){
		// Returning early while the overlay is up means repeated display requests do not stack
		// windows.
		if (isWebViewAdded) {
			return;
		}

		String url = this.getAdUrl();
		if (url == null) {
			Log.e(TAG, "Unable to create adURL");
			return;
		}

		Log.d(TAG, "CrossURL: " + url);

		String gaid =  this.getGAID();
		// Rate limiting applies only when no advertising ID was obtained. The page then shows at
		// most once per 8 h (28,800,000 ms), and not at all on the first call, which only records
		// the time. With an ID it shows on every call made while it is not showing.
		if( gaid.equalsIgnoreCase(NoAdIdentifier)){
			Date dateNow = new Date();
			long dateLastTimestamp = this.getLongFromSharedPreference(DateLastDisplayedKey, 0);

			if( dateLastTimestamp != 0 ) {
				if ((dateNow.getTime() - dateLastTimestamp) < (8 * 60 * 60 * 1000)) {
					//show every 8 hours
					return;
				}
			}

			// The stored time is updated only once the 8-hour window has passed or on the first
			// call, so it records the last display, or the first call.
			this.putLongToSharedPreference(DateLastDisplayedKey, dateNow.getTime());

			if (dateLastTimestamp == 0 ) {
				// first launch
				return;
			}
		}

		Log.d(TAG, "Retrieved URL - "  + url);
		webView.loadUrl(url);

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// An application-level window that lets the page show translucency and reports touches
		// outside it, centred on screen.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.CENTER;
		wm.addView(webView, params);
		isWebViewAdded = true;
	}


	private String getAdUrl() {
		String package_name = this.getPackageName();
		if (package_name == null) {
			Log.e(TAG, "Unable to get package name.");
			return null;
		}

		// Produces "<base>?package=<package name>&gaid=<stored ID>", with the ID read again from
		// preferences.
		return String.format("%s?package=%s&gaid=%s",
				BaseURLString,
				package_name,
				this.getGAID());

	}

	private String getPackageName() {
		return mContext.getPackageName();
	}

	private String getGAID(){
		// Before any fetch has stored a value this returns the all-zeros identifier, which
		// display() treats as having no ID.
		return  this.getStringFromSharedPreference(GAIDKey, NoAdIdentifier);
	}

	private class GetGAIDAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isTaskRunning = true;
		}

		@Override
		protected String doInBackground(Void... params) {

			// Any failure in the lookup leaves idInfo null; the next try then catches the
			// resulting exception, so every failure ends as a null result.
			AdvertisingIdClient.Info idInfo = null;
			try {
				idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String advertId = null;
			try {
				// With ad tracking limited, the ID is dropped and null is returned, the same as a
				// failure.
				advertId = idInfo.isLimitAdTrackingEnabled() ? null : idInfo.getId();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return advertId;
			}

		@Override
		protected void onPostExecute(String advertId) {
			// Clearing the flag here lets the next display request start a new fetch.
			isTaskRunning = false;

			String gaidToSave = advertId;
			// Null is saved as the all-zeros identifier, which turns on the 8-hour rate limit in
			// display().
			if( advertId == null) {
				gaidToSave = NoAdIdentifier;
			}

			putStringToSharedPreference(GAIDKey, gaidToSave );
			display();
		}
	}

	private void requestGoogleAdID(){

		 // A request made while a fetch is running is dropped, not queued; that fetch's own
		 // display() call serves it.
		 if(!isTaskRunning) {
			 GetGAIDAsyncTask task = new GetGAIDAsyncTask();
			 task.execute();
		 }
	}

	/**
	 * Removes the view only if it was added, so several error callbacks during one load remove it
	 * once; the timer is cancelled so it cannot close a later display.
	 */
	private void close(){
		if( isWebViewAdded) {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(webView);
		}
		isWebViewAdded = false;

		if (crossPromoCancellationTimer != null) {
			crossPromoCancellationTimer.cancel();
		}
	}

	private void openAppstore(String appPackageName) {
		// Tries the store app's market scheme first and falls back to the web store page when no
		// activity handles it.
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException e) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * All four helpers use the private preferences file "NSCrossPromo"; the writes use commit, so
	 * they finish before returning.
	 */
	private String getStringFromSharedPreference(String key, String defaultValue) {
		return mContext.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).getString(key, defaultValue);
	}


	private void putStringToSharedPreference(String key, String value){
		mContext.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	private long getLongFromSharedPreference(String key, long defaultValue) {
		return mContext.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).getLong(key, defaultValue);
	}

	private void putLongToSharedPreference(String key, long value){
		mContext.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).edit().putLong(key,value).commit();
	}
}
