/*
 * Hosts the inbox as two tabs, messages and firmware, and swaps a new child fragment into the
 * content area on each tab choice. Tab dots show InboxManager's pending state. All dots are
 * recomputed on each tab switch, and InboxManager events turn a dot on through a main-thread
 * Handler. The callback is registered in onCreateView and removed in onDestroyView, so it lives
 * only as long as the view.
 */
package com.syvavio.android.sva2.ui.setting.inbox;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvavio.android.sva2.R;

public class InboxFragment extends Fragment {
    
    private InboxTab messageTab;
    private InboxTab firmwareTab;
    private InboxManager inboxManager;
    
    /**
     * Created in onCreateView on the main thread, so InboxManager events, which arrive on
     * whichever thread raises them, are posted here and touch the tab views on the main thread.
     */
    private Handler handler;
    
    // 0 = message tab, 1 = firmware tab
    private int tabId = 0;
    
    public static InboxFragment newFragment() {
        InboxFragment fragment = new InboxFragment();
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        
        handler = new Handler();
        
        messageTab = (InboxTab) rootView.findViewById(R.id.message_tab);
        firmwareTab = (InboxTab) rootView.findViewById(R.id.firmware_tab);
        
        messageTab.setOnClickListener(tabOnClickListener);
        firmwareTab.setOnClickListener(tabOnClickListener);
        
        Activity activity = getActivity();
        messageTab.setTitle(activity.getResources().getString(R.string.inbox_message));
        firmwareTab.setTitle(activity.getResources().getString(R.string.inbox_firmware));
        
        inboxManager = InboxManager.getInstance();
        inboxManager.addCallback(callback);

        // tabId only picks the first tab shown. Tab clicks do not change it, so a recreated view
        // opens on the tab set through setTabId.
        gotoAssignTab(tabId == 0 ? R.id.message_tab : R.id.firmware_tab);
        
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        inboxManager.removeCallback(callback);
    }
    
    /**
     * Must be called before the view is created to take effect. Any value other than 0 or 1 falls
     * back to 0; for example, setTabId(5) opens the message tab.
     */
    public void setTabId(int tabId) {
       switch (tabId) {
       case 0:
       case 1:
           this.tabId = tabId;
           break;
       default:
           this.tabId = 0;
           break;
       }
    }
    
    private View.OnClickListener tabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gotoAssignTab(v.getId());
        }
    };
    
    /**
     * Both tabs are first deactivated and their dots refreshed, then the chosen tab is activated.
     * An unknown id leaves both tabs inactive and skips the transaction. Each call creates a new
     * child fragment, even when that tab is already shown.
     */
    private void gotoAssignTab(int resId) {
        updateTabUi();
        Fragment fragment = null;
        String tag = null;
        switch (resId) {
        case R.id.message_tab:
            messageTab.setTabActivate();
            tag = messageTab.getTitle();
            fragment = InboxMessageFragment.newFragment();
            break;
        case R.id.firmware_tab:
            firmwareTab.setTabActivate();
            tag = firmwareTab.getTitle();
            fragment = InboxFirmwareUpdateFragment.newFragment();
            break;
        }
        
        if (fragment != null && tag != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            // The tab title doubles as the fragment tag; each switch adds an entry to this child
            // back stack, which Back never pops: SettingsActivity's Back pops the whole inbox.
            fragmentManager.beginTransaction().replace(R.id.inbox_content, fragment, tag).addToBackStack(null).commit();
        }
    }
    
    /**
     * Dots are recomputed from current state here. This is also the only place they are hidden,
     * since the callbacks only ever show them.
     */
    private void updateTabUi() {
        messageTab.setTabDeactivate();
        firmwareTab.setTabDeactivate();
        
        if (inboxManager.hasNewFirmware()) {
            firmwareTab.showDot();
        } else {
            firmwareTab.hideDot();
        }
        
        if (inboxManager.hasNewMessage()) {
            messageTab.showDot();
        } else {
            messageTab.hideDot();
        }
    }

    /**
     * Events only turn dots on; they do not switch tabs or refresh the child fragment's content.
     */
    private InboxManager.Callback callback = new InboxManager.Callback() {
         @Override
         public void onNewMessage() {
             handler.post(new Runnable() {
                @Override
                public void run() {
                    messageTab.showDot();
                }
             });
         }
         @Override
         public void onNewFirmware() {
             handler.post(new Runnable() {
                @Override
                public void run() {
                    firmwareTab.showDot();
                }
             });
         }
     };
}
