/*
 * Parses an activation code into a MAC address and an activation code, then binds the camera
 * through the shared SatWebClient. The code is either a URL whose query string holds the pairs or
 * newline-separated key=value lines. Parsing happens once, in the constructor. activate() only
 * sends a request when both values were found.
 */
package com.syvavio.sat.code;

import com.syvavio.sat.SatWebClient;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationCode {

    private static final Logger logger = LoggerFactory.getLogger(ActivationCode.class);


    private String activateCode;
    private String macAddress;


    public ActivationCode(final String code) {
        parse(code);
    }


    private void parse(final String code) {
        logger.info("Parse activation code");

        // Either a URL whose query string holds the parameters, or one key=value pair per line
        String[] paramPairs = new String[] {};
        // A string starting with "http" is read only when it also contains both "active_device"
        // and "com="; otherwise no pairs are parsed, both fields stay null and activate() returns
        // false.
        if (code.startsWith("http")) {
            if (code.contains("active_device") && code.contains("com=")) {
                String[] urlParts = code.split("\\?", 2);
                paramPairs = urlParts[1].split("&");
            }
        }
        else {
            paramPairs = code.split("\n");
        }

        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0, length = paramPairs.length; i < length; ++i) {
            final String paramPair = paramPairs[i];
            // Split key and value
            final String[] pairs = paramPair.split("=");
            // A piece with no '=' or with more than one, such as "k=a=b", does not split into
            // exactly two parts and is dropped.
            if (pairs.length == 2) {
                params.put(pairs[0].trim(), pairs[1].trim());
            }
        }

        // The mac_addr/active_code names win when both sets are present; the short form also needs
        // a cid key, though its value is not stored.
        if (params.containsKey("mac_addr") && params.containsKey("active_code")) {
            macAddress = params.get("mac_addr");
            activateCode = params.get("active_code");
        }
        else if (params.containsKey("cid")
                && params.containsKey("mac")
                && params.containsKey("ac")) {
            macAddress = params.get("mac");
            activateCode = params.get("ac");
        }
    }


    /**
     * Activate camera synchronously. This method should be called on non-UI thread.
     *
     * @return true if the camera was bound, false otherwise.
     */
    public boolean activate() {
        final SatWebClient satWebClient = SatWebClient.getInstance();
        boolean success = false;

        if (macAddress != null && activateCode != null) {
            success = satWebClient.bindCamera(macAddress, activateCode);
        }

        return success;
    }

}
