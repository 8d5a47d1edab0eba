/*
 * Runs the SAT client against the stub service end to end. It registers an account and checks a
 * wrong and a right login, then activates a camera and starts the P2P service. It logs in again,
 * waits for the camera's tunnel services, sends a status command, and finally removes the camera.
 * Login and command callbacks hand their outcome to the shared queue, which the test blocks on
 * after each request.
 */
package com.syvavio.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvavio.sat.code.ActivationCode;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceModuleCommand;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SatWorldTest {
    /**
     * Shared by all callbacks; each request adds one entry that is polled before the next request,
     * so four slots are enough.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);

    /**
     * Blocks up to 20 s and returns "ok", the error code as an Integer, or null if no callback
     * arrived.
     */
    private Object login(String user, String pwd) throws Exception {
        new SatLogin(user, pwd).login(new LoginMethod.OnLoginResultListener() {
            @Override public void onLoginSuccess(String type, String u, String p, String email) { results.add("ok"); }
            @Override public void onLoginFail(int errCode, String msg) { results.add(errCode); }
        });
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void loginShowsBoundCameraWithTunnels() throws Exception {
        SatManager satManager = SatManager.getInstance();
        satManager.start();
        // A successful registration is expected to return null.
        assertNull(SatWebClient.getInstance().registerAccount("tess", "pw-1", "tess@example.org", 0));
        // The listener's error code is boxed as an Integer, so it must equal this int exactly.
        assertEquals(-2147287037, login("tess", "wrong"));
        assertEquals("ok", login("tess", "pw-1"));
        // Before any activation the account holds no devices.
        assertTrue(satManager.getAllUids().isEmpty());

        // The activation text carries the MAC and the code as newline-separated key=value pairs.
        assertTrue(new ActivationCode("mac_addr=00:1A:2B:3C:4D:01\nactive_code=7K3Q9XWD").activate());
        satManager.startP2pService(RuntimeEnvironment.getApplication().getCacheDir() + "/p2p.cfg");
        assertEquals("ok", login("tess", "pw-1"));
        SatDevice camera = satManager.getSatDevice("SYVC2A7F10001");
        // Waits up to about 5 s for CM; WBSS is then checked once, with no further wait.
        for (int i = 0; i < 50 && !camera.getSatService("CM").isConnected(); i++) Thread.sleep(100);
        assertTrue(camera.getSatService("WBSS").isConnected());

        DeviceModuleCommand status = new DeviceModuleCommand("status");
        status.setCommandCallback(new DeviceClient.CommandCallback() {
            @Override public void onExecuteFinished(String tag, Object result) { results.add(result); }
            @Override public void onErrorOccurred(String tag, String errMsg, int errorCode) { results.add(errMsg); }
        });
        camera.getDeviceClient().invoke(status);
        // String.valueOf turns a timed-out null into "null", so the assertion fails rather than
        // throwing.
        assertTrue(String.valueOf(results.poll(20, TimeUnit.SECONDS)).contains("\"displaymode\":\"broad\""));
        assertTrue(SatWebClient.getInstance().deleteCamera("SYVC2A7F10001")); // free for later accounts
    }
}
