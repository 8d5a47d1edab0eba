/*
 * Checks that logging in registers the phone for the server's push messages and that logging out
 * removes the registration. Push.login signs in with the camera bound, after which one push to the
 * camera is delivered; once the logout has ended the SAT session, none is.
 */
package com.syvavio.android.sva2.notification;

import static com.syvavio.android.sva2.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.syvavio.android.sva2.app.ApplicationPreferences;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.user.User;
import com.syvavio.stub.sat.SatServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @After
    public void release() throws Exception {
        // Runs after each test so the camera, which has one owner, is free for the next account.
        Push.release();
    }

    @Test
    public void loginRegistersForPushAndLogoutUnregisters() throws Exception {
        Push.login(Robolectric.buildActivity(Activity.class).setup().get(), "nina");
        assertNotNull(ApplicationPreferences.getDefault().get(ApplicationPreferences.Key.REGISTRATION_ID));
        // The count is the pushes the stub server sent for the camera, so one means the phone's
        // registration is on record.
        assertEquals(1, SatServer.get().push(Push.CAMERA, "SMSG"));

        User.getDefaultUser().logout();
        await("the SAT session ended", () -> SatManager.getInstance().getUsername() == null); // the session ends after the unregister
        assertEquals(0, SatServer.get().push(Push.CAMERA, "SMSG"));
    }
}
