/*
 * Drives the SDK's account calls the way a game would, through ValreLia.getInstance() and the
 * LoginActivity and LicenseAgreementActivity screens, against the test server in Harness.server.
 * Each test starts the app in setUp and stops it in tearDown. A Rec collects whichever callback a
 * call answers with, and Harness.waitFor polls it because answers arrive after server round trips.
 * Screens the SDK opens are taken from Harness.nextStartedActivity and built with Robolectric, so
 * tests fill fields and click buttons as a player would. They then check the callback Bundle,
 * UserStore, TouristStore and what the server recorded.
 */
package com.valrelia.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valrelia.android.SdkBootstrap;
import com.valrelia.android.ValreLia;
import com.valrelia.android.activity.LicenseAgreementActivity;
import com.valrelia.android.activity.LoginActivity;
import com.valrelia.android.api.ServerTime;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.core.LoginUtils;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;
import com.valrelia.android.utils.Res;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import testsupport.Harness;

/** The account calls a game makes on ValreLia after AppActivity's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Keeps the last answer of each kind; the fields are volatile because the SDK may call back on
     * a thread other than the one polling done() inside Harness.waitFor.
     */
    static class Rec implements CallbackListener {
        volatile Bundle ok;
        volatile ValreLiaError failed;
        volatile ValreLiaError error;
        public void onSuccess(Bundle b) { ok = b; }
        public void onFailed(ValreLiaError e) { failed = e; }
        public void onError(ValreLiaError e) { error = e; }
        /**
         * True once any of the three callbacks has run, which is the condition each wait on a call
         * uses.
         */
        boolean done() { return ok != null || failed != null || error != null; }
    }

    private Context app;

    @Before
    public void setUp() throws Exception {
        Harness.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Harness.stopApp();
    }

    private static ValreLia sdk() {
        return ValreLia.getInstance();
    }

    /**
     * Hands a fresh Rec to an SDK method, for example sdk()::isLogin as a Consumer, and blocks
     * until it answers; the caller then reads ok, failed or error from the returned Rec.
     */
    private static Rec call(Consumer<Rec> call) throws Exception {
        Rec rec = new Rec();
        call.accept(rec);
        Harness.waitFor(rec::done);
        return rec;
    }

    /** The login screen the call started, already set up. */
    private static LoginActivity screen() throws Exception {
        // The intent is the one the SDK call just started; setup() takes the activity through
        // create, start and resume so its views exist before fields are filled.
        return Robolectric.buildActivity(LoginActivity.class, Harness.nextStartedActivity()).setup().get();
    }

    /**
     * Fills name, password and captcha and clicks submit in one go; a plain login passes an empty
     * captcha.
     */
    private static void submit(LoginActivity screen, String name, String password, String captcha) {
        ((EditText) screen.findViewById(Res.id.login_username)).setText(name);
        ((EditText) screen.findViewById(Res.id.login_password)).setText(password);
        ((EditText) screen.findViewById(Res.id.login_captcha)).setText(captcha);
        screen.findViewById(Res.id.login_submit).performClick();
    }

    private static String account(String name, String password) throws Exception {
        return Harness.server.addUser(name, password);
    }

    /**
     * Logs in through the screen and asserts success, so later steps can rely on a stored login.
     */
    private Bundle login(String name, String password) throws Exception {
        Rec rec = new Rec();
        sdk().login(rec);
        submit(screen(), name, password, "");
        Harness.waitFor(rec::done);
        assertNotNull(rec.ok);
        return rec.ok;
    }

    @Test
    public void register_withIssuedCaptcha_answersServersUser() throws Exception {
        Rec rec = new Rec();
        sdk().register(rec);
        LoginActivity screen = screen();
        // The captcha is issued by the server after the screen opens, so the test waits for it
        // before submitting it.
        Harness.waitFor(() -> Harness.server.lastCaptcha() != null);
        submit(screen, "alice", "secret12", Harness.server.lastCaptcha());
        Harness.waitFor(rec::done);
        // The success Bundle carries the server's reply as a JSON string under result; its uid
        // must match both the user in UserStore and the server's record of alice.
        JSONObject result = new JSONObject(rec.ok.getString("result"));
        assertEquals(1, result.getInt("result"));
        assertEquals("alice", result.getString("username"));
        assertEquals(new UserStore(app).getUser().uid, result.getString("uid"));
        assertEquals(result.getString("uid"), Harness.server.userNamed("alice").get("uid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void register_wrongCaptcha_showsMappedMessageAndMakesNoAccount() throws Exception {
        Rec rec = new Rec();
        sdk().register(rec);
        LoginActivity screen = screen();
        Harness.waitFor(() -> Harness.server.lastCaptcha() != null);
        // ZZZZ differs from the issued captcha, so the server refuses and the screen shows the
        // message mapped to that error while staying open.
        submit(screen, "bob", "secret12", "ZZZZ");
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(Res.string.error_captcha_not_match), ShadowToast.getTextOfLatestToast());
        assertNull(Harness.server.userNamed("bob"));
        assertFalse(screen.isFinishing());
        // Backing out ends the pending call, so rec answers before tearDown stops the app.
        screen.onBackPressed();
        Harness.waitFor(rec::done);
    }

    @Test
    public void login_answersAccount() throws Exception {
        String uid = account("carol", "secret12");
        Bundle b = login("carol", "secret12");
        assertEquals(uid, b.getString("uid"));
        assertEquals("carol", b.getString("username"));
        assertEquals(new UserStore(app).getUser().access_token, b.getString("access_token"));
        for (String key : new String[] {"nickname", "expire_times", "refresh_token"}) {
            assertFalse(key, b.getString(key).isEmpty());
        }
    }

    @Test
    public void login_badFieldsAndWrongPasswordStay_backFails() throws Exception {
        account("dave", "secret12");
        Rec rec = new Rec();
        sdk().login(rec);
        LoginActivity screen = screen();
        // The two-letter name is refused before any request, which is why this toast is read
        // without waiting; the wrong password needs a server reply, hence the wait for a second
        // toast.
        submit(screen, "dv", "secret12", "");
        assertEquals(app.getString(Res.string.login_username_invalid), ShadowToast.getTextOfLatestToast());
        submit(screen, "dave", "wrong-password", "");
        Harness.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(Res.string.error_password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Neither refusal answers the callback; only leaving the screen does, through onFailed
        // with the cancelled code and message.
        assertFalse(rec.done());
        screen.onBackPressed();
        Harness.waitFor(rec::done);
        assertEquals(LoginActivity.E_LOGIN_CANCELLED, rec.failed.code);
        assertEquals(app.getString(Res.string.login_cancelled), rec.failed.message);
    }

    @Test
    public void guestLogin_asksTheGuestAgreementFirst_thenStoresTourist_isLoginTrue() throws Exception {
        Rec rec = new Rec();
        sdk().login(rec);
        LoginActivity screen = screen();
        View guest = screen.findViewById(Res.id.login_guest);
        // The first click asks for the guest agreement with request code 2211; a cancelled answer
        // must leave the button enabled and the screen open.
        guest.performClick();
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LicenseAgreementActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(2211, asked.requestCode);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(guest.isEnabled());
        assertFalse(screen.isFinishing());

        guest.performClick();
        asked = shadowOf(screen).getNextStartedActivityForResult();
        // The second time the agreement screen is built and its agree button clicked, and its
        // result code is handed back to the login screen as the answer.
        LicenseAgreementActivity agreement = Robolectric.buildActivity(LicenseAgreementActivity.class, asked.intent)
                .setup().get();
        agreement.findViewById(Res.id.agreement_agree).performClick();
        shadowOf(screen).receiveResult(asked.intent, shadowOf(agreement).getResultCode(), null);
        Harness.waitFor(rec::done);
        assertTrue(new TouristStore(app).getTourist().is_login);
        assertEquals(String.valueOf(new TouristStore(app).getTourist().uid), rec.ok.getString("uid"));
        // isLogin must count the stored tourist login as logged in.
        assertTrue(call(sdk()::isLogin).ok.getBoolean("logined"));
    }

    @Test
    public void refreshableLoginAtStart_isLoggedInAtOnce() throws Exception {
        account("ivy", "secret12");
        login("ivy", "secret12");
        UserParcelable user = new UserStore(app).getUser();
        // the access token ran out while the game was closed; the long expiry has not
        user.expire_in = ServerTime.now() - 1000;
        new UserStore(app).save(user);
        Harness.restartApp();
        // Each poll makes a whole isLogin call, so the wait ends only once the restarted SDK
        // counts the stored login as valid again.
        Harness.waitFor(() -> call(sdk()::isLogin).ok.getBoolean("logined"));
        UserParcelable refreshed = new UserStore(app).getUser();
        // A different access token shows the login was renewed rather than the old token kept.
        assertNotEquals(user.access_token, refreshed.access_token);
        // the server's new refresh token is kept, not a copy of the access token
        assertNotEquals(refreshed.access_token, refreshed.refresh_token);
    }

    @Test
    public void isLoginAndUserInfo_followLogin() throws Exception {
        // Before any login, isLogin still answers through onSuccess with logined false, while
        // getUserInfo fails with -101 and the message ValreLiaExceptionCode gives for it.
        assertFalse(call(sdk()::isLogin).ok.getBoolean("logined"));
        ValreLiaError before = call(sdk()::getUserInfo).failed;
        assertEquals(-101, before.code);
        assertEquals(ValreLiaExceptionCode.getErrorMessage(-101), before.message);

        String uid = account("erin", "secret12");
        Bundle login = login("erin", "secret12");
        assertTrue(call(sdk()::isLogin).ok.getBoolean("logined"));
        Bundle info = call(sdk()::getUserInfo).ok;
        assertEquals(uid, info.getString("uid"));
        assertEquals("erin", info.getString("username"));
        // The info must carry the same token the login answered with, and each listed field must
        // be filled.
        assertEquals(login.getString("access_token"), info.getString("access_token"));
        for (String key : new String[] {"expire_times", "refresh_token", "last_login_time"}) {
            assertFalse(key, info.getString(key).isEmpty());
        }
    }

    @Test
    public void logout_clearsStoredLogin() throws Exception {
        account("fay", "secret12");
        login("fay", "secret12");
        Bundle out = call(sdk()::logout).ok;
        assertEquals(app.getString(Res.string.logout_success), out.getString("tips"));
        // Logout leaves a user record with uid "0" rather than none, the same state
        // UserLoginUtilsTest checks after loginout.
        assertEquals("0", new UserStore(app).getUser().uid);
        assertFalse(LoginUtils.checkIsLogined(app));
        assertFalse(call(sdk()::isLogin).ok.getBoolean("logined"));
    }

    @Test
    public void notifyZone_reachesConfigAndServer() throws Exception {
        String uid = account("gus", "secret12");
        login("gus", "secret12");
        sdk().notifyZone("z7", "Zone Seven", "g7", "Hero");
        // The zone reaches the server after notifyZone returns, so the test waits until the server
        // records it for this uid; the SdkConfig fields checked next are static.
        Harness.waitFor(() -> Harness.server.zoneOf(uid) != null);
        assertEquals("z7", SdkConfig.zoneId);
        assertEquals("Hero", SdkConfig.roleName);
        assertTrue(Harness.server.zoneOf(uid).toString().contains("z7"));
    }

    @Test
    public void revokedToken_reachesAccountListener() throws Exception {
        String uid = account("hal", "secret12");
        login("hal", "secret12");
        boolean[] invalid = new boolean[1];
        // The one-element array lets the lambda set a flag the test can poll.
        sdk().setAccountListener(() -> invalid[0] = true);
        Harness.server.revokeTokens(uid);
        // Reads the private static keeper thread of SdkBootstrap by reflection and interrupts it;
        // the test then expects the revoked tokens to reach the listener and the stored login to
        // be dropped.
        java.lang.reflect.Field keeper = SdkBootstrap.class.getDeclaredField("keeper");
        keeper.setAccessible(true);
        ((Thread) keeper.get(null)).interrupt();
        Harness.waitFor(() -> invalid[0]);
        assertFalse(LoginUtils.checkIsLogined(app));
    }

    @Test
    public void register_withoutNetwork_showsDialogAndErrors2002() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every network the connectivity service reports as DISCONNECTED, so the SDK sees no
        // connection at all.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        Rec rec = new Rec();
        sdk().register(rec);
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirming the no-network dialog ends the call through onError with 2002.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(rec::done);
        assertEquals(2002, rec.error.code);
        // No activity was started from the application, so the login screen never opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
