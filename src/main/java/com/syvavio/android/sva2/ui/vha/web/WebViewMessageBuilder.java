/*
 * Turns SatService state into javascript: URLs that call functions on the page's platform object:
 * the gateway list, a status change, a list timeout, and an added or removed gateway. Device
 * fields are serialized with org.json, and every quoted value or JSON text passes through
 * toScriptUrlText before it is spliced into the script.
 */
package com.syvavio.android.sva2.ui.vha.web;

import com.syvavio.sat.SatService;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMessageBuilder {

	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	public String composeReceivedDeviceList(List<SatService> services) {

		JSONObject deviceListObject = new JSONObject();
		JSONArray deviceListArray = new JSONArray();

		// Status is 0 offline, 1 online and 2 when the service is connected, which overrides the
		// online flag. A JSONException skips the remaining fields, but the partly filled object is
		// still added.
		for (SatService service : services) {
			JSONObject deviceObject = new JSONObject();
			try {

				boolean isLocalSSL = false;

				String apiUrl = isLocalSSL ? HTTPS_PREFIX : HTTP_PREFIX;
				apiUrl += service.localIp + ":" + String.format(Locale.US, "%d", service.localPort);

				int status = service.satDevice.isOnline() ? 1 : 0;
				if (service.isConnected()) {
					status = 2;
				}

				deviceObject.put("apiUrl", apiUrl);
				deviceObject.put("status", status);
				deviceObject.put("uid", service.satDevice.uid);
				deviceObject.put("manufacturer", service.satDevice.manufacturer);
				deviceObject.put("model", service.satDevice.model);
				deviceObject.put("version", "");

			} catch (JSONException e) {
			}

			deviceListArray.put(deviceObject);
		}

		try {
			deviceListObject.put("list", deviceListArray);
		} catch (JSONException e) {
			
		}

		return "javascript:platform.onRecieveGatewayList(" + toScriptUrlText(deviceListArray.toString()) + ")" + ";";
	}

	public String composeDeviceP2pStatusChange(SatService service, WebViewActivity.DeviceStatus status) {

		boolean isLocalSSL = false;

		String apiUrl = isLocalSSL ? HTTPS_PREFIX : HTTP_PREFIX;
		apiUrl += service.localIp + ":" + String.format(Locale.US, "%d", service.localPort);
		String composedString = "javascript:platform.onChangeGatewayStatus(";
		composedString += toScriptString(service.satDevice.uid) + "," + status.getValue();
		if(status == WebViewActivity.DeviceStatus.p2p_connected) {
			composedString += "," + toScriptString(apiUrl);
		}
		composedString += ")" + ";";

		return composedString;

	}


	public String composeGetDeviceListTimeout() {

		return "javascript:platform.onRecieveGatewayListTimeout()" + ";";

	}

	public String composeAddedDevice(SatService service) {

		JSONObject deviceObject = new JSONObject();
		JSONObject deviceInfosObject = new JSONObject();
		try {

			boolean isLocalSSL = false;

			String apiUrl = isLocalSSL ? HTTPS_PREFIX : HTTP_PREFIX;
			apiUrl += service.localIp + ":" + String.format(Locale.US, "%d", service.localPort);

			int status = service.satDevice.isOnline() ? 1 : 0;
			if (service.isConnected()) {
				status = 2;
			}

			deviceInfosObject.put("apiUrl", apiUrl);
			deviceInfosObject.put("status", status);
			deviceInfosObject.put("uid", service.satDevice.uid);
			deviceInfosObject.put("manufacturer", service.satDevice.manufacturer);
			deviceInfosObject.put("model", service.satDevice.model);
			deviceInfosObject.put("version", "");
			// Unlike the list entries, the added device is nested under a "gateway" key.
			deviceObject.put("gateway", deviceInfosObject);

		} catch (JSONException e) {
		}

		return "javascript:platform.onAddGateway(" + toScriptUrlText(deviceObject.toString()) + ")" + ";";
	}

	public String composeDeletedDevice(SatService service) {

		return "javascript:platform.onRemoveGateway(" + toScriptString(service.satDevice.uid) + ")" + ";";
	}

	/**
	 * JSONObject.quote adds the quotes and escapes; a null value becomes the quoted text "null"
	 * through String.valueOf.
	 */
	private static String toScriptString(String value) {
		return toScriptUrlText(JSONObject.quote(String.valueOf(value)));
	}

	private static String toScriptUrlText(String json) {
		return json.replace("%", "\\u0025")
				.replace(String.valueOf((char) 0x2028), "\\u2028")
				.replace(String.valueOf((char) 0x2029), "\\u2029");
	}

}
