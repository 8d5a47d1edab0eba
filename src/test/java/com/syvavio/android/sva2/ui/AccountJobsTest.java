/*
 * Drives the account screens end to end against the stub SAT server under Robolectric: agreement,
 * sign-up, confirmation mail, password reset, login with the login policy, Google sign-in, the
 * cover's auto-login and logout. Each test builds real activities, types into their fields and
 * taps through click(), which runs the main looper past the double-tap guard and then drains it.
 * await polls until the server's asynchronous answer shows on screen, and next() checks which
 * activity was started. Holding the SatServer monitor delays the server's answers, so a test can
 * act before a reply arrives or after a screen is closed.
 */
package com.syvavio.android.sva2.ui;

import static com.syvavio.android.sva2.LoggedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.UserPreferences;
import com.syvavio.android.sva2.ui.navigate.NavigationActivity;
import com.syvavio.android.util.FontManager;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.user.Logout;
import com.syvavio.stub.sat.SatServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void freshProcess() { // a phone's ANDROID_ID, and no SAT session left from an earlier test
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a6d1");
        // destroySatService ends any session an earlier test left. The username is polled rather
        // than checked once, so the test goes on only after it has cleared.
        SatManager.getInstance().destroySatService();
        await("the SAT session ended", () -> SatManager.getInstance().getUsername() == null);
    }

    @Test
    public void startShowsAgreementOnceThenLogin() {
        // The application's start-up must already have built the database controller and loaded
        // the font before any screen opens.
        assertNotNull(MainApplication.sqliteController);
        assertNotNull(FontManager.getInstance().getTypefaceRobotoRegular());
        Activity gate = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        // Until the agreement is accepted, the gate screen starts nothing.
        assertNull(shadowOf(gate).getNextStartedActivity());
        click(gate, R.id.agree_button);
        Activity main = next(gate, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginButton).getVisibility());
        // A second gate screen goes straight to the login screen without a click, so the
        // acceptance is kept.
        next(Robolectric.buildActivity(UserAgreementActivity.class).setup().get(), MainActivity.class);
    }

    @Test
    public void createAccountWithRegisterPolicyThenRefusedNameAndEmail() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = screen.get();
        signUp(main, "cara6");
        // After sign-up, the login screen holds the new name in its username field.
        assertEquals("cara6", text(main, R.id.usernameEditText));
        click(main, R.id.createAccountButton);
        await("the register policy", () -> text(main, R.id.userAgreementeContentTextView).contains("version 4"));
        click(main, R.id.applyButton);
        // Same name with a new e-mail: the server refuses the name.
        fillAccount(main, "cara6", "other6@example.org");
        await("name in use", () -> text(main, R.id.messageTextView).equals(main.getString(R.string.account_in_use)));
        // A new name with the e-mail cara6 already uses: refused for the e-mail.
        fillAccount(main, "dora6", "cara6@example.org");
        await("e-mail in use", () -> text(main, R.id.messageTextView).equals(main.getString(R.string.email_in_use)));
        // The view is kept so its text can still be read after the activity is destroyed.
        TextView message = main.findViewById(R.id.messageTextView);
        synchronized (SatServer.get()) { // the server answers once the screen is closed
            fillAccount(main, "cara6", "other6@example.org");
            // Inside the lock the request is still pending, so the screen is torn down before the
            // reply; the await below expects the reply to reach that screen's view anyway.
            screen.pause().stop().destroy();
        }
        await("name in use, told to the closed screen", () -> message.getText().toString().equals(main.getString(R.string.account_in_use)));
    }

    @Test
    public void resendConfirmationAndForgotPassword() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = screen.get();
        // Registers rita6 and stops on the confirmation page, where the resend link is.
        toConfirmation(main, "rita6");
        click(main, R.id.receive_confirm_email_layout_resend_email_from_here_textview);
        type(main, R.id.account_to_resend_edittext, "rita6");
        type(main, R.id.email_to_resend_edittext, "nobody@example.org");
        // The account exists but this e-mail is not its own, so the resend is refused.
        click(main, R.id.resend_button);
        await("unknown account refused", () -> text(main, R.id.message_textview).equals(main.getString(R.string.incorrect_username_or_email)));
        type(main, R.id.email_to_resend_edittext, "rita6@example.org");
        // Success hides the message and re-enables the resend button once the reply is in.
        click(main, R.id.resend_button);
        await("confirmation e-mail sent", () -> main.findViewById(R.id.message_textview).getVisibility() == View.INVISIBLE
                && main.findViewById(R.id.resend_button).isEnabled());
        TextView message = main.findViewById(R.id.message_textview);
        type(main, R.id.email_to_resend_edittext, "nobody@example.org");
        synchronized (SatServer.get()) { // the server answers once the screen is closed
            // As in the create-account test, the reply comes only after the screen is destroyed.
            click(main, R.id.resend_button);
            screen.pause().stop().destroy();
        }
        await("refusal told to the closed screen", () -> message.getText().toString().equals(main.getString(R.string.incorrect_username_or_email)));

        // A fresh login screen is used for the forgotten-password flow, because the earlier one
        // has been destroyed.
        Activity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(login, R.id.forgetPassword);
        type(login, R.id.email_or_username, "nosuch6");
        click(login, R.id.button);
        // The password form refuses a name with no account.
        await("unknown account refused", () -> text(login, R.id.messageTextView).equals(login.getString(R.string.account_not_exist)));
        type(login, R.id.email_or_username, "rita6@example.org");
        click(login, R.id.button);
        await("password mail sent", () -> login.findViewById(R.id.confirm_top).getVisibility() == View.VISIBLE);
        // The same button now leads back to the login form, which the login button's presence
        // confirms.
        click(login, R.id.button);
        assertNotNull(login.findViewById(R.id.loginButton));
    }

    @Test
    public void loginWithPolicyAfterWrongPasswordAndBadName() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main, "lena6");
        // Both refusals below show this same text, so the message cannot tell which field was
        // wrong.
        String invalid = main.getString(R.string.invalid_username_or_password);
        // A name the server doesn't know, with lena6's real password.
        logIn(main, "l!", "pw-lena6");
        await("wrong password refused", () -> text(main, R.id.messageTextView).equals(invalid));
        logIn(main, "lena6", "wrong-pw");
        await("bad name refused", () -> text(main, R.id.messageTextView).equals(invalid));
        logIn(main, "lena6", "pw-lena6");
        // Login brings the login policy (version 3), not the register policy (version 4) seen at
        // sign-up.
        await("the login policy", () -> text(main, R.id.userAgreementeContentTextView).contains("version 3"));
        click(main, R.id.applyButton);
        next(main, NavigationActivity.class);
        // The name is kept both in the user preferences and in the SAT session.
        assertEquals("lena6", UserPreferences.getDefault().get(UserPreferences.Key.USERNAME));
        assertEquals("lena6", SatManager.getInstance().getUsername());
    }

    @Test
    public void loginTermsAcceptedBeforeTheyArriveTellOfAFailure() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While the lock is held the server cannot send the terms, so apply is pressed with
        // nothing loaded. The await stays inside the lock so the terms can never arrive first.
        synchronized (SatServer.get()) { // the terms are slow to come
            // The manual-login agreement is placed directly over the screen's content.
            main.getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    UserAgreementFragment.newFragment(UserAgreementFragment.AgreementType.MANUAL_LOGIN, main)).commit();
            click(main, R.id.applyButton);
            await("a failure told", () -> main.getString(R.string.connection_timeout).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void autoLoginThroughCoverAndNoNetworkDialog() {
        // Leaves otto6's login saved, as a finished earlier run would.
        signIn("otto6");
        Activity cover = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new start shows the cover, with its logo, and goes to the device list by itself.
        assertNotNull(cover.findViewById(R.id.logo_imageview));
        next(cover, NavigationActivity.class);

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, a new start shows the connection dialog. Its neutral button
        // finishes the screen once the looper has run.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(offline.getString(R.string.network_connect_fail), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void googleSignInThroughPickerConsentAndServerThenAgainOnStart() {
        // The phone holds one Google account for the picker to offer.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("gina6@gmail.com", "com.google"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.googleLoginButton);
        // The picker, started for a result, returns the chosen account.
        shadowOf(main).receiveResult(pickedUp(main), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gina6@gmail.com"));
        // Next the app asks for consent through another start for a result.
        await("the consent screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        shadowOf(main).receiveResult(pickedUp(main), Activity.RESULT_OK, new Intent()); // consent given
        await("the login policy", () -> text(main, R.id.userAgreementeContentTextView).contains("version 3"));
        click(main, R.id.applyButton);
        next(main, NavigationActivity.class);
        // The login type is saved as google, and the next start signs in with it.
        assertEquals("google", UserPreferences.getDefault().get(UserPreferences.Key.LOGIN_TYPE));
        freshProcess(); // started again: the cover signs in with the Google account kept on the phone
        // After the restart no click is needed: the cover reaches the device list.
        next(Robolectric.buildActivity(MainActivity.class).setup().get(), NavigationActivity.class);
    }

    @Test
    public void logoutClearsSessionP2pAndPush() throws Exception {
        Activity home = signIn("lars6");
        // The device id is the ANDROID_ID set in freshProcess, the key under which the stub server
        // keeps push registrations.
        String did = Settings.Secure.getString(home.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The stub's registration map is read by reflection once and then polled, so later
        // additions and removals show in the same object.
        Map<?, ?> pushes = (Map<?, ?>) field(SatServer.get(), "pushRegistrations");
        await("push registration", () -> pushes.containsKey(did));
        // Logout leads to the login screen and clears the saved name. The session and the server's
        // registration end later, hence the await.
        Logout.start(home);
        Activity main = next(home, MainActivity.class);
        assertNotNull(main.findViewById(R.id.loginButton));
        assertNull(UserPreferences.getDefault().get(UserPreferences.Key.USERNAME));
        await("session and push registration ended", () -> SatManager.getInstance().getUsername() == null && !pushes.containsKey(did));
        // The P2P service flag, read by reflection, is off after the logout.
        assertFalse((Boolean) field(SatManager.getInstance(), "p2pServiceRunning"));
        // the Option tab's notification switch, its request sent after the logout: refused, not thrown
        assertFalse(SatWebClient.getInstance().updateEventNotificationBlockUids(did, Collections.singleton("u1")));
    }

    // an account registered with the register policy through the create-account screen
    private static void signUp(Activity main, String name) {
        // The confirmation page's OK returns to the login screen with the name filled in.
        toConfirmation(main, name);
        click(main, R.id.receive_confirm_email_layout_ok_button);
    }

    /**
     * Opens create-account, accepts the register policy (version 4), fills the form with the
     * password pw-<name>, and waits for the confirmation page that names the account.
     */
    private static void toConfirmation(Activity main, String name) {
        click(main, R.id.createAccountButton);
        await("the register policy", () -> text(main, R.id.userAgreementeContentTextView).contains("version 4"));
        click(main, R.id.applyButton);
        fillAccount(main, name, name + "@example.org");
        await("confirmation page", () -> text(main, R.id.we_have_sent_an_email_text_view).contains(name));
    }

    // signed up and logged in (login policy accepted); returns the screen that opened the device list
    private static Activity signIn(String name) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        signUp(main, name);
        // The password is the one fillAccount set: pw- followed by the name.
        logIn(main, name, "pw-" + name);
        await("the login policy", () -> text(main, R.id.userAgreementeContentTextView).contains("version 3"));
        click(main, R.id.applyButton);
        next(main, NavigationActivity.class);
        return main;
    }

    /**
     * The password and its confirmation are always pw-<name>, which logIn callers repeat; the
     * apply click submits the form.
     */
    private static void fillAccount(Activity a, String name, String email) {
        type(a, R.id.usernameEditText, name);
        type(a, R.id.passwordEditText, "pw-" + name);
        type(a, R.id.confirmPasswordEditText, "pw-" + name);
        type(a, R.id.emailEditText, email);
        click(a, R.id.applyButton);
    }

    private static void logIn(Activity a, String name, String pwd) {
        type(a, R.id.usernameEditText, name);
        type(a, R.id.passwordEditText, pwd);
        click(a, R.id.loginButton);
    }

    /**
     * Waits for a started activity and takes it off the queue, so the next call sees the following
     * one, then checks its class. Only MainActivity is built from the intent and returned; for any
     * other class the caller's screen comes back, since the tests only need to know that screen
     * was opened.
     */
    private static Activity next(Activity from, Class<? extends Activity> type) {
        await("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type == MainActivity.class ? Robolectric.buildActivity(MainActivity.class, intent).setup().get() : from;
    }

    /**
     * Takes the start off the queue that next() reads, then returns the intent of the pending
     * start for a result, which receiveResult must be given.
     */
    private static Intent pickedUp(Activity a) {
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * An absent view reads as empty, so awaits can poll before the screen is shown.
     */
    private static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /**
     * Waits a second so taps in a row are not dropped, then drains the looper so the click's
     * posted work has run before the caller checks the screen.
     */
    private static boolean click(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the double-tap guard
        boolean done = a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /**
     * Reads a private field by reflection. The lookup covers only the object's own class, so
     * inherited fields are not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
