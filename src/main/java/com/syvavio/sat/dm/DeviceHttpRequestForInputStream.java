/*
 * HTTP command that hands the caller the raw response stream instead of a string, and reports an
 * error when the client returns null.
 */
package com.syvavio.sat.dm;

import java.io.InputStream;

public class DeviceHttpRequestForInputStream extends DeviceHttpRequest {

	public DeviceHttpRequestForInputStream(String urlStr) {
		super(DeviceHttpRequestForInputStream.class);
		urlPath = urlStr;
	}
	
	@Override
	void execute() {
		// Swaps a null callback for the shared no-op one, as DeviceClient does on its string path.
		commandCallback = (commandCallback != null) ? commandCallback : DeviceClient.nullCommandCallback;
		InputStream is = deviceClient.sendHttpRequestForInputStream(getUrlPath());
		if (is == null) {
			commandCallback.onErrorOccurred(tag, "Send device http request failed", 0);
		} else {	
			commandCallback.onExecuteFinished(tag, is);
		}
	}
}
