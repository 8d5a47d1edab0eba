package com.syvavio.sat;

import com.syvavio.net.WebRequest;
import com.syvavio.util.KeyGenerator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SatWebClient {

    public static final String SAT_URL_PATH_AUTO_LOGIN = "/auto_login.php";
    public static final String OEM_URL_PATH_CONTACT_US = "/contact_us.php";
    public static final String ISAT_URL_PATH_DOWNLOAD_EVENT =
            "/backstage_cloud_event.php";

    private static final Logger logger = LoggerFactory.getLogger(SatWebClient.class);

    private static SatWebClient instance = null;

    private static boolean httpsEnabled;

    private String publicStreamAuthenticationToken;
    private String oemHost = null;

    public static void enableHttps() {
        logger.info("Enable https");
        httpsEnabled = true;
    }

    public static SatWebClient getInstance() {
        synchronized (SatWebClient.class) {
            if (instance == null) {
                instance = new SatWebClient();
            }
        }
        return instance;
    }

    private SatWebClient() {
    }

    /**
     * Register an account by verification email.
     *
     * @param username The account username being registered
     * @param password The password for the account
     * @param email    The email for registration
     * @param policyId The policy ID, only sent when it is positive
     * @return The error message, or null on success.
     */
    public String registerAccount(String username, String password, String email, int policyId) {
        logger.info("Web Request: register account");

        String oemId = SatManager.getInstance().getOemId();

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "mobileregister");
        paramPairs.put("name", username);
        paramPairs.put("pwd", password);
        paramPairs.put("reg_email", email);
        paramPairs.put("oem_id", oemId);
        paramPairs.put("platform", "Android");
        paramPairs.put("version", "2");
        if (policyId > 0) {
            paramPairs.put("policy_id", String.valueOf(policyId));
        }

        String url = makeRequestUrl("/backstage_user_register.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage;
    }

    /**
     * Create an account.
     *
     * @param username The account username being created
     * @param password The password for the account
     * @param email    The email for account
     * @return The error message, or null on success.
     */
    public String createAccount(String username, String password, String email) {
        logger.info("Web Request: create account");

        String content = username + "SALT_PART_1" + password + "SALT_PART_2" + email;
        content = KeyGenerator.md5(content);
        String oemId = SatManager.getInstance().getOemId();

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "mobileadd");
        paramPairs.put("content", content);
        paramPairs.put("name", username);
        paramPairs.put("pwd", password);
        paramPairs.put("reg_email", email);
        paramPairs.put("oem_id", oemId);
        paramPairs.put("platform", "Android");

        String url = makeRequestUrl("/backstage_user_register.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage;
    }

    /**
     * Resend the registration system email to user.
     *
     * @param username The account username being resend
     * @param email    The email for account
     * @return The error message, or null on success.
     */
    public String resendRegistrationEmail(String username, String email) {
        logger.info("Web Request: resend registration email");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "resend");
        paramPairs.put("name", username);
        paramPairs.put("reg_email", email);
        paramPairs.put("version", "2");

        String url = makeRequestUrl("/backstage_user_register.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage;
    }

    /**
     * Get OEM EULA policy.
     *
     * @param purpose Purpose string for the sake of selecting specific policy
     * @return The response JSONObject, a JSONObject with a "fail" status when there is no
     * response, or null when the response can't be parsed.
     */
    public JSONObject getPolicy(String purpose) {
        logger.info("Web Request: get policy");

        SatManager satManager = SatManager.getInstance();

        String oemId = satManager.getOemId();

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "get");
        paramPairs.put("oem_id", oemId);
        paramPairs.put("purpose", purpose);

        String url = makeRequestUrl("/backstage_policy.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        JSONObject result = new JSONObject();
        try {
            if (response == null) {
                result.put("status", "fail");
                return result;
            }
            result = new JSONObject(response);
            if (result.getString("status").equals("success")
                    || result.getString("error_msg") != null) {
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Accept a specific EULA policy.
     *
     * @param policyId The policy ID needs to be explicitly accepted
     * @return True or false indicate the result is success or not
     */
    public boolean acceptPolicy(int policyId) {
        logger.info("Web Request: accept policy");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "accept");
        paramPairs.put("policy_id", String.valueOf(policyId));

        String url = makeRequestUrl("/backstage_policy.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        if (errorMessage == null) {
            return true;
        }

        return false;
    }

    /**
     * Change password after current logged in account
     *
     * @param newPassword the new password set to current account
     * @return True or false indicate the result is success or not
     */
    public boolean changePassword(String newPassword) {
        logger.info("Web Request: change password");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "change_pwd");
        paramPairs.put("new_pwd", newPassword);

        String url = makeRequestUrl("/backstage_my_account.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }

    /**
     * Get account information of the logged-in account.
     *
     * @return The response JSONObject, a JSONObject with a "fail" status when there is no
     * response, or null when the response can't be parsed.
     */
    public JSONObject getAccountInfo() {
        logger.info("Web Request: get account informations");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "info");

        String url = makeRequestUrl("/backstage_user.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        JSONObject result = new JSONObject();

        try {
            if (response == null) {
                result.put("status", "fail");
                return result;
            }

            result = new JSONObject(response);
            if (result.getString("status").equals("success") || result.getString("error_msg") != null ) {
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Send a Google access token to the server.
     *
     * @param token Google account access token
     * @return The response JSONObject, or null when there is no response or it can't be parsed.
     */
    public JSONObject sendGoogleAccessToken(String token) {
        logger.info("Web Request: sendGoogleAccessToken");

        String oemId = SatManager.getInstance().getOemId();

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("oem_id", oemId);
        paramPairs.put("access_token", token);

        String url = makeRequestUrl("/google_oauth.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        JSONObject result = null;
        if (response == null) {
            return null;
        }

        try {
            result = new JSONObject(response);
            if (result.getString("status").equals("success") || result.getString("error_msg") != null ) {
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Send password recovery email to user.
     *
     * @param emailOrUsername Email or username of the account
     * @return A JSONObject for the status and error_msg. If operation is succeeded, only status is
     * returned. If operation is failed, the error_msg will explain what's going wrong.
     */
    public JSONObject forgetPassword(String emailOrUsername) {
        logger.info("Web Request: forget password");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "password_recovery");
        paramPairs.put("name", emailOrUsername);
        paramPairs.put("version", "2");

        String url = makeRequestUrl("/backstage_user_register.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();
        try {
            String errorMessage = parseResponse(response);
            if (errorMessage == null) {
                result.put("status", "success");
            } else {
                result.put("status", "fail");
                result.put("error_msg", errorMessage);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Unbind account from cloud.
     *
     * @return True or false indicate the result is success or not
     */
    public boolean unbindCloud() {
        logger.info("Web Request: unbind cloud");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "unbind_cloud");

        String url = makeRequestUrl("/backstage_user.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }

    /**
     * Bind camera to add it into account.
     *
     * @param macAddress   MAC address of the camera
     * @param activateCode Activate code associated with the camera MAC address
     * @return True or false indicate the result is success or not
     */
    public boolean bindCamera(String macAddress, String activateCode) {
        logger.info("Web Request: bind camera");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "active_device");
        paramPairs.put("mac_addr", macAddress);
        paramPairs.put("active_code", activateCode);

        String url = makeRequestUrl("/backstage_device.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }

    /**
     * Rename the display name of camera in account list.
     *
     * @param deviceId      Device UID of the camera
     * @param newDeviceName New display name of the camera
     * @return True or false indicate the result is success or not
     */
    public boolean renameCamera(String deviceId, String newDeviceName) {
        logger.info("Web Request: rename camera");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "modify_device");
        paramPairs.put("uid", deviceId);
        paramPairs.put("name", newDeviceName);

        String url = makeRequestUrl("/backstage_device.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }

    /**
     * Delete camera from account list.
     *
     * @param deviceId Device UID of the camera
     * @return True or false indicate the result is success or not
     */

    public boolean deleteCamera(String deviceId) {
        logger.info("Web Request: delete camera");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "delete");
        paramPairs.put("uid", deviceId);

        String url = makeRequestUrl("/backstage_device.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }

    /**
     * Register the push notification registration ID for event notification.
     *
     * @param deviceId       Device ID sent as "did"
     * @param registrationId Push notification registration ID
     * @return True or false indicate the result is success or not
     */
    public boolean registerEventNotification(String deviceId, String registrationId) {
        logger.info("Web Request: register event notification");

        String username = SatManager.getInstance().getUsername();
        if (username == null) {
            logger.error("Error to register notification. (SAT username is not available.)");
            return false;
        }

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("did", deviceId);
        paramPairs.put("rid", registrationId);
        paramPairs.put("username", username);
        paramPairs.put("device_os", "android");
        paramPairs.put("ver", "3");
        paramPairs.put("reset", "true");

        String url = makeRequestUrl("/push_notify/reg.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }

    /**
     * Unregister the existed push notification registration ID
     *
     * @param deviceId Device ID sent as "did"
     * @return True or false indicate the result is success or not
     */
    public boolean unregisterEventNotification(String deviceId) {
        logger.info("Web Request: unregister event notification");

        String username = SatManager.getInstance().getUsername();
        if (username == null) {
            logger.error("Error to register notification. (SAT username is not available.)");
            return false;
        }

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("unreg", "1");
        paramPairs.put("did", deviceId);
        paramPairs.put("username", username);
        paramPairs.put("device_os", "android");

        String url = makeRequestUrl("/push_notify/reg.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }

    /**
     * Update UIDs to block event push notification.
     *
     * @param deviceId Device ID sent as "did"
     * @param uids     Camera UIDs to block, sent joined with commas
     * @return True or false indicate the result is success or not
     */
    public boolean updateEventNotificationBlockUids(String deviceId, Collection<String> uids) {
        logger.info("Web Request: update event notification block list");

        String username = SatManager.getInstance().getUsername();
        if (username == null) {
            logger.error("Error to update notification block list. (SAT username is not available.)");
            return false;
        }

        String blockUids = StringUtils.join(uids, ",");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("username", username);
        paramPairs.put("device_os", "android");
        paramPairs.put("did", deviceId);
        paramPairs.put("ver", "3");
        paramPairs.put("block_uids", blockUids);

        String url = makeRequestUrl("/push_notify/update.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);
        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }

    /**
     * Retrieve device list existing in account with device firmware information.
     *
     * @return The "devices" array of the response, or null on failure.
     */
    public JSONArray getFirmwareUpdateList() {
        logger.info("Web Request: get firmware update list");

        String url = makeRequestUrl("/backstage_info_system.php");

        String queryString = makeQueryString(null, true);

        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONArray result = null;

        if (response == null) {
            return null;
        }

        try {
            JSONObject jobj = new JSONObject(response);
            if (jobj.getString("status").equals("success")) {
                result = jobj.getJSONArray("devices");
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Retrieve inbox messages from backstage
     *
     * @param time the timestamp of message you want to request, 0 for none
     * @return If operation is succeeded, a List of JSONObject of message data is returned. If
     * operation is failed, an null will be returned.
     */
    public JSONArray getInboxMessages(long time) {

        logger.info("Web Request: get inbox message list");
        String username = SatManager.getInstance().getUsername();
        if (username == null) {
            logger.debug("Error to get inbox messages. (SAT username is not available.)");
            return null;
        }

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "get_inbox_message");
        paramPairs.put("user", username);
        if (time != 0) {
            // Keep only the first 10 digits (seconds)
            String timeStr = String.valueOf(time);
            if (timeStr.length() > 10) {
                timeStr = timeStr.substring(0, 10);
            }
            paramPairs.put("time", timeStr);
        }

        String url = makeRequestUrl("/push_notify/backstage.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONArray result = null;

        if (response == null) {
            return null;
        }

        try {
            JSONObject jobj = new JSONObject(response);
            if (jobj.getString("status").equals("success")) {
                result = jobj.getJSONArray("records");
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Retrieve event list from backstage system.
     *
     * @param uid Camera UID
     * @return The "events" array of the response, or null on failure.
     */
    public JSONArray getIsatEventList(String uid) {
        logger.info("Web Request: get iSAT event list");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("uid", uid);
        paramPairs.put("command", "list");

        String url = makeRequestUrl("/backstage_cloud_event.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONArray result = null;

        if (response == null) {
            return null;
        }

        try {
            JSONObject jobj = new JSONObject(response);
            if (jobj.getString("status").equals("success")) {
                result = jobj.getJSONArray("events");
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * Retrieve recording list from backstage system.
     *
     * @param uid Camera UID
     * @return The "recording_list" array of the response, or null on failure.
     */
    public JSONArray getIsatRecordingList(String uid) {
        logger.info("Web Request: get iSAT recording list");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("uid", uid);

        String url = makeRequestUrl("/backstage_recording_list.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONArray result = null;

        if (response == null) {
            return null;
        }

        try {
            JSONObject jobj = new JSONObject(response);
            if (jobj.getString("status").equals("success")) {
                result = jobj.getJSONArray("recording_list");
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * Retrieve shared camera list from backstage system.
     *
     * @param isPublicStream Whether to request the list for direct connection
     * @return The "result" array of the response, or null on failure.
     */
    public JSONArray getSharedDeviceList(boolean isPublicStream) {
        logger.info("Web Request: get shared device list");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("list_type", "shared");
        if (isPublicStream) {
            paramPairs.put("direct_connection", "1");
        }

        String url = makeRequestUrl("/query_info.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONArray result = null;

        if (response == null) {
            return null;
        }

        try {
            JSONObject jobj = new JSONObject(response);
            if (jobj.getString("status").equals("success")) {
                result = jobj.getJSONArray("result");
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Share a camera with a guest account.
     *
     * @param uid           Camera UID which is about to share
     * @param targetAccount Account that would be shared to see the camera
     * @return A JSONObject for the status and error_msg. If operation is succeeded, only status is
     * returned. If operation is failed, the error_msg will explain what's going wrong.
     */
    public JSONObject shareDevice(String uid, String targetAccount) {
        logger.info("Web Request: share device to target account");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "add");
        paramPairs.put("uid", uid);
        paramPairs.put("visitor_name", targetAccount);

        String url = makeRequestUrl("/backstage_share.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();
        try {
            String errorMessage = parseResponse(response);
            if (errorMessage == null) {
                result.put("status", "success");
            } else {
                result.put("status", "fail");
                result.put("error_msg", errorMessage);
            }
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Stop sharing a camera with a guest account.
     *
     * @param uid             Camera UID which is about to stop sharing
     * @param targetAccountId Account ID that this camera would stop sharing
     * @return A JSONObject for the status and error_msg. If operation is succeeded, only status is
     * returned. If operation is failed, the error_msg will explain what's going wrong.
     */
    public JSONObject undoShareDevice(String uid, int targetAccountId) {
        logger.info("Web Request: stop sharing device to target account");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "remove");
        paramPairs.put("uid", uid);
        paramPairs.put("visitor_id", String.valueOf(targetAccountId));

        String url = makeRequestUrl("/backstage_share.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();

        try {
            String errorMessage = parseResponse(response);
            if (errorMessage == null) {
                result.put("status", "success");
            } else {
                result.put("status", "fail");
                result.put("error_msg", errorMessage);
            }
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * To request share system for a list of accounts that the camera is sharing to.
     *
     * @param uid Camera UID for querying sharing account list
     * @return The response JSONObject, a JSONObject with a "fail" status when there is no
     * response, or null when the response can't be parsed.
     */
    public JSONObject getSharedList(String uid) {
        logger.info("Web Request: get account list [uid] sharing to");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "listShared");
        paramPairs.put("uid", uid);

        String url = makeRequestUrl("/backstage_share.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();
        try {

            if (response == null) {
                result.put("status", "fail");
                return result;
            }

            result = new JSONObject(response);
            if (result.getString("status").equals("success") || result.getString("error_msg") != null ) {
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Current authentication token used on public streaming.
     *
     * @return The current token, or null if none has been obtained.
     */
    public String getAuthenticationToken() {
        return publicStreamAuthenticationToken;
    }

    /**
     * Update the authentication token from backstage system. The token is kept in memory only.
     */
    public void updateAuthenticationToken() {
        logger.info("Web Request: update authentication token");

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("command", "authenticate");

        String url = makeRequestUrl("/backstage_token_auth.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        if (response == null) {
            logger.debug("Update authentication token failed.");
            return;
        }

        try {
            JSONObject result = new JSONObject(response);

            if (result.getString("status").equals("success")) {
                publicStreamAuthenticationToken = result.getString("key");
            } else {
                logger.debug("Update authentication token failed.");
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Check with a HEAD request whether the URL carrying the authentication token is accessible.
     *
     * @param url URL to check
     * @return True when the server answers with HTTP 200.
     */
    public boolean checkUrlWithAuthenticationToken(String url) {
        logger.info("Web Request: check authentication token with url");

        boolean status = false;

        HttpURLConnection httpUrlConnection = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.HEAD)
                .buildHttpUrlConnection(url, null);

        if (httpUrlConnection != null) {
            try {
                if (httpUrlConnection.getResponseCode() == 200) {
                    status = true;
                }
            } catch (IOException e) {
                logger.warn("URL connection IOException: {}", e.getMessage());
                status = false;
            }
        }

        return status;
    }

    public static class QueryInfo {

        public final String url;
        public final String queryString;

        public QueryInfo(final String url, final String queryString) {
            this.url = url;
            this.queryString = queryString;
        }

        public String getFullUrl() {
            String fullUrl;
            if (url == null) {
                fullUrl = "";
            } else {
                fullUrl = url;
                if (queryString != null && queryString.length() > 0) {
                    fullUrl = fullUrl + "?" + queryString;
                }
            }
            return fullUrl;
        }
    }

    /**
     * Get url with additional query string data (including user authentication data) for passing
     * to the web view.
     *
     * @param urlPath web context
     */
    public QueryInfo getSatUrlFor(final String urlPath) {

        String url = makeRequestUrl(urlPath);

        String queryString = "";
        Map<String, String> paramPairs = new HashMap<String, String>();
        if (urlPath.equals(SatWebClient.SAT_URL_PATH_AUTO_LOGIN)) {
            paramPairs.put("google_auth", "true");
            queryString = makeQueryString(paramPairs, true);
        } else if (urlPath.equals(SatWebClient.ISAT_URL_PATH_DOWNLOAD_EVENT)) {
            paramPairs.put("command", "download");
            paramPairs.put("event_id", "%s");
            queryString = makeQueryString(paramPairs, true);
        }

        return new QueryInfo(url, queryString);
    }

    /**
     * Get url without query string for passing to the web view.
     *
     * @param urlPath web context
     */
    public QueryInfo getOemUrlFor(final String urlPath) {

        String url = makeRequestUrl(urlPath);

        return new QueryInfo(url, null);
    }

    private String fetchOemHost() {
        if (oemHost != null) {
            return oemHost;
        }

        logger.info("Web Request: fetch oem host");
        SatManager satManager = SatManager.getInstance();
        String host = satManager.getSatServerAddress() + ":"
                + satManager.getSatServerPort()
                + satManager.getSatServerPrefixPath();

        String oemId = satManager.getOemId();

        Map<String, String> paramPairs = new HashMap<String, String>();
        paramPairs.put("oem_id", oemId);

        String url = makeRequestUrl("/mobile_initialize.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        if (response != null) {
            try {
                JSONObject jobj = new JSONObject(response);
                if (jobj.getString("status").equals("success")) {
                    host = jobj.getString("host");
                    if (host.length() > 0) {
                        oemHost = host;
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
        }

        return host;
    }

    private String makeRequestUrl(final String urlPath) {
        String address = SatManager.getInstance().getSatServerAddress();
        int port = SatManager.getInstance().getSatServerPort();
        String serverPrefix = SatManager.getInstance().getSatServerPrefixPath();

        String url;
        if (port == 0) {
            logger.warn("Request URL is not ready: {}", urlPath);
            url = "";
        } else {
            String scheme = (httpsEnabled) ? "https" : "http";
            url = String.format(Locale.US, "%s://%s:%d%s%s",
                    scheme, address, port, serverPrefix, urlPath);

            logger.info("makeRequestUrl: {}", url);
        }

        return url;
    }

    private String makeQueryString(Map<String, String> paramPairs,
                                   boolean needApiAuth) {
        if (paramPairs == null) {
            paramPairs = new HashMap<String, String>();
        }

        if (needApiAuth) {
            String username = SatManager.getInstance().getUsername();
            String password = SatManager.getInstance().getPassword();
            if (username == null) {
                // no credentials to add
            } else if (httpsEnabled) {
                paramPairs.put("user", username);
                paramPairs.put("pwd", password);
            } else {
                Long ts = System.currentTimeMillis() / 1000;
                String key = ts.toString();
                String hash = KeyGenerator.md5(username + key + password);
                paramPairs.put("user", username);
                paramPairs.put("key", key);
                paramPairs.put("hash", hash);
            }
        }

        List<String> params = new ArrayList<String>();
        for (Map.Entry<String, String> entry : paramPairs.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
            params.add(key + "=" + value);
        }

        return StringUtils.join(params, "&");
    }

    private String parseResponse(final String response) {
        String errorMessage = null;
        if (response == null) {
            errorMessage = "Null response";
        } else {
            try {
                JSONObject jobj = new JSONObject(response);
                if (!jobj.getString("status").equals("success")) {
                    errorMessage = jobj.getString("error_msg");
                }
            } catch (JSONException e) {
                errorMessage = "Incorrect format of response";
            }
        }
        return errorMessage;
    }

    /*
    * URL for tutorial pages
    */
    public String getTutorialURL(final String type) {
        String locale = Locale.getDefault().toString();
        String url = makeRequestUrl("/tutorial.php?lang=" + locale + "&name=" + type);
        return url;
    }

    public JSONObject bindGoogle(String userName, String pwd, String client_id, String auth_code) {
        logger.info("Web Request: get account list [uid] sharing to");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "bind_cloud");
        paramPairs.put("user", userName);
        paramPairs.put("pwd", pwd);
        paramPairs.put("client_id", client_id);
        paramPairs.put("auth_code", auth_code);

        String url = makeRequestUrl("/backstage_user.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();
        try {

            if (response == null) {
                result.put("status", "fail");
                return result;
            }

            result = new JSONObject(response);
            if (result.getString("status").equals("success") || result.getString("error_msg") != null ) {
                return result;
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }
}
