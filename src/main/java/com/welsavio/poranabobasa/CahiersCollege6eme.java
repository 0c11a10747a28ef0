package com.welsavio.poranabobasa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.cocos2dx.lib.Cocos2dxActivity;

import pl.pelsabex.DVAudio;

public class CahiersCollege6eme extends Cocos2dxActivity {
	static {
		// Loaded once when the class is initialised, so the native code exists before the activity
		// starts.
		System.loadLibrary("game"); // load the game lib
	}
	private LinearLayout m_webLayout;
	private WebView m_webView;
	public static Activity actInstance;

	/**
	 * Returns the most recently created activity, or null until onCreate has run.
	 */
	public static Object getJavaActivity() {
		return actInstance;
	}

	AsyncTask<Void, Void, Void> mRegisterTask;
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
			mDisplay.append(newMessage + "\n");
		}
	};
	TextView mDisplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The game's sound channels, which the native game drives through DVAudio's static methods.
		new DVAudio(this);

		// Must be set before the next statement, which calls through actInstance.
		actInstance = this;

		m_webLayout = new LinearLayout(this);
		actInstance.addContentView(m_webLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		mDisplay = new TextView(this);
		addContentView(mDisplay, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Stops with the error_config message naming the null setting, before any GCM call is
		// made.
		checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
		checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(this);

		// Register the receiver for display-message broadcasts.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		
		final String regId = GCMRegistrar.getRegistrationId(this);
		
		// An empty id means the device has no GCM registration yet.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
		} else if (!GCMRegistrar.isRegisteredOnServer(this)) {
			// Device is already registered on GCM but not on the server.
			// Try to register again, but not in the UI thread.
			// It's also necessary to cancel the thread onDestroy(),
			// hence the use of AsyncTask instead of a raw thread.
			final Context context = this;
			// Kept in a field so onDestroy can cancel it; onPostExecute clears it once it has
			// finished.
			mRegisterTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					boolean registered = ServerUtilities.register(context, regId);
					// All attempts to register with the app server failed,
					// so unregister the device from GCM; registration is
					// tried again on the next start.
					if (!registered)
						GCMRegistrar.unregister(context);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}

			};
			mRegisterTask.execute(null, null, null);
		}
	}
	
	public void vibrate(){
		Log.e("Vib","vibrate");
		Vibrator v = (Vibrator)actInstance.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500);
	}
	
	public void displayWebView(final int x, final int y, final int w, final int h) {
		// View changes are posted to the UI thread, so callers may be on any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webView = new WebView(actInstance);
				m_webLayout.addView(m_webView);

				LinearLayout.LayoutParams linearParams = 
						(LinearLayout.LayoutParams) m_webView.getLayoutParams();
				// x and y become the left and top margins, and w and h the size, all in pixels.
				linearParams.leftMargin = x;
				linearParams.topMargin = y;
				linearParams.width = w;
				linearParams.height = h;
				m_webView.setLayoutParams(linearParams);

				m_webView.setWebChromeClient(new WebChromeClient());
				m_webView.setBackgroundColor(Color.TRANSPARENT);
				m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				m_webView.getSettings().setAppCacheEnabled(false);
				m_webView.getSettings().setAllowFileAccess(false);
				m_webView.getSettings().setJavaScriptEnabled(true);
			}
		});
	}

	/**
	 * Call after displayWebView, because m_webView must exist when the runnable runs. The page is
	 * read on a thread of its own and loaded on the UI thread.
	 */
	public void updateURL(final String urlstr) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String myHTML;
				URL myUrl;
				try {
					myUrl = new URL(urlstr);
					URLConnection urlConnection = myUrl.openConnection();
					InputStream input = urlConnection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(input));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line).append('\n');
					}
					br.close();
					myHTML = sb.toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The asset folder is the base, so relative links in the page resolve to
							// bundled assets.
							m_webView.loadDataWithBaseURL("file:///android_asset/",
									myHTML, "text/html", "utf-8", null);
						}
					});
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void removeWebView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Lets removeWebView be called before any web view has been shown.
				if (m_webView != null) {
					m_webLayout.removeView(m_webView); 
					m_webView.destroy();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		if (mRegisterTask != null)
			mRegisterTask.cancel(true);
		
		// Pairs with registerReceiver in onCreate and runs before super.onDestroy.
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}
	
	/*
	 * This will open a URL within the standard browser.
	 * */
	public static void openURL(String url) {
		// Relies on actInstance, so it works only after onCreate has run.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		actInstance.startActivity(i);
	}
	
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config, name));
		}
	}
}
