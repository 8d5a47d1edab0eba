/*
 * Tracks the firmware updates the server offers per device uid, in a map backed by a JSON cache in
 * UserPreferences that carries a fetch timestamp. checkUpdateList starts a background fetch when
 * the cache is missing or older than a day, and otherwise fills the map from the cache. A
 * successful fetch adds its entries to the map and rewrites the cache. update sends an update
 * command to one device, then removeUid rebuilds both the map and the cache without that uid. The
 * fetch thread writes the same map that the query methods read.
 */
package com.syvavio.android.sva2.app;

import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceCommand;
import com.syvavio.sat.dm.UpdateFirmwareCommand;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareManager {

    /**
     * Static members.
     */
    private static final String KEY_FIRMWARE_UPDATE_LAST_UPDATE_TIME = "FirmwareManager.Update.Last.Update.Time";
    private static final String KEY_FIRMWARE_UPDATE_LIST = "FirmwareManager.Update.List";
    private static final Logger logger = LoggerFactory.getLogger(FirmwareManager.class);
    private static FirmwareManager instance = null;

    /**
     * Inner members.
     */
    private Map<String, JSONObject> updateList = new HashMap<String, JSONObject>();
    private UserPreferences userPreferences = UserPreferences.getDefault();


    public static FirmwareManager getInstance() {
        synchronized (FirmwareManager.class) {
            if (instance == null) {
                instance = new FirmwareManager();
            }
        }

        return instance;
    }

    public void checkUpdateList() {
        if (isLocalListExpired()) {
            // The fetch is asynchronous, so queries made right after this call may still see the
            // old map.
            new Thread(getFirmwareUpdateListRunnable).start();
        } else {
            readLocalList();
        }
    }

    public void updateListWithNotification() {
        // Fetches whatever the age of the cache.
        new Thread(getFirmwareUpdateListRunnable).start();
    }

    public boolean hasNewFirmware() {
        return updateList.size() != 0;
    }

    public boolean deviceHasNewFirmware(String uid) {
        return updateList.containsKey(uid);
    }



    public Map<String, JSONObject> getAvailableFirmwareList() {
        // Returns the live map. removeUid replaces the map object, so a reference held by the
        // caller stops following later changes.
        return updateList;
    }

    public void updateAll() {
        // removeUid assigns a new map instead of changing this one, so the loop keeps walking the
        // original key set and visits every uid that was present at the start.
        for (String uid : updateList.keySet()) {

            update(uid);
        }
    }

    @SuppressWarnings("deprecation")
    public void update(String uid) {
        try {
        // If either field is missing, the JSONException skips the command, but removeUid below
        // still runs.
        String version = updateList.get(uid).getString("proposed");
        String url = updateList.get(uid).getString("fw_url");

        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = satManager.getSatDevice(uid);

        DeviceCommand command = new UpdateFirmwareCommand(version, url);
        DeviceClient deviceClient = satDevice.getDeviceClient();
        deviceClient.invoke(command);

        } catch (JSONException e) {
            // do nothing
        }
        // Runs whether or not the command was sent, so the device leaves the list either way.
        removeUid(uid);
    }

    private boolean isLocalListExpired() {
        boolean isExpired = false;
        Calendar now = Calendar.getInstance();

        try {
            Object rawObject = userPreferences.get(UserPreferences.Key.FIRMWARE_UPDATE_LIST);
            // get returns null when nothing is cached or no context is set, and that counts as
            // expired.
            isExpired = rawObject == null; // nothing stored yet: fetch the list
            if (rawObject != null) {
                JSONObject jsonObject = new JSONObject((String) rawObject);
                    // If the timestamp is missing, getLong throws and the catch leaves isExpired
                    // false, so the cached list is read instead of fetched.
                    long time = jsonObject.getLong(KEY_FIRMWARE_UPDATE_LAST_UPDATE_TIME);
                    // Compare present time and last updated time. Renew the list after 24 hours.
                    if (24*60*60*1000 + time < now.getTimeInMillis()) {
                        // For example, a list stored at 1,000,000 ms expires once the time passes
                        // 87,400,000 ms.
                        isExpired = true;
                    }
            }
        } catch (JSONException e) {
            // do nothing
        }

        return isExpired;
    }

    /**
     * Adds to the current map without clearing it. A parse failure partway through keeps the
     * entries already added.
     */
    private void readLocalList() {
        try {
            Object rawObject = userPreferences.get(UserPreferences.Key.FIRMWARE_UPDATE_LIST);
            if (rawObject != null) {
                JSONObject jsonObject = new JSONObject((String) rawObject);
                JSONArray deviceArray = jsonObject.getJSONArray(KEY_FIRMWARE_UPDATE_LIST);
                for (int i = 0; i < deviceArray.length(); i++) {
                    JSONObject deviceObject = deviceArray.getJSONObject(i);
                    updateList.put(deviceObject.getString("uid"), deviceObject);
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Entries are added to the map but none already there are removed, while the cache is replaced
     * with exactly the given array.
     */
    private void writeLocalList(JSONArray deviceArray) {
        if (deviceArray != null) {
            for (int i = 0; i < deviceArray.length(); i++) {
                try {
                    JSONObject deviceObject = deviceArray.getJSONObject(i);
                    updateList.put((String) deviceObject.get("uid"), deviceObject);
                } catch (JSONException e) {
                    // do nothing
                }
            }
        }

        JSONObject jsonObject = new JSONObject();
        Calendar now = Calendar.getInstance();
        try {
            jsonObject.put(KEY_FIRMWARE_UPDATE_LIST, deviceArray);
            // The timestamp is reset on every write, including writes from removeUid, which
            // restarts the 24-hour window.
            jsonObject.put(KEY_FIRMWARE_UPDATE_LAST_UPDATE_TIME, now.getTimeInMillis());
        } catch (JSONException e) {
            // do nothing
        }
        // The value is a String, matching the key's class, so put accepts it.
        userPreferences.put(UserPreferences.Key.FIRMWARE_UPDATE_LIST, jsonObject.toString());
    }

    public void removeUid(String uid) {
        try {
            // If parsing the cache fails, the catch leaves this new empty map in place and the
            // cache unchanged.
            updateList = new HashMap<String, JSONObject>();
            JSONArray newDeviceArray = new JSONArray();
            // When nothing is cached, an empty array is written and the map stays empty.
            Object rawObject = userPreferences.get(UserPreferences.Key.FIRMWARE_UPDATE_LIST);

            if (rawObject != null) {
                JSONObject jsonObject = new JSONObject((String) rawObject);
                JSONArray deviceArray = jsonObject.getJSONArray(KEY_FIRMWARE_UPDATE_LIST);
                for (int i = 0; i < deviceArray.length(); i++) {
                    JSONObject deviceObject = deviceArray.getJSONObject(i);
                    // Every entry with this uid is dropped, including duplicates.
                    if (!deviceObject.getString("uid").equals(uid)) {
                        newDeviceArray.put(deviceObject);
                        updateList.put(deviceObject.getString("uid"), deviceObject);
                    }
                }
            }
            // writeLocalList adds the kept entries to the new map again, which changes nothing,
            // and stores them with a fresh timestamp.
            writeLocalList(newDeviceArray);
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * The same Runnable is shared by every call, but each call starts its own thread, so two
     * fetches can run and write at once.
     */
    private Runnable getFirmwareUpdateListRunnable = new Runnable() {

        @Override
        public void run() {
            SatWebClient satWebClient = SatWebClient.getInstance();
            JSONArray devices = satWebClient.getFirmwareUpdateList();
            if (devices != null) { // a failed fetch stores nothing, so the next check fetches again
                writeLocalList(devices);
            }
        }
    };
}
