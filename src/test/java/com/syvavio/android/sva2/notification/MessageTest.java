/*
 * Robolectric tests that each start with Push.login on an activity and a name, send pushes by
 * command code, and check what the app posts and refreshes. The first test follows a device event
 * to its notification, the notification's tap intent and the snackbar. It then checks a second
 * camera's event and the server-side block list. The other two check that a firmware notice marks
 * new firmware for the camera, and that message notices reach InboxManager callbacks and
 * InboxMessageHolder. Push.release runs after each test.
 */
package com.syvavio.android.sva2.notification;

import static com.syvavio.android.sva2.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.FirmwareManager;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.sva2.ui.setting.inbox.InboxManager;
import com.syvavio.android.sva2.ui.setting.inbox.InboxMessageHolder;
import com.syvavio.sat.SatWebClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @After
    public void release() throws Exception {
        Push.release();
    }

    /**
     * Takes the last of the shadowed NotificationManager's notifications as the newest, or null
     * when none is posted.
     */
    private static Notification posted() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into the string "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void deviceEventOpensTheCameraAndShowsTheSnackbarUnlessBlocked() throws Exception {
        Activity home = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Push.login(home, "olga");
        assertEquals(1, Push.push("DVEV"));
        // The notification appears asynchronously, so the test runs the main looper until it shows
        // up.
        await("notification", () -> posted() != null);
        assertEquals("Event from Living room", text(posted()));
        // The PendingIntent's shadow exposes the intent it wraps, so the test can check the
        // intent's target and its camera uid extra.
        Intent open = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Push.CAMERA, open.getStringExtra(MainActivity.ARGS_UID));
        await("snackbar", () -> {
            // The snackbar can sit in any window, so every attached root view is searched for its
            // text view.
            for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
                TextView t = v.findViewById(R.id.snack_bar_textview);
                if (t != null && t.getText().toString().equals("Event from Living room")) return true;
            }
            return false;
        });
        // another camera's event is notified beside the first one's
        assertTrue(SatWebClient.getInstance().bindCamera("00:1A:2B:3C:4D:02", "R2M8J4TP"));
        // Pushes for the second camera's uid; that camera is unbound right afterwards, and two
        // notifications are still expected side by side.
        assertEquals(1, Push.push("SYVC2A7F10002", "DVEV"));
        SatWebClient.getInstance().deleteCamera("SYVC2A7F10002");
        // A count of two shows the second event did not replace the first.
        await("both notifications", () -> shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 2);

        // the camera's notification switch off in the Option tab puts it on the server's block list
        String phone = Settings.Secure.getString(home.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The phone's ANDROID_ID and the camera uid go straight to the server, after which a DVEV
        // push is expected to return 0.
        assertTrue(SatWebClient.getInstance().updateEventNotificationBlockUids(phone, Collections.singleton(Push.CAMERA)));
        assertEquals(0, Push.push("DVEV"));
    }

    @Test
    public void firmwareNoticeRefreshesTheFirmwareList() throws Exception {
        Push.login(Robolectric.buildActivity(Activity.class).setup().get(), "pavel");
        // Checked false first, so the later true can only come from the INUP push.
        assertFalse(FirmwareManager.getInstance().deviceHasNewFirmware(Push.CAMERA));
        assertEquals(1, Push.push("INUP"));
        await("firmware notice", () -> posted() != null && FirmwareManager.getInstance().deviceHasNewFirmware(Push.CAMERA));
        assertEquals("New firmware for Living room", text(posted()));
    }

    @Test
    public void inboxNoticesRefreshTheInbox() throws Exception {
        Push.login(Robolectric.buildActivity(Activity.class).setup().get(), "rita");
        // An effectively final holder that the anonymous callback can increment and the await
        // lambda can read.
        AtomicInteger fetched = new AtomicInteger();
        InboxManager.Callback callback = new InboxManager.Callback() {
            @Override public void onNewMessage() { fetched.incrementAndGet(); }
            @Override public void onNewFirmware() { }
        };
        InboxManager.getInstance().addCallback(callback);
        List<String> texts = new ArrayList<>();
        for (String cmd : new String[] {"SMSG", "OEMB"}) {
            assertEquals(1, Push.push(cmd));
            // Waits until the count has grown by exactly one for this command and the newest
            // notification has a text not seen before. After SMSG the count must be 1, and after
            // OEMB it must be 2.
            await("inbox notice", () -> fetched.get() == texts.size() + 1 && posted() != null && !texts.contains(text(posted())));
            texts.add(text(posted()));
        }
        // Removed before the inbox is read, so the shared InboxManager keeps no callback from this
        // test.
        InboxManager.getInstance().removeCallback(callback);
        List<String> inbox = new ArrayList<>();
        for (InboxMessageHolder.SyvavioInboxMessage m : InboxMessageHolder.getInstance().getMessages()) inbox.add(m.content);
        // Every notified text must be in the inbox; the inbox may hold more.
        assertTrue(inbox.containsAll(texts));
    }
}
