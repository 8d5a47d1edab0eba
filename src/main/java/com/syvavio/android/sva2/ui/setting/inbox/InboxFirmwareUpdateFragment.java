/*
 * Lists the firmware updates that FirmwareManager offers, one row per device known to SatManager,
 * with a button to update all devices and one button per row. A null or empty offer makes only the
 * up-to-date label visible; otherwise the list gets its adapter and the update-all button is made
 * visible. Each row shows the device name, MAC address, proposed version and the online status
 * read when the adapter is built. The row button, enabled only for online devices, asks
 * FirmwareManager to update that uid and shows the installing label.
 */
package com.syvavio.android.sva2.ui.setting.inbox;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.FirmwareManager;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboxFirmwareUpdateFragment extends Fragment {
    private static final Logger logger = LoggerFactory
            .getLogger(InboxFirmwareUpdateFragment.class);

    private Button updateAll;
    private ListView listView;
    private TextView allUpToDate;

    private FirmwareManager firmwareManager;

    private Observer devicesObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
        }
    };

    public static InboxFirmwareUpdateFragment newFragment() {
        InboxFirmwareUpdateFragment fragment = new InboxFirmwareUpdateFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_inbox_firmware_update,
                container, false);

        updateAll = (Button) rootView.findViewById(R.id.update_all);
        listView = (ListView) rootView.findViewById(R.id.list);
        allUpToDate = (TextView) rootView.findViewById(R.id.all_up_to_date);

        // The adapter treats the map keys as device uids and each value as that device's JSON. The
        // map is read once here, so the rows reflect the offer as it was when the view was
        // created.
        firmwareManager = FirmwareManager.getInstance();
        Map<String, JSONObject> availableFirmware = firmwareManager.getAvailableFirmwareList();

        if (availableFirmware == null || availableFirmware.isEmpty()) {
            logger.debug("firmware update device list null or empty");
            allUpToDate.setVisibility(View.VISIBLE);
        } else {
            listView.setAdapter(new Adapter(availableFirmware));
            updateAll.setVisibility(View.VISIBLE);
        }

        // Set in both cases, but a hidden button takes no clicks, so it only acts when firmware
        // was listed.
        updateAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firmwareManager.updateAll();
            }
        });

        addObserversToDevices();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        removeObserversToDevices();
    }

    private void addObserversToDevices() {
    }

    private void removeObserversToDevices() {
    }

    /**
     * Keeps five parallel lists indexed by row position, so index n in each list describes the
     * same device.
     */
    private class Adapter extends BaseAdapter {

        private List<String> deviceUids;
        private List<String> deviceNames;
        private List<Boolean> deviceOnlineStatus;
        private List<String> deviceMacAddresses;
        private List<String> deviceAvailableVersion;

        /**
         * Rows follow the map's key iteration order. The device is looked up by the JSON "uid"
         * field, while the row stores the map key as its uid. Online status is read once here and
         * is not refreshed while the list stays open.
         */
        public Adapter(Map<String, JSONObject> devices) {
            // Only uids SatManager knows and whose JSON has every field get a row: a row's entries
            // are read first and then added to all the lists together, so they stay in step.
            deviceUids = new ArrayList<String>();
            deviceOnlineStatus = new ArrayList<Boolean>();
            deviceNames = new ArrayList<String>();
            deviceMacAddresses = new ArrayList<String>();
            deviceAvailableVersion = new ArrayList<String>();

            SatManager satManager = SatManager.getInstance();
            JSONObject object;
            for (String uid : devices.keySet()) {
                object = devices.get(uid);
                try {
                    // Devices for which SatManager returns null are left out, so getCount can be
                    // smaller than the map size.
                    SatDevice device = satManager.getSatDevice((String) object.get("uid"));
                    if (device != null) {
                        String name = object.getString("name");
                        String macAddress = object.getString("mac_addr");
                        String version = object.getString("proposed");
                        deviceUids.add(uid);
                        deviceOnlineStatus.add(device.isOnline());
                        deviceNames.add(name);
                        deviceMacAddresses.add(macAddress);
                        deviceAvailableVersion.add(version);
                    }
                } catch (JSONException ex) {
                }

            }
        }

        @Override
        public int getCount() {
            return deviceUids.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the row's device uid string, not the SatDevice.
            return deviceUids.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflated with a null parent, which the suppression covers; the layout params on the
         * row's XML root are then not applied.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Recycled rows reuse their ViewHolder through the view tag, so every field below is
            // set again on every bind.
            View rowView = convertView;
            if (rowView == null) {
                rowView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.row_firmware_update_list, null);
                viewHolder = new ViewHolder();

                viewHolder.deviceName = (TextView) rowView.findViewById(R.id.device_name);
                viewHolder.deviceNameSmall = (TextView) rowView
                        .findViewById(R.id.device_name_small);
                viewHolder.firmwareVersion = (TextView) rowView
                        .findViewById(R.id.firmware_version);
                viewHolder.onlineStatus = (TextView) rowView.findViewById(R.id.online_statue);
                viewHolder.installing = (TextView) rowView.findViewById(R.id.installing);
                viewHolder.update = (Button) rowView.findViewById(R.id.update);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // If the firmware version is long, we need wrap it to 2 lines.

            String versionString = "Version " + deviceAvailableVersion.get(position);
            // "Version " is eight characters, so the break falls after the first twelve characters
            // of the version. For example, "1.2.3-build.456789" becomes "Version 1.2.3-build."
            // with "456789" on the next line. Only one break is inserted, and a string of exactly
            // 20 characters stays on one line.
            if (versionString.length() > 20) {
                versionString = versionString.substring(0, 20)
                        + "\n"
                        + versionString.substring(20,
                                versionString.length());
            }

            viewHolder.deviceUid = deviceUids.get(position);
            viewHolder.deviceName.setText(deviceNames.get(position));
            viewHolder.deviceNameSmall.setText(deviceMacAddresses.get(position));
            viewHolder.firmwareVersion.setText(versionString);
            // The button and the installing label are set on every bind, as recycled rows carry the
            // previous row's; an update sent takes the device off the offered firmware.
            if (deviceOnlineStatus.get(position)) {
                viewHolder.update.setEnabled(true);
                viewHolder.onlineStatus.setText(R.string.online);
            } else {
                viewHolder.update.setEnabled(false);
                viewHolder.onlineStatus.setText(R.string.offline);
            }
            // The installing label shows whenever FirmwareManager no longer reports new firmware
            // for this uid, and it is hidden while it still does.
            viewHolder.installing.setVisibility(firmwareManager.deviceHasNewFirmware(viewHolder.deviceUid) ? View.GONE : View.VISIBLE);

            // Replaces the button's listener on each bind.
            viewHolder.initOnClicks();
            return rowView;
        }

        private class ViewHolder {
            public TextView deviceName;
            public TextView deviceNameSmall;
            public TextView firmwareVersion;
            public TextView onlineStatus;
            public TextView installing;
            public Button update;

            /**
             * Reassigned on every getView, so a recycled row's listener acts on the device that
             * row shows when it is clicked.
             */
            public String deviceUid;

            public void initOnClicks() {
                update.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The click reads deviceUid when pressed, not when the listener was made.
                        // The installing label is shown at once and is recomputed from
                        // FirmwareManager on the next bind.
                        firmwareManager.update(deviceUid);
                        installing.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
