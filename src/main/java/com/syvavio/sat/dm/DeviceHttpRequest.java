/*
 * HTTP command whose execute sends getUrlPath's result through the bound client. Subclasses
 * override getUrlPath to build a path, while callers can pass a fixed path such as the AP-mode
 * switch.
 */
package com.syvavio.sat.dm;

public class DeviceHttpRequest extends DeviceCommand {
	
	public static final String DM_HTTP_SWITCH_TO_AP_MODE = "/cgi-bin/wifimode.cgi?cmd=wifimode.cgi&-action=ap";
	
	protected String urlPath;
	
	public DeviceHttpRequest(String urlStr) {
		this(DeviceHttpRequest.class);
		urlPath = urlStr;
	}

	DeviceHttpRequest(Class<?> cls) {
		super(cls.getName());
	}

	@Override
	void execute() {
		deviceClient.sendHttpRequest(getUrlPath(), tag, commandCallback);
	}
	
	protected String getUrlPath() {
		return urlPath;
	}
}
