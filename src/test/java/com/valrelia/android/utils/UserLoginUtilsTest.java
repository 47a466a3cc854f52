/*
 * Unit-tests UserLoginUtils against the stores it reads, without starting the app: input format
 * checks, the agreement switch and licence flags, the login status rules and the tourist login and
 * logout. Tests write users through UserStore with saveUser, expiries set relative to
 * ServerTime.now, then ask UserLoginUtils what state it sees. Robolectric gives each test a fresh
 * application, so each test begins with nothing stored.
 */
package com.valrelia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrelia.android.api.ServerTime;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserLoginUtilsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final UserLoginUtils utils = new UserLoginUtils();

    /**
     * expiresIn and longExpiresIn are offsets from ServerTime.now, so a negative value saves an
     * expiry already past; platform 0 is the case whose expiry is checked.
     */
    private UserParcelable saveUser(String uid, String token, long expiresIn, long longExpiresIn, int platform) {
        long now = ServerTime.now();
        UserParcelable user = new UserParcelable();
        user.uid = uid;
        user.username = "alice";
        user.nickname = "Alice";
        user.password = "secret1";
        user.remember_passwrod = "TRUE";
        user.access_token = token;
        user.expire_in = now + expiresIn;
        user.long_expire_in = now + longExpiresIn;
        user.last_login_time = now;
        user.platform = platform;
        new UserStore(ctx).saveUser(user);
        return user;
    }

    @Test
    public void inputChecks() {
        // Each check is tried at its edge: a 3-character name passes while 2 or 21 fail, QQ passes
        // at 8 digits but not 7, a captcha of 4 passes while 3 or 9 fail, a password of 6 passes
        // but not 5, and an empty foreign phone is accepted.
        assertTrue(utils.checkAccount4Bili("abc") && !utils.checkAccount4Bili("ab")
                && !utils.checkAccount4Bili("a23456789012345678901"));
        assertTrue(utils.checkAccountQQ("12345678") && !utils.checkAccountQQ("1234567"));
        assertTrue(utils.checkCaptcha("abcd") && !utils.checkCaptcha("abc") && !utils.checkCaptcha("abcdefghi"));
        assertTrue(utils.checkEmail("a.b-c@mail.example.com") && !utils.checkEmail("a@b"));
        assertTrue(utils.checkForeignPhone("") && !utils.checkForeignPhone("123456789012"));
        assertTrue(utils.checkPassword("123456") && !utils.checkPassword("12345"));
        assertTrue(utils.checkPhone("12345678") && !utils.checkPhone("1234567a"));
    }

    @Test
    public void agreementSwitchAndLicenseState() {
        // The switch reads 1 with nothing saved; saving 2, or 0 without a privacy URL, is refused,
        // while 0 with a URL is saved with that URL.
        assertEquals(1, UserLoginUtils.getAgreementSwitch(ctx));
        assertFalse(UserLoginUtils.saveAgreementSwitch(ctx, 2, "https://pp.example/"));
        assertFalse(UserLoginUtils.saveAgreementSwitch(ctx, 0, ""));
        assertTrue(UserLoginUtils.saveAgreementSwitch(ctx, 0, "https://pp.example/"));
        assertEquals(0, UserLoginUtils.getAgreementSwitch(ctx));
        assertEquals("https://pp.example/", UserLoginUtils.getPrivacyPolicyUrl(ctx));

        // 2211 can be saved and read back, 2214 is refused, and saving 2211 does not make 2212
        // agreed.
        assertFalse(UserLoginUtils.isLicenseAgreed(ctx, 2211));
        assertTrue(UserLoginUtils.saveLicenseAgreed(ctx, 2211));
        assertFalse(UserLoginUtils.saveLicenseAgreed(ctx, 2214));
        assertTrue(UserLoginUtils.isLicenseAgreed(ctx, 2211));
        assertFalse(UserLoginUtils.isLicenseAgreed(ctx, 2212));
    }

    @Test
    public void loginStatusRules() {
        // An access expiry ahead is valid; a past one with the long expiry ahead needs a refresh
        // and does not count as logged in; both past is expired; an empty token is not logged in.
        assertEquals(UserLoginUtils.STATUS_NOT_LOGGED_IN, utils.checkLoginedStatus(ctx));
        saveUser("42", "tok", 60000, 120000, 0);
        assertEquals(UserLoginUtils.STATUS_VALID, utils.checkLoginedStatus(ctx));
        saveUser("42", "tok", -60000, 120000, 0);
        assertEquals(UserLoginUtils.STATUS_REFRESH_NEEDED, utils.checkLoginedStatus(ctx));
        assertFalse(utils.checkIsLogined(ctx));
        saveUser("42", "tok", -120000, -60000, 0);
        assertEquals(UserLoginUtils.STATUS_EXPIRED, utils.checkLoginedStatus(ctx));
        saveUser("42", "", 60000, 120000, 0);
        assertEquals(UserLoginUtils.STATUS_NOT_LOGGED_IN, utils.checkLoginedStatus(ctx));
        // a third-party login skips the expiry check
        saveUser("42", "tok", -120000, -60000, 1);
        assertEquals(UserLoginUtils.STATUS_VALID, utils.checkLoginedStatus(ctx));
    }

    @Test
    public void touristLoginAndLogout() {
        TouristUserParceable tourist = new TouristUserParceable();
        tourist.uid = 7;
        tourist.access_token = "ttok";
        tourist.expire_in = ServerTime.now() + 60000;
        new TouristStore(ctx).saveTourist(tourist);
        // A saved tourist is not logged in until loginTourist runs; after it, checkIsLogined also
        // holds.
        saveUser("42", "tok", 60000, 120000, 0);
        assertFalse(utils.checkIsTouristLogined(ctx));

        utils.loginTourist(ctx);
        assertTrue(utils.checkIsTouristLogined(ctx));
        assertEquals(UserLoginUtils.STATUS_VALID, utils.checkTouristLoginedStatus(ctx));
        assertTrue(utils.checkIsLogined(ctx));

        // loginout ends both logins but keeps the account's name and password: uid becomes "0",
        // the token null, original_password takes the password and remember_passwrod reads "true".
        utils.loginout(ctx);
        assertFalse(utils.checkIsTouristLogined(ctx));
        assertFalse(utils.checkIsLogined(ctx));
        UserParcelable kept = new UserStore(ctx).getUser();
        assertEquals("0", kept.uid);
        assertNull(kept.access_token);
        assertEquals("alice", kept.username);
        assertEquals("secret1", kept.password);
        assertEquals("secret1", kept.original_password);
        assertEquals("true", kept.remember_passwrod);
    }

    @Test
    public void getUserParcelableReadsTheStoredLogin() {
        // With nothing stored there is no user; after a save the fields read back as saved.
        assertNull(utils.getUserParcelable(ctx));
        UserParcelable saved = saveUser("42", "tok", 60000, 120000, 0);
        UserParcelable read = utils.getUserParcelable(ctx);
        assertEquals("42", read.uid);
        assertEquals("Alice", read.nickname);
        assertEquals("tok", read.access_token);
        assertEquals(saved.expire_in, read.expire_in);
        // A non-number written into expire_times in the valrelia_user preferences makes the read
        // give null instead of a user.
        ctx.getSharedPreferences("valrelia_user", Context.MODE_PRIVATE).edit().putString("expire_times", "soon").commit();
        assertNull(utils.getUserParcelable(ctx));
    }
}
