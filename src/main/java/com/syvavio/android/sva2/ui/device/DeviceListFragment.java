/*
 * Lists device profiles passed in through fragment arguments and reports taps to a weakly held
 * Callback. newFragment puts the profiles into the arguments, onCreate reads them back and builds
 * a DeviceListAdapter over that same list, and onCreateView finds the bind views. onResume then
 * shows the bind panel, whose button opens GoogleAuthActivity, when the first SatDevice known to
 * SatManager is missing or has an empty clientRefreshID.
 */
package com.syvavio.android.sva2.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.syvavio.android.sat.SatDeviceProfile;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.setting.GoogleAuthActivity;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceListFragment extends ListFragment {
    private static final Logger logger = LoggerFactory.getLogger(DeviceListFragment.class);

    private static final String DEVICE_LIST_FRAGMENT_ARGS_PROFILES = "DeviceListFragment.Profiles";

    /**
     * Starts empty and is replaced by the argument list; the adapter and onListItemClick both
     * index this same list.
     */
    private ArrayList<SatDeviceProfile> satDeviceProfiles = new ArrayList<SatDeviceProfile>();
    private RelativeLayout bindGoogle;
    private Button bindButton;

    private WeakReference<Callback> callbackRef;

    /**
     * Profiles go into the arguments bundle, but the callback does not; a recreated fragment has
     * no callback until setCallback is called again.
     */
    public static DeviceListFragment newFragment(ArrayList<SatDeviceProfile> profiles, Callback cb) {
        DeviceListFragment f = new DeviceListFragment();
        f.setCallback(cb);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(DEVICE_LIST_FRAGMENT_ARGS_PROFILES, profiles);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            satDeviceProfiles = bundle.getParcelableArrayList(DEVICE_LIST_FRAGMENT_ARGS_PROFILES);
        }

        ListAdapter listAdapter = new DeviceListAdapter(this, satDeviceProfiles);
        setListAdapter(listAdapter);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View fragmentV = null;
        // With no container no view is inflated, and the bind views stay unset.
        if (container == null) {
            return null;
        }

        fragmentV = inflater.inflate(R.layout.fragment_device_list, container, false);


        bindGoogle = (RelativeLayout) fragmentV.findViewById(R.id.bind_layout);
        bindButton = (Button) fragmentV.findViewById(R.id.bind_button);

        initOnClicks();

        return fragmentV;
    }

    @Override
    public void onResume(){
        super.onResume();

        SatManager satManager = SatManager.getInstance();
        SatDevice satDevice = null;
        // A copy of the ids; only the first one is checked, in the order SatManager returns them.
        List<String> uids = new ArrayList<String>(satManager.getAllUids());
        if(uids.size() > 0) {
            satDevice = satManager.getSatDevice(uids.get(0));
        }
        boolean isBindGoogle = false;

        if(satDevice != null) {
            // A non-empty clientRefreshID counts as already bound.
            if (satDevice.clientRefreshID.length() != 0) {
                isBindGoogle = true;
            }
        }

        // The panel is also shown when no device exists at all.
        if(isBindGoogle == false){
            bindGoogle.setVisibility(View.VISIBLE);
        } else {
            bindGoogle.setVisibility(View.GONE);
        }
    }

    public void setCallback(Callback cb){
        callbackRef = new WeakReference<Callback>(cb);
    }

    public Callback getCallback(){
        return callbackRef != null? callbackRef.get() : null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the same list the adapter draws from.
        SatDeviceProfile profile = satDeviceProfiles.get(position);
        logger.debug("onListItemClick: {} at {}", profile, position);

        Callback callback = getCallback();
        if (callback != null) callback.onDeviceListItemClick(position, profile);
    }

    public static interface Callback {
        /**
         * itemObject is the SatDeviceProfile at that position.
         */
        public void onDeviceListItemClick(int position, Object itemObject);
    }

    private void initOnClicks(){
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GoogleAuthActivity.class);
                // Started through the activity with request code 0, so the result goes to the
                // activity's onActivityResult, not this fragment's.
                getActivity().startActivityForResult(intent, 0);
            }
        });
    }
}
