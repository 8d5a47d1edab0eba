/*
 * Runs a Google authorization flow inside a WebView. Each onStart posts SatWebClient's query
 * string to the "/auto_login.php" URL and shows a LoadingView while pages load. After each
 * finished page, the flow either fails on "error=access_denied" in the URL, or runs script that
 * passes the text of the page's "result" element to the Java bridge check(). The outcome goes
 * through googleAuthFinish, which reloads devices in the background and then reports to the
 * Callback. SSL errors cancel the load and show a dialog that backs out of the activity.
 */
package com.syvavio.android.sva2.ui.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.widget.LoadingView;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.util.EncodingUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleAuthFragment extends Fragment {

	public static interface Callback {
		void onGoogleAuthFinish(boolean isBindSuccess);
	}

	private final static Logger logger = LoggerFactory.getLogger(GoogleAuthFragment.class);
	/**
	 * Shared between the WebViewClient callbacks and LoadingTask's background polling loop, which
	 * is why it is atomic.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);
	private LoadingView loadingDialog;
	/**
	 * Held weakly so the fragment does not keep its owner alive. getCallback() returns null if it
	 * was never set or has been collected.
	 */
	private WeakReference<Callback> callbackRef;
	private WebView webView;

	public static GoogleAuthFragment newFragment(Callback cb) {
		GoogleAuthFragment fragment = new GoogleAuthFragment();
		fragment.setCallback(cb);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;

		// With no container to attach to, no view is inflated and webView is not assigned.
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_google_auth, container, false);
		webView = (WebView) rootView.findViewById(R.id.webView);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Because this runs on every onStart, coming back to the fragment posts the login request
		// again.
		initAndLoadWebView();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void initAndLoadWebView() {
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		// Page script may not open windows, and multi-window support is off, so navigation stays
		// in this single WebView.
		ws.setJavaScriptCanOpenWindowsAutomatically(false);
		ws.setSupportMultipleWindows(false);
		// From API 17 only methods annotated @JavascriptInterface are visible to page script, so
		// the subclass adds the annotation. Below 17 page script could reach any public method
		// through reflection, so no bridge is added there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JavaScriptInterfaceAbove17(), "GoogleAuth_JSI");
		}
		webView.setWebViewClient(webViewClient);

		SatWebClient.QueryInfo queryInfo = SatWebClient.getInstance().getSatUrlFor("/auto_login.php");
		// The query string is sent as a UTF-8 POST body rather than appended to the URL.
		byte[] postData = EncodingUtils.getBytes(queryInfo.queryString, "UTF-8");
		logger.info("Load Google authentication url. ({})", queryInfo.url);
		webView.postUrl(queryInfo.url, postData);
	}



	/**
	 * Shows a LoadingView, then polls isLoading once a second on a background thread until it
	 * turns false, and dismisses the view on the UI thread. An interrupt just restarts the wait.
	 */
	private class LoadingTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			Activity act = GoogleAuthFragment.this.getActivity();
			if (act != null) {
				loadingDialog = new LoadingView(GoogleAuthFragment.this.getActivity());
				loadingDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... arg) {
			while (isLoading.get()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					continue;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}



	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// compareAndSet lets only the first page start of a loading run proceed, so redirects
			// during the same run do not start more tasks. The null check also skips a new task
			// while a previous dialog is still shown.
			if (isLoading.compareAndSet(false, true)) {
				if (loadingDialog == null) {
					new LoadingTask().execute();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the flag lets LoadingTask's loop exit within about one second.
			isLoading.set(false);
			// This runs after every finished page. Denial is detected from the URL alone. Any
			// other page has the innerHTML of its "result" element handed to GoogleAuth_JSI.check.
			if (url.contains("error=access_denied")) {
				logger.warn("Access denied to perform Google authentication.");
				googleAuthFinish(false);
			} else {
				view.loadUrl("javascript:window.GoogleAuth_JSI.check(document.getElementById('result').innerHTML);");
			}
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

			// cancel() stops the load. The page is never allowed to proceed past the certificate
			// error.
			handler.cancel();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.notification_error_ssl_cert_invalid);
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// close this activity
					getActivity().onBackPressed();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();

		};
	};



	/**
	 * check() is called by the WebView's JavaScript bridge off the UI thread. The AsyncTask must
	 * be created and executed on the UI thread, hence runOnUiThread. If the fragment is detached,
	 * the outcome is dropped.
	 */
	private void googleAuthFinish(final boolean isBindSuccess) {
		Activity activity = GoogleAuthFragment.this.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new LoadSatDeviceAsyncTask(isBindSuccess).execute();
				}
			});
		}
	}

	public void setCallback(Callback cb) {
		callbackRef = new WeakReference<GoogleAuthFragment.Callback>(cb);
	}

	public Callback getCallback() {
		return callbackRef != null ? callbackRef.get() : null;
	}

	/**
	 * Shows a LoadingView, reloads the "camera" devices on a background thread, then dismisses the
	 * view and passes the outcome to the callback if it is still reachable. The constructor builds
	 * the LoadingView from getActivity(), so the task must be created while the fragment is
	 * attached.
	 */
	private class LoadSatDeviceAsyncTask extends AsyncTask<Void, Integer, Void> {
		private boolean isBindSuccess;
		private LoadingView loadingView = null;
		public LoadSatDeviceAsyncTask(boolean isBindSuccess) {
			this.isBindSuccess = isBindSuccess;
			loadingView = new LoadingView(GoogleAuthFragment.this.getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingView.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The device reload happens for both success and failure outcomes.
			SatManager.getInstance().loadDevices("camera", true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Callback callback = getCallback();
			loadingView.dismiss();
			if (callback != null) {
				callback.onGoogleAuthFinish(isBindSuccess);
			}
		}
	}


	/**
	 * Decides the outcome from the page's result text. The prefix test is case-sensitive:
	 * "success..." counts, while "Success" or a leading space counts as failure.
	 */
	private class JavaScriptInterface {
		private final String PATTERN_SUCCESS = "success";

		public void check(String content) {
			if (content.startsWith(PATTERN_SUCCESS)) {
				logger.info("Success to access Google service.");
				googleAuthFinish(true);
			} else {
				logger.warn("Fail to access Google service.");
				googleAuthFinish(false);
			}
		}
	}

	private class JavaScriptInterfaceAbove17 extends JavaScriptInterface {
		@Override
		@JavascriptInterface
		public void check(String content) {
			super.check(content);
		}
	}
}
