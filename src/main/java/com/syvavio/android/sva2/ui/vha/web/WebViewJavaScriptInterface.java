/*
 * Bridges calls from script in WebViewActivity's web view to that activity: navigation notices,
 * error dialogs, opening settings or the add-camera screen, refreshing the gateway list, closing,
 * logging and locale info. Instances should come from create, because from API 17 a web view lets
 * script reach only methods marked @JavascriptInterface, which the subclass adds. This base class
 * serves older releases, and each call forwards to the held activity.
 */
package com.syvavio.android.sva2.ui.vha.web;

import android.content.Intent;
import android.os.Build;

import com.syvavio.android.sva2.ui.setting.SettingsActivity;
import com.syvavio.android.sva2.ui.wizard.AddCameraActivity;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewJavaScriptInterface {

	private static final Logger logger = LoggerFactory.getLogger(WebViewJavaScriptInterface.class);
	
	private WebViewActivity webViewActivity;

	public WebViewJavaScriptInterface(WebViewActivity webViewActivity) {
		this.webViewActivity = webViewActivity;
	}
	
	public static WebViewJavaScriptInterface create(WebViewActivity webViewActivity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return new WebViewJavaScriptInterface17(webViewActivity);
		}
		return new WebViewJavaScriptInterface(webViewActivity);
	}

	public void onBeforeNavigate(String url) {
		webViewActivity.onBeforeNavigate(url);
	}
	
	public void showError(String errorMsg) {
		webViewActivity.showErrorDialog(errorMsg);
	}
	
	public void openSetting() {
		Intent intent = new Intent(webViewActivity, SettingsActivity.class);
		webViewActivity.startActivityForResult(intent, WebViewActivity.CODE_ACTIVITY_RESULT_SETTINGS);
	}
	
	public void openAddGateway() {
		Intent intent = new Intent(webViewActivity, AddCameraActivity.class);
		webViewActivity.startActivity(intent);
	}
	
	public void fetchGatewayList() {
		webViewActivity.fetchGatewayList();
	}
	
	public void close() {
		webViewActivity.finish();
	}
	
	/**
	 * Script levels map 3 to error, 2 to warn and 1 to info; 0 and any other value, such as 7 or
	 * -1, log at debug.
	 */
	public void log(int level, String message) {
		switch (level) {
			case 3:
				logger.error(message);
				break;
			case 2:
				logger.warn(message);
				break;
			case 1:
				logger.info(message);
				break;
			case 0:
			default:
				logger.debug(message);
				break;
		}
	}
	
	/**
	 * Returns a one-field JSON text, for example {"locale": "en_US"} for a US English
	 * configuration.
	 */
	public String getInfo() {
		Locale locale = webViewActivity.getResources().getConfiguration().locale;
		return "{\"locale\": \"" + locale.toString() + "\"}";
	}	
}
