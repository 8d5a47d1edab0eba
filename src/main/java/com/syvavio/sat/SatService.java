package com.syvavio.sat;

import java.util.Locale;
import java.util.Observable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SatService extends Observable implements Comparable<SatService> {
    private final static Logger logger = LoggerFactory.getLogger(SatService.class);

    public final static String SAT_SERVICE_PURPOSE_RTSP_VIDEO = "RV";
    public final static String SAT_SERVICE_PURPOSE_RTSP_VIDEO_HIGH = "RVHI";
    public final static String SAT_SERVICE_PURPOSE_RTSP_VIDEO_MEDIUM = "RVME";
    public final static String SAT_SERVICE_PURPOSE_RTSP_VIDEO_LOW = "RVLO";
    public final static String SAT_SERVICE_PURPOSE_MOTION_JPEG = "WBMJ";
    public final static String SAT_SERVICE_PURPOSE_WEB_GATEWAY = "WBGW";
    public final static String SAT_SERVICE_PURPOSE_WEB_SNAPSHOT = "WBSS";
    public final static String SAT_SERVICE_PURPOSE_DEVICE_MODULE = "CM";

    /**
     * Purpose of this service. One of SAT_SERVICE_PURPOSE_XXX
     */
    public String purpose;

    /**
     * Protocol of this service.
     */
    public String urlPrefix;

    /**
     * Port number of this service on the device
     */
    public int port;

    /**
     * Path of this service.
     */
    public String urlPath;

    /**
     * Encryption of this service.
     */
    public String enc;

    /**
     * Name of this service.
     */
    public String name;

    /**
     * IP address of this service on the device.
     */
    public String ip;

    /**
     * IP address of this service on local mobile device.
     */
    public String localIp;

    /**
     * Port number of this service on local mobile device.
     */
    public int localPort;

    /**
     * SAT device belongs to
     */
    public SatDevice satDevice;

    /**
     * Constructs a service from an owned-device entry.
     */
    public SatService(SatDevice satDevice, JSONObject deviceEntry) throws JSONException {
        this(satDevice, deviceEntry, false);
    }

    /**
     * Shared and owned entries use different keys for name and IP; only owned entries are
     * HTML-unescaped. Missing keys throw JSONException.
     */
    public SatService(SatDevice satDevice, JSONObject deviceEntry, boolean isForShared) throws JSONException {
        this.satDevice = satDevice;
        this.purpose = deviceEntry.getString("purpose");
        this.urlPrefix = deviceEntry.getString("url_prefix");
        this.port = deviceEntry.getInt("port");
        this.urlPath = deviceEntry.getString("url_path");
        this.enc = deviceEntry.getString("enc");

        if(isForShared) {
            this.name = deviceEntry.getString("name");
            this.ip = deviceEntry.getString("ip_addr");
        }
        else {
            this.name = deviceEntry.getString("device_name");
            this.name = StringEscapeUtils.unescapeHtml(name);
            this.ip = deviceEntry.getString("ip");
            this.urlPath = StringEscapeUtils.unescapeHtml(urlPath);
        }
        // A localPort of 0 means no tunnel is mapped yet; see isConnected.
        this.localIp = "127.0.0.1";
        this.localPort = 0;
    }

    /**
     * Update the local address mapped to this service and notify observers if it changed.
     *
     * @param mappedIp mobile device's IP address mapped to this service
     * @param mappedPort mobile device's port mapped to this service
     */
    public void updateConnectionInfo(String mappedIp, int mappedPort) {
        String log = String.format(Locale.getDefault(), "%s %d map to %s:%d", this, port, mappedIp, mappedPort);
        logger.info(log);
        // Observers are notified only when the mapping actually changes, avoiding repeated
        // notifications for duplicate callbacks.
        if(localPort != mappedPort || ! localIp.equals(mappedIp)) {
            localIp = mappedIp;
            localPort = mappedPort;
            setChanged();
            notifyObservers();
        }
    }

    /**
     *
     * @return negotiation type of the P2P tunnel of the device.
     */
    public String getNegotiationType() {
        return this.satDevice.negotiationType;
    }

    /**
     *
     * @return true if P2P tunnel from moblie device to the service is opened.
     */
    public boolean isConnected() {
        // Relies on 0 never being a mapped local port.
        return localPort != 0;
    }

    /**
     * Compare two SAT services by their names
     */
	@Override
	public int compareTo(SatService other) {
		// Throws NullPointerException if either name is null.
		return this.name.compareTo(other.name);
	}

	@Override
	public String toString() {
	    return String.format("%s.%s", satDevice.uid, purpose);
	}

    /**
     * Compare two SAT services by the member members EXCLUDE the connection information
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        
        if (this == obj) {
            return true;
        }
        else if (!(obj instanceof SatService)) {
            return false;
        }
        else {
            SatService thatService = (SatService) obj;
            // Compares only name, prefix, port and path; purpose, enc, ip and local mapping are
            // ignored, so a service whose IP changed still counts as equal.
            return new EqualsBuilder().append(this.name, thatService.name).append(this.urlPrefix, thatService.urlPrefix).append(this.port, thatService.port).append(this.urlPath, thatService.urlPath).isEquals();
        }
    }

    /**
     * Generate a hash code by the member members EXCLUDE the connection information
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals to keep the hashCode contract.
        HashCodeBuilder builder = new HashCodeBuilder(17, 31);
        builder.append(this.name).append(this.urlPrefix).append(this.port).append(this.urlPath);
        return builder.toHashCode();
    }
}
