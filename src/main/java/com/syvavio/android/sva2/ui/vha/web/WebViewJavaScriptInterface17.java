/*
 * WebViewJavaScriptInterface.create picks this subclass on API 17 and later, where a web view lets
 * script call only methods marked @JavascriptInterface. Each override adds that annotation and
 * delegates unchanged to the base. Any new bridge method must also be overridden here, or script
 * cannot reach it.
 */
package com.syvavio.android.sva2.ui.vha.web;

import android.webkit.JavascriptInterface;

public class WebViewJavaScriptInterface17 extends
		WebViewJavaScriptInterface {
	
	public WebViewJavaScriptInterface17(WebViewActivity webViewActivity) {
		super(webViewActivity);
	}
	
	@JavascriptInterface
	@Override
	public void onBeforeNavigate(String url) {
		super.onBeforeNavigate(url);
	}
	
	@JavascriptInterface
	@Override
	public void showError(String errorMsg) {
		super.showError(errorMsg);
	}
	
	@JavascriptInterface
	@Override
	public void openSetting() {
		super.openSetting();
	}
	
	@JavascriptInterface
	@Override
	public void openAddGateway() {
		super.openAddGateway();
	}
	
	@JavascriptInterface
	@Override
	public void fetchGatewayList() {
		super.fetchGatewayList();
	}
	
	@JavascriptInterface
	@Override
	public void close() {
		super.close();
	}
	
	@JavascriptInterface
	@Override
	public void log(int level, String message) {
		super.log(level, message);
	}
	
	@JavascriptInterface
	@Override
	public String getInfo() {
		return super.getInfo();
	}	
}
