package com.syvavio.android.sva2.ui.navigate;

/**
 * One row of the action-bar device spinner: device uid, name and connection light.
 */
public class DeviceNavigationItem {

    public enum LightState {
        OFFLINE,
        CONNECTING,
        ONLINE
    }

    private final String id;
    private final String name;
    private LightState lightState;

    public DeviceNavigationItem(String id, String name, LightState lightState) {
        this.id = id;
        this.name = name;
        this.lightState = lightState;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LightState getLightState() {
        return lightState;
    }

    public void setLightState(LightState lightState) {
        this.lightState = lightState;
    }
}
