/*
 * Keeps one shared client built from the Google credentials of the first unshared device known to
 * SatManager. getInstance rebuilds it when that device's clientID changes and returns null when
 * there are no devices, all devices are shared, or the device has no clientID. Every instance
 * method passes the stored clientId, clientSecret and refreshToken to a SatManagerJni call.
 * getFileList and downloadFile parse its JSON reply, and getGoogleDriveInfo returns the reply
 * unparsed.
 */
package com.syvavio.google;

import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatManagerJni;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Singleton class
public class GoogleDriveClient {
	/**
	 * The type string is sent to getGoogleDriveFileList as the search kind.
	 */
	public static enum GoogleDriveSearchType {
		BABY_DIARY("BabyDiary"),
		SAT_RECORDINGS("SAT_Recordings");

		public final String type;

		private GoogleDriveSearchType(String type) {
			this.type = type;
		}
	}

	private final static Logger logger = LoggerFactory.getLogger(GoogleDriveClient.class);
	private static GoogleDriveClient googleDriveClient;
	private String clientId, clientSecret, refreshToken;

	public static GoogleDriveClient getInstance() {
		synchronized (GoogleDriveClient.class) {
			SatDevice satDevice = null;
			SatManager satManager = SatManager.getInstance();
			List<String> uids = new ArrayList<String>(satManager.getAllUids());
			if (uids.size() > 0) {
				for (String uid : uids) {
					satDevice = satManager.getSatDevice(uid);
					// The first unshared device in getAllUids order wins, and the others are not
					// checked.
					if (satDevice.isShared() == false) {
						break;
					} else {
						satDevice = null;
					}
				}
				if (satDevice == null) {
					logger.debug("All devices were shared, while share device not support google features");
					return null;
				}

				if (satDevice.clientID != null && satDevice.clientID.length() > 0) {
					// Compared by clientID only, so a changed secret or refresh token under the
					// same ID keeps the old instance.
					if (googleDriveClient != null && googleDriveClient.clientId.equals(satDevice.clientID)) {
						return googleDriveClient;
					} else {
						googleDriveClient = new GoogleDriveClient(satDevice.clientID, satDevice.clientSecret, satDevice.clientRefreshID);
					}
				} else {
					googleDriveClient = null;
				}
			} else {
				googleDriveClient = null;
			}
			return googleDriveClient;
		}
	}

	private GoogleDriveClient(String clientId, String clientSecret, String refreshToken) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
	}

	public void getFileList(SatManagerJni.GoogleDriveGetListCallback callback, GoogleDriveSearchType searchType, String uid, String year, String month) {
		SatManagerJni satManagerJni = SatManagerJni.getInstance();
		String rawResponse = satManagerJni.getGoogleDriveFileList(callback, searchType.type, clientId, clientSecret, refreshToken, uid, year, month);
		try {
			JSONObject obj = new JSONObject(rawResponse);
			// Only status "fail" reaches the callback here. A reply without status, error_msg or
			// error_code throws JSONException and is only logged, so the callback is not called.
			if (obj.getString("status").equals("fail")) {
				String errorMsg = obj.getString("error_msg");
				int errorCode = obj.getInt("error_code");
				logger.warn("[getFileList] Fail to get Google drive file list. {}", errorMsg);
				callback.onGetListEncounteredError(errorMsg, errorCode);
			}
		} catch (JSONException e) {
			logger.warn("[getFileList] Fail to parse JSONObject.");
		}
	}

	public void stopGetFileList() {
		SatManagerJni satManagerJni = SatManagerJni.getInstance();
		// Stops a listing started by getFileList through SatManagerJni.
		satManagerJni.stopGetGoogleDriveFileList();
	}

	public boolean downloadFile(String uid, String filename, String outFilePath) {
		boolean success = false;
		SatManagerJni satManagerJni = SatManagerJni.getInstance();
		String rawResponse = satManagerJni.downloadGoogleDriveFile(uid, clientId, clientSecret, refreshToken, filename, outFilePath);
		try {
			JSONObject obj = new JSONObject(rawResponse);
			// Any reply other than status "success", including unparsable JSON, gives false.
			if (obj.getString("status").equals("success")) {
				success = true;
			}
		} catch (JSONException e) {
		}
		return success;
	}

	public String getGoogleDriveInfo() {
		SatManagerJni satManagerJni = SatManagerJni.getInstance();
		return satManagerJni.getGoogleInfo(clientId, clientSecret, refreshToken);
	}

}
