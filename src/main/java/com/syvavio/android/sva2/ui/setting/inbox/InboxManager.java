/*
 * A process-wide singleton that passes new-message and new-firmware events to every registered
 * callback. It answers whether anything is pending by asking InboxMessageHolder and
 * FirmwareManager, and it keeps no pending state of its own.
 */
package com.syvavio.android.sva2.ui.setting.inbox;

import com.syvavio.android.sva2.app.FirmwareManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InboxManager {

    public interface Callback {
        void onNewMessage();
        void onNewFirmware();
    }

    /**
     * Copy-on-write, as events come on other threads while fragments add and remove callbacks on
     * the main thread; a notify loop goes over the list as it was when the loop began.
     */
    private List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
    
    private static InboxManager inboxManager;
    
    /**
     * Created lazily under the class lock, so concurrent first calls still get a single instance.
     */
    static public InboxManager getInstance() {
        synchronized (InboxManager.class) {
            if (inboxManager == null) {
                inboxManager = new InboxManager();
            }
        }

        return inboxManager;
    }
    
    /**
     * Callbacks run on the caller's thread, in the order they were added.
     */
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
    
    /**
     * Null is ignored, but duplicates are not: a callback added twice gets each event twice and
     * needs two removes.
     */
    public void addCallback(Callback cb) {
        if (cb != null) {
            this.callbacks.add(cb);
        }
    }
    
    public void removeCallback(Callback cb) {
        this.callbacks.remove(cb);
    }

}
