package com.syvavio.android.sva2.ui.setting.inbox;

import com.syvavio.android.sva2.app.FirmwareManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide hub for inbox events; state queries delegate to InboxMessageHolder and
 * FirmwareManager.
 */
public class InboxManager {

    public interface Callback {
        void onNewMessage();
        void onNewFirmware();
    }

    /**
     * Plain ArrayList with no locking; a callback added or removed during a notify loop throws
     * ConcurrentModificationException.
     */
    private List<Callback> callbacks = new ArrayList<Callback>();
    
    private static InboxManager inboxManager;
    
    static public InboxManager getInstance() {
        // Locks on the class so concurrent first calls create only one instance.
        synchronized (InboxManager.class) {
            if (inboxManager == null) {
                inboxManager = new InboxManager();
            }
        }

        return inboxManager;
    }
    
    public void receivedNewMessage() {
        for (Callback callback : callbacks) {
            if (callback != null) {
                callback.onNewMessage();
            }
        }
    }
    
    public void receivedNewFirmware() {
        for (Callback callback : callbacks) {
            if (callback != null) {
                callback.onNewFirmware();
            }
        }
    }
    
    public boolean hasNewMessage() {
        InboxMessageHolder holder = InboxMessageHolder.getInstance();
        return holder.hasUnreadMessages();
    }
    
    public boolean hasNewFirmware() {
        FirmwareManager firmwareManager = FirmwareManager.getInstance();
        return firmwareManager.hasNewFirmware();
    }
    
    public void addCallback(Callback cb) {
        // Null callbacks are ignored; duplicates are kept and are notified once per registration.
        if (cb != null) {
            this.callbacks.add(cb);
        }
    }
    
    public void removeCallback(Callback cb) {
        this.callbacks.remove(cb);
    }

}
