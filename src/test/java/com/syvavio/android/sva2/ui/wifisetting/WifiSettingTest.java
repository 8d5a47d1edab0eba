/*
 * Checks the camera Wi-Fi setup that the login offers when the phone sits on a camera's access
 * point. The Wi-Fi manager is faked to report that access point, and a stub AccessPoint records
 * what the camera is told to join. The test then walks from the login prompt through step 1, where
 * it picks a scanned network, and step 2, where it sends the key. Finally it checks that the login
 * reopened with the completion flag does not ask again. dialog waits for a given message while
 * turning the main loop.
 */
package com.syvavio.android.sva2.ui.wifisetting;

import static com.syvavio.android.sva2.LoggedIn.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.stub.sat.AccessPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingTest {

    // Garbage is collected before each turn of the main loop, as a phone may do at any time.
    private static AlertDialog dialog(String message) throws InterruptedException {
        // At most 200 rounds of a 100 ms sleep and 100 ms of looper time, about 20 s of wall
        // clock, before giving up; only the latest dialog is compared, so earlier ones are
        // ignored.
        for (int i = 0; i < 200; i++) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && message.contentEquals(shadowOf(d).getMessage())) return d;
            Thread.sleep(100);
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        throw new AssertionError("timed out waiting for " + message);
    }

    // On the camera's AP the login asks to set up its Wi-Fi; step 1 lists what the camera scans, step 2 sends the
    // chosen network with its security and key; OK restarts the login with the Wi-Fi flag, which asks no more.
    @Test
    public void cameraJoinsChosenNetwork() throws Exception {
        // The stub camera; its joined field stays null until the camera receives a network to
        // join.
        AccessPoint ap = AccessPoint.open("SYVC2A7F10003");
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID and the DHCP gateway make the phone look as if it is connected to the camera's
        // access point.
        shadowOf(info).setSSID("IPCAM-AP-4D03");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, as Formatter.formatIpAddress reads it
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Starts from empty preferences so nothing stored by earlier tests changes what the login
        // asks.
        UserPreferences.getDefault().clear();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog("Do you want to set up the Wi-Fi of your camera now?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IpCamWifiSettingStep1 step1 = Robolectric.buildActivity(IpCamWifiSettingStep1.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = step1.getListView();
        // The stub camera's scan reports three networks; the list fills asynchronously.
        await("networks", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        int home = -1;
        // The network is found by its shown name rather than by position, since the scan order is
        // not fixed here.
        for (int i = 0; i < 3; i++) if ("Home Net".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("listContent"))) home = i;
        shadowOf(list).performItemClick(home);

        IpCamWifiSettingStep2 step2 = Robolectric.buildActivity(IpCamWifiSettingStep2.class, shadowOf(step1).getNextStartedActivity()).setup().get();
        assertEquals("Home Net", ((TextView) step2.findViewById(R.id.ssid)).getText().toString());
        assertEquals(2, ((Spinner) step2.findViewById(R.id.spinnerSecurity)).getSelectedItemPosition()); // WPA
        ((TextView) step2.findViewById(R.id.password)).setText("a=b");
        step2.findViewById(R.id.applyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing apply with a key that holds '=' must send nothing to the camera.
        assertNull(ap.joined); // '=' is refused
        ((TextView) step2.findViewById(R.id.password)).setText("homenet%pw1");
        step2.findViewById(R.id.applyButton).performClick();
        // Waits for the message that the camera is joining the network, then confirms it.
        dialog("The camera is joining the Wi-Fi network. Please connect your phone to the same network and open SVA2 again.")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home Net 3 homenet%pw1", ap.joined); // the space and the % reached the camera percent-encoded
        Intent back = shadowOf(step2).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Step 2 reopens the login with the completion flag set, and a login built from that
        // intent no longer asks for the Wi-Fi setup.
        assertTrue(back.getBooleanExtra(MainActivity.ARGS_WIFI_SETTING_COMPLETE, false));
        assertFalse(Robolectric.buildActivity(MainActivity.class, back).setup().get().getWifiSetupFlag());
    }
}
