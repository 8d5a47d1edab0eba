/*
 * Shows a list of SettingConfig rows through a SettingsListAdapter and passes item clicks, by
 * position, to a Callback that is held weakly. While the fragment exists it listens to
 * InboxManager. Every inbox event recomputes the dot flag on the inbox row from InboxManager's
 * current state and then refreshes the adapter on the UI thread. The configs list is shared by
 * reference with the adapter and with whoever passed it in, and its entries are changed in place.
 */
package com.syvavio.android.sva2.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.ui.setting.inbox.InboxManager;
import com.syvavio.sat.user.User;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsListFragment extends ListFragment {
    private static final Logger logger = LoggerFactory.getLogger(SettingsListFragment.class);
    
    /**
     * Starts empty so the dot update can run before any configs are set. Configs must not be set
     * to null, because that update calls size() on the list.
     */
    private List<SettingConfig> settingConfigs = Collections.emptyList();
    
    private SettingsListAdapter settingsListAdapter;
    
    public interface Callback {
        void onSettingsListItemClick(int position);
    }
    
    /**
     * Both events do the same thing: the dot is recomputed from InboxManager rather than taken
     * from the event, so one flag covers both messages and firmware.
     */
    private InboxManager.Callback inboxCallback = new InboxManager.Callback() {
        @Override
        public void onNewMessage() {
            updateInboxSettingConfigDotStatus();
        }

        @Override
        public void onNewFirmware() {
            updateInboxSettingConfigDotStatus();
        }
    };

    /**
     * The reference is weak, so a callback referenced only here can be collected, and clicks then
     * go nowhere. The caller must keep its own strong reference.
     */
    private WeakReference<Callback> callbackRef;
    
    public static SettingsListFragment newFragment(Callback cb) {
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setCallback(cb);
        return fragment;
    }

    public static SettingsListFragment newFragment(List<SettingConfig> configs, Callback cb) {
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setSettingConfigs(configs);
        fragment.setCallback(cb);
        return fragment;
    }
    
    /**
     * The system recreates fragments through this constructor. The configs and callback given to
     * newFragment live only in fields, so a recreated instance starts with the empty list and no
     * callback until they are set again.
     */
    public SettingsListFragment() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Add callback; removed in onDestroy
        InboxManager.getInstance().addCallback(inboxCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        InboxManager.getInstance().removeCallback(inboxCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // With no container nothing is inflated, so the adapter stays null and later refreshes are
        // skipped.
        if (container == null) {
            return null;
        }
        
        View rootView = inflater.inflate(R.layout.fragment_settings_list, container, false);
        settingsListAdapter = new SettingsListAdapter(this);
        
        // onCreateView runs on the UI thread, so the posted refresh runs at once and the inbox
        // row's dot is already right before setListAdapter attaches the list.
        updateInboxSettingConfigDotStatus();
        setListAdapter(settingsListAdapter);
        
        int backgroundColor = User.getCustomColor(getActivity(), "bgtablecolor");
        rootView.setBackgroundColor(backgroundColor);
        
        return rootView;
    }

    /**
     * Only rows whose titleId is the inbox string get showDot set. The refresh goes through
     * runOnUiThread, which runs at once when already on the UI thread, and it is dropped when the
     * fragment has no activity.
     */
    private void updateInboxSettingConfigDotStatus() {
        if(settingConfigs.size() > 0){
            for (SettingConfig config : settingConfigs) {
                if (config.titleId == R.string.inbox) {
                    config.showDot = checkWhetherNeedToShowDot();
                }
            }
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // settingsListAdapter is only assigned in onCreateView, and not with no
                    // container; until then there is no list to refresh.
                    if (settingsListAdapter != null) {
                        settingsListAdapter.setSettingConfigs(settingConfigs);
                    }
                }
            });
        }
    }
    
    /**
     * True when either kind is pending; for example, new firmware with no unread messages still
     * shows the dot.
     */
    private boolean checkWhetherNeedToShowDot() {
        InboxManager inboxManager = InboxManager.getInstance();
        return inboxManager.hasNewFirmware() || inboxManager.hasNewMessage();
    }

    public void setSettingConfigs(List<SettingConfig> configs) {
        // Stored by reference without a copy. It is pushed to the adapter only once the adapter
        // exists; otherwise onCreateView hands it over through the dot update.
        settingConfigs = configs;
        if (settingsListAdapter != null) {
            settingsListAdapter.setSettingConfigs(settingConfigs);
        }
    }
    
    public void setCallback(Callback cb) {
        callbackRef = new WeakReference<SettingsListFragment.Callback>(cb);
    }
    
    public Callback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.onSettingsListItemClick(position);
        }
    }
    
}
