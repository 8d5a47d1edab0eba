/*
 * Builds device records from a JSON entry list, merging entries that share a uid into one device
 * that holds one SatService per purpose. The two static extractors keep only devices of one
 * service type, attach a service for each entry, and then call commit on each kept device. commit
 * sets the RV alias, may derive a default password and creates the DeviceClient. Services are
 * looked up by purpose or alias. Connect and disconnect go through the SatManager singleton by
 * uid. Equality and hashing use uid, status, refresh id and the services.
 */
package com.syvavio.sat;

import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.util.KeyGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SatDevice {
    private static final Logger logger = LoggerFactory.getLogger(SatDevice.class);

    public enum SatDeviceStatus {
        OFFLINE, ONLINE
    }

    /**
     * Stays null until commit runs.
     */
    private DeviceClient deviceClient;

    public String uid, serviceType, deviceType, features, defaultId, defaultPw;
    public String manufacturer, model, modelVersion;
    public String macAddress;
    public SatDeviceStatus status;
    public String clientID;
    public String clientSecret;
    public String clientRefreshID;
    /**
     * Holds "" instead of null, because updateNegotiationType maps null to "".
     */
    String negotiationType = "";

    /**
     * Selects which set of JSON key names the constructor reads.
     */
    private boolean shared;
    /**
     * Filled directly by the extractors; a second entry with the same purpose replaces the first.
     */
    private Map<String, SatService> purposeToSatService;
    /**
     * Holds an alias only if its target purpose existed when setSatServiceAlias ran.
     */
    private Map<String, String> aliasToPurpose;

    /**
     * Two JSON schemas are handled: shared entries use mac_addr, a string online flag and
     * cloud_id/refresh_token, while private entries use mac_address, an integer flag and
     * cloud_client_id/cloud_refresh_id. A missing required key throws JSONException. The cloud
     * fields stay null when their marker key is absent, but once the marker is present the secret
     * and refresh keys are required.
     */
    public SatDevice(JSONObject jsonEntry, boolean shared) throws JSONException {
        uid = jsonEntry.getString("uid");
        serviceType = jsonEntry.getString("service_type");
        deviceType = jsonEntry.getString("device_type");
        features = jsonEntry.getString("features");
        defaultId = jsonEntry.getString("default_id");
        defaultPw = jsonEntry.getString("default_pw");
        manufacturer = jsonEntry.getString("manufacturer");
        model = jsonEntry.getString("model");
        if (shared) {
            macAddress = jsonEntry.getString("mac_addr");
            // The match is exact, so "TRUE" or "1" gives OFFLINE.
            status = jsonEntry.getString("is_signal_online").equals("true") ? SatDeviceStatus.ONLINE : SatDeviceStatus.OFFLINE;
            if (jsonEntry.has("cloud_id")) {
                clientID = jsonEntry.getString("cloud_id");
                clientSecret = jsonEntry.getString("cloud_secret");
                clientRefreshID = jsonEntry.getString("refresh_token");
            }
        } else {
            macAddress = jsonEntry.getString("mac_address");
            status = jsonEntry.getInt("is_signal_online") == 1 ? SatDeviceStatus.ONLINE : SatDeviceStatus.OFFLINE;
            if (jsonEntry.has("cloud_client_id")) {
                clientID = jsonEntry.getString("cloud_client_id");
                clientSecret = jsonEntry.getString("cloud_secret");
                clientRefreshID = jsonEntry.getString("cloud_refresh_id");
            }
        }
        // isNull is true for an absent key as well as JSON null, so modelVersion stays null in
        // both cases.
        if (!jsonEntry.isNull("device_models_version")) {
            modelVersion = jsonEntry.getString("device_models_version");
        }

        this.shared = shared;
        purposeToSatService = new HashMap<String, SatService>();
        aliasToPurpose = new HashMap<String, String>();
    }

    public SatDevice(JSONObject jsonEntry) throws JSONException {
        this(jsonEntry, false);
    }

    /**
     * Must run after the services are attached, because the RV alias is stored only if an RVLO
     * service already exists. For the listed viewer ids, the password becomes the first 10
     * characters of KeyGenerator.md5 of "SAT_Viewer" plus the MAC address.
     */
    public void commit() {
        setSatServiceAlias("RV", "RVLO");

        if (defaultId.equals("SAT_Viewer") || defaultId.equals("SATViewer") || defaultId.equals("clouduser")) {
            defaultPw = KeyGenerator.md5("SAT_Viewer" + macAddress).substring(0, 10);
        }
        
        deviceClient = new DeviceClient(this);
    }

    public boolean isShared() {
        return shared;
    }

    public int getNumberOfSatServices() {
        return purposeToSatService.size();
    }

    /**
     * An exact purpose wins over an alias; for example, "RV" resolves to the RVLO service only
     * when no service has purpose RV.
     */
    public SatService getSatService(String purposeOrAlias) {
        SatService satService = purposeToSatService.get(purposeOrAlias);
        if (satService == null) {
            String purpose = aliasToPurpose.get(purposeOrAlias);
            if (purpose != null) {
                satService = purposeToSatService.get(purpose);
            }
        }
        return satService;
    }

    /**
     * Returns a new list in HashMap iteration order, so adding to or removing from it leaves the
     * device unchanged.
     */
    public List<SatService> getSatServices() {
        return new ArrayList<SatService>(purposeToSatService.values());
    }

    public DeviceClient getDeviceClient() {
        return deviceClient;
    }

    /**
     * Tries RV (a purpose or the alias to RVLO), then WBMJ, and returns null if neither is found.
     */
    public SatService  getStreamService() {
        SatService satService = getSatService("RV");
        if (satService == null) {
            satService = getSatService("WBMJ");
        }
        return satService;
    }

    /**
     * An alias whose purpose is absent is ignored without a log line; an existing alias is
     * overwritten.
     */
    public void setSatServiceAlias(String purposeAlias, String purpose) {
        if (purposeToSatService.containsKey(purpose)) {
            logger.info("{} Set purpose alias {}", uid, purposeAlias + " to " + purpose);
            aliasToPurpose.put(purposeAlias, purpose);
        }
    }

    public boolean isOnline() {
        return status == SatDeviceStatus.ONLINE;
    }

    public void connect() {
        SatManager satManager = SatManager.getInstance();
        satManager.connectDevice(uid);
    }

    public void disconnect() {
        SatManager satManager = SatManager.getInstance();
        satManager.disconnectDevice(uid);
    }

    public void updateNegotiationType(String negotiationType) {
        this.negotiationType = negotiationType != null ? negotiationType : "";
    }

    /**
     * Every service whose port matches is updated, not only the first.
     */
    public void updateConnectionInfo(int port, String localIP, int localPort) {
        for (Entry<String, SatService> entry : purposeToSatService.entrySet()) {
            SatService satService = entry.getValue();
            if (satService.port == port) {
                satService.updateConnectionInfo(localIP, localPort);
            }
        }
    }

    public void resetConnectionInfo() {
        for (Entry<String, SatService> entry : purposeToSatService.entrySet()) {
            SatService satService = entry.getValue();
            satService.updateConnectionInfo("127.0.0.1", 0);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(uid);
        for (Entry<String, SatService> entry : purposeToSatService.entrySet()) {
            SatService service = entry.getValue();
            builder.append("\n-- " + service);
        }

        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && this == obj) {
            return true;
        }
        // The other device's service is fetched through getSatService, so it may be found by alias
        // as well as by purpose. The equal service count keeps extra services on the other side
        // from being ignored.
        if (obj != null && (obj instanceof SatDevice)) {
            SatDevice other = (SatDevice) obj;
            EqualsBuilder builder = new EqualsBuilder();
            builder.append(uid, other.uid)
                    .append(status, other.status)
                    .append(clientRefreshID, other.clientRefreshID)
                    .append(getNumberOfSatServices(), other.getNumberOfSatServices());

            for (Entry<String, SatService> entry : purposeToSatService.entrySet()) {
                String purpose = entry.getKey();
                SatService satService = entry.getValue();
                SatService otherSatService = other.getSatService(purpose);
                builder.append(satService, otherSatService);
            }
            return builder.isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {

        // Uses the same fields equals compares; service hashes are added in map iteration order.
        HashCodeBuilder builder = new HashCodeBuilder(17, 31);
        builder.append(uid)
                .append(status)
                .append(clientRefreshID)
                .append(getNumberOfSatServices());

        for (Entry<String, SatService> entry : purposeToSatService.entrySet()) {
            SatService satService = entry.getValue();
            builder.append(satService);
        }

        return builder.toHashCode();
    }
    
    /**
     * The first entry seen for a uid decides that device's serviceType for all its later entries.
     * A non-camera device is never stored, so each later entry with its uid builds a new,
     * discarded device. A JSONException stops the loop, but the devices gathered so far are still
     * committed and returned.
     */
    public static Map<String, SatDevice> extractSatDevices(JSONArray jsonEntries, boolean shared) {
        Map<String, SatDevice> uidToSatDevicePrivate = new HashMap<String, SatDevice>();
        try {
            int count = jsonEntries.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonEntry = jsonEntries.getJSONObject(i);

                String uid = jsonEntry.getString("uid");
                SatDevice satDevice = uidToSatDevicePrivate.get(uid);
                if (satDevice == null) {
                    satDevice = new SatDevice(jsonEntry, shared);
                    if (satDevice.serviceType.equals("camera")) { // only cameras
                        uidToSatDevicePrivate.put(uid, satDevice);
                    }
                }

                // The service is parsed even for a non-camera device, so a malformed entry still
                // aborts the loop.
                SatService satService = new SatService(satDevice, jsonEntry, shared);
                if (satDevice.serviceType.equals("camera")) {
                    satDevice.purposeToSatService.put(satService.purpose, satService);
                }
            }
        } catch (JSONException e) {
            logger.error("Error to parse device entry list in JSON.");
        }

        // Commit runs only after all entries are parsed, so the RV to RVLO alias can see every
        // service.
        for (Map.Entry<String, SatDevice> entry : uidToSatDevicePrivate.entrySet()) {
            SatDevice satDevice = entry.getValue();
            satDevice.commit();
        }

        return uidToSatDevicePrivate;
    }

    /*
     * used for extract gateway services
     */
    public static Map<String, SatDevice> extractSatDevicesGateway(JSONArray jsonEntries, boolean shared) {
        // Follows the same steps as extractSatDevices, but keeps only devices whose first entry
        // has service_type "gateway".
        Map<String, SatDevice> uidToSatDevicePrivate = new HashMap<String, SatDevice>();
        try {
            int count = jsonEntries.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonEntry = jsonEntries.getJSONObject(i);

                String uid = jsonEntry.getString("uid");
                SatDevice satDevice = uidToSatDevicePrivate.get(uid);
                if (satDevice == null) {
                    satDevice = new SatDevice(jsonEntry, shared);
                    if (satDevice.serviceType.equals("gateway")) { // only gateways
                        uidToSatDevicePrivate.put(uid, satDevice);
                    }
                }

                SatService satService = new SatService(satDevice, jsonEntry, shared);
                if (satDevice.serviceType.equals("gateway")) {
                    satDevice.purposeToSatService.put(satService.purpose, satService);
                }
            }
        } catch (JSONException e) {
            logger.error("Error to parse device entry list in JSON.");
        }

        // Each kept gateway is committed here, after parsing, for the same alias reason as the
        // camera path.
        for (Map.Entry<String, SatDevice> entry : uidToSatDevicePrivate.entrySet()) {
            SatDevice satDevice = entry.getValue();
            satDevice.commit();
        }

        return uidToSatDevicePrivate;
    }
}
