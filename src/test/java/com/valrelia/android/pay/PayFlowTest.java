/*
 * Runs ValreLia.pay end to end: the call starts ForeignPayActivity, which buys through the Play
 * billing service that installBilling binds to StandInBillingService, and orders go to the test
 * server in Harness.server. Tests set up a login and a zone, call pay, then play the store's side
 * by passing the buy intent's result to the pay screen with request code 1001. The
 * OrderCallbackListener puts each answer in a queue that answer() waits on, so tests check the
 * kind, the extra info and either the trade number or the error code and message. Other tests
 * cover refusals before the store is reached, and purchases left in PurchaseStore and
 * GooglePayInfoStore that a restart must finish.
 */
package com.valrelia.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.android.vending.billing.StandInBillingService;
import com.valrelia.android.ValreLia;
import com.valrelia.android.activity.ForeignPayActivity;
import com.valrelia.android.activity.LoginActivity;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.utils.Res;
import com.valrelia.android.utils.UserLoginUtils;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.syvoto.AppActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Harness;

/** ValreLia.pay through ForeignPayActivity, the billing stand-in and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {

    private static final String SKU = "gems_60";
    private static final String EXTRA = "extra-1";

    private AppActivity app;
    /**
     * Each entry is the kind, extraInfo, then the trade number on success or the error code and
     * message otherwise; assertFailed reads this layout.
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    private final OrderCallbackListener listener = new OrderCallbackListener() {
        public void onSuccess(String extraInfo, String bsTradeNo) {
            answers.add(new Object[] {"success", extraInfo, bsTradeNo});
        }

        public void onFailed(String extraInfo, ValreLiaError error) {
            answers.add(new Object[] {"failed", extraInfo, error.code, error.message});
        }

        public void onError(String extraInfo, ValreLiaError error) {
            answers.add(new Object[] {"error", extraInfo, error.code, error.message});
        }
    };

    @Before
    public void setUp() throws Exception {
        // notifyZone() waits for roleName to become hero, and this static field could otherwise
        // still hold hero from an earlier test and end that wait at once.
        SdkConfig.roleName = null;
        app = Harness.startApp();
    }

    @After
    public void tearDown() {
        Harness.stopApp();
    }

    /**
     * Registers the billing stand-in as the device's Google Play billing service. Unbinding does
     * not call onServiceDisconnected on a device (only a dying service does), so not here either.
     */
    static StandInBillingService installBilling() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false);
        // The package manager must resolve this bind intent to the service, and binding with it
        // must return the service's binder, for the SDK to find Play billing.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StandInBillingService.class.getName();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(bind, info);
        // setupService creates the service so its onBind can supply the binder returned to any
        // later bind with this intent.
        StandInBillingService billing = Robolectric.setupService(StandInBillingService.class);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()), billing.onBind(bind));
        return billing;
    }

    private UserParcelable loginUser(String name) throws Exception {
        Harness.server.addUser(name, "secret123");
        // Logs in straight through RemoteRequests and saves the user, skipping the login screen
        // and its callbacks.
        UserParcelable user = UserParcelable.fromJson(RemoteRequests.login(app, name, "secret123"));
        new UserStore(app).saveUser(user);
        return user;
    }

    /** Logs in on the SDK's login screen: the guest when name is null, else that account. */
    private void loginOnScreen(String name) throws Exception {
        Bundle[] ok = new Bundle[1];
        // Only success is recorded; a failed login leaves ok[0] null, so the wait below cannot
        // finish.
        ValreLia.getInstance().login(new CallbackListener() {
            public void onSuccess(Bundle b) { ok[0] = b; }
            public void onFailed(ValreLiaError e) { }
            public void onError(ValreLiaError e) { }
        });
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, Harness.nextStartedActivity()).setup().get();
        if (name == null) {
            // The guest path goes straight to login here, which relies on the guest agreement
            // having been saved beforehand, as the caller does with saveLicenseAgreed.
            screen.findViewById(Res.id.login_guest).performClick();
        } else {
            ((EditText) screen.findViewById(Res.id.login_username)).setText(name);
            ((EditText) screen.findViewById(Res.id.login_password)).setText("secret123");
            screen.findViewById(Res.id.login_submit).performClick();
        }
        Harness.waitFor(() -> ok[0] != null);
    }

    private void notifyZone() throws Exception {
        ValreLia.getInstance().notifyZone("1", "Zone 1", "gs1", "hero");
        Harness.waitFor(() -> "hero".equals(SdkConfig.roleName));
    }

    private ForeignPayActivity pay() throws Exception {
        // Every test pays with these arguments; EXTRA must come back as extraInfo in each answer.
        ValreLia.getInstance().pay(SKU, "Gems", "60 gems", "1.99", 1, 60, EXTRA, "gs1", "hero", "ext", listener);
        Intent intent = Harness.nextStartedActivity();
        // Only a pay that passed the SDK's own checks opens ForeignPayActivity, which is then
        // built so its flow runs.
        assertEquals(ForeignPayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ForeignPayActivity.class, intent).setup().get();
    }

    private Object[] answer() throws Exception {
        Harness.waitFor(() -> !answers.isEmpty());
        // Waits for at least one answer and takes the oldest, leaving any later ones queued.
        return answers.poll();
    }

    @Test
    public void paidPurchaseIsVerifiedDeliveredAndConsumed() throws Exception {
        StandInBillingService billing = installBilling();
        billing.setPrice(SKU, 1990000, "USD");
        loginUser("alice");
        notifyZone();
        ForeignPayActivity screen = pay();
        // The pay screen starts the store's buy intent; billing.pay records the purchase and
        // resultFor builds the data returned, which reaches the screen as the result for request
        // 1001.
        Intent buy = Harness.nextStartedActivity();
        assertEquals(StandInBillingService.ACTION_BUY, buy.getAction());
        billing.pay(buy);
        shadowOf(screen).callOnActivityResult(1001, Activity.RESULT_OK, billing.resultFor(buy));

        Object[] answer = answer();
        assertEquals("success", answer[0]);
        assertEquals(EXTRA, answer[1]);
        // On success the third entry is the trade number, and the server must have delivered that
        // order.
        assertTrue(Harness.server.isDelivered((String) answer[2]));
        // Consuming finishes after the answer, so the test waits until the service no longer owns
        // the SKU and no purchase is left stored.
        Harness.waitFor(() -> !billing.owns(SKU) && new PurchaseStore(app).getAll().isEmpty());
    }

    @Test
    public void theLastLoginPays_accountAfterGuest_guestAfterAccount() throws Exception {
        StandInBillingService billing = installBilling();
        // Marking agreement 2211 as saved lets the guest login run without the agreement screen.
        UserLoginUtils.saveLicenseAgreed(app, 2211);
        Harness.server.addUser("ivan", "secret123");
        // Guest first, then the account, so the account is the last login and the first pay must
        // reach the store as it.
        loginOnScreen(null);
        loginOnScreen("ivan");
        notifyZone();
        ForeignPayActivity screen = pay();
        Intent buy = Harness.nextStartedActivity();
        assertEquals(StandInBillingService.ACTION_BUY, buy.getAction());
        shadowOf(screen).callOnActivityResult(1001, Activity.RESULT_CANCELED, billing.resultFor(buy));
        answer();

        // A guest login after the account must also reach the store.
        loginOnScreen(null);
        pay();
        assertEquals(StandInBillingService.ACTION_BUY, Harness.nextStartedActivity().getAction());
        // Each of the two pays submitted its own order to the server.
        assertEquals(2, Harness.server.orderCount());
    }

    @Test
    public void cancelledInTheStoreFails() throws Exception {
        StandInBillingService billing = installBilling();
        loginUser("bob");
        notifyZone();
        ForeignPayActivity screen = pay();
        Intent buy = Harness.nextStartedActivity();
        shadowOf(screen).callOnActivityResult(1001, Activity.RESULT_CANCELED, billing.resultFor(buy));

        // A store cancel fails with code 1000 and the pay_cancelled text.
        assertFailed(answer(), 1000, app.getString(Res.string.pay_cancelled));
    }

    @Test
    public void noBillingServiceShowsToastThenFails() throws Exception {
        loginUser("carol");
        notifyZone();
        // Without installBilling no billing service resolves, so the screen first shows the
        // not-supported toast.
        pay();
        Harness.waitFor(() -> app.getString(Res.string.google_pay_not_supported).equals(ShadowToast.getTextOfLatestToast()));
        // No answer comes with the toast; idling the main looper for two seconds runs what the
        // screen posted with a delay, and only then does the 1000 failure with pay_failed arrive.
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFailed(answer(), 1000, app.getString(Res.string.pay_failed));
    }

    @Test
    public void noZoneNotifiedIsAnError() throws Exception {
        loginUser("dave");
        ValreLia.getInstance().pay(SKU, "Gems", "60 gems", "1.99", 1, 60, EXTRA, "gs1", "hero", "ext", listener);
        // poll does not wait, so the error for a missing zone must already have been delivered
        // before pay returned.
        Object[] answer = answers.poll();
        assertEquals("error", answer[0]);
        assertEquals(8001, answer[2]);
    }

    @Test
    public void notLoggedInShowsDialogWhoseOkFails3001() throws Exception {
        loginUser("erin");
        notifyZone();
        // Logging out after the zone is set leaves a zone but no login, so pay shows a dialog
        // whose confirm button fails the order with 3001.
        new UserLoginUtils().loginout(app);
        pay();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFailed(answer(), 3001, app.getString(Res.string.not_logged_in_error));
    }

    @Test
    public void storedUidDifferentFromOrdersFails() throws Exception {
        loginUser("frank");
        notifyZone();
        ValreLia.getInstance().pay(SKU, "Gems", "60 gems", "1.99", 1, 60, EXTRA, "gs1", "hero", "ext", listener);
        Intent intent = Harness.nextStartedActivity();
        // Grace logs in after the pay intent exists but before ForeignPayActivity is created, so
        // the screen finds a stored uid different from the one the order was made for.
        loginUser("grace");
        Robolectric.buildActivity(ForeignPayActivity.class, intent).setup();

        Object[] answer = answer();
        assertEquals(1000, answer[2]);
        // The failure message is also shown as a toast and no order reached the server; the
        // screen's report under 60403 with bs_code 7005 arrives later, hence the wait.
        assertEquals(answer[3], ShadowToast.getTextOfLatestToast());
        assertEquals(0, Harness.server.orderCount());
        Harness.waitFor(() -> Harness.server.reportsOf("60403").stream().anyMatch(r -> "7005".equals(r.get("bs_code"))));
    }

    @Test
    public void touristOrderRefusedWhileTouristRechargeClosed() throws Exception {
        // A tourist from the server is stored as logged in, with no account login at all.
        TouristUserParceable tourist = TouristUserParceable.fromJson(RemoteRequests.loginTourist(app));
        tourist.is_login = true;
        new TouristStore(app).saveTourist(tourist);
        notifyZone();
        // With tourist recharge closed on the server, the order fails with -15 and the mapped
        // message.
        Harness.server.setTouristRechargeClosed(true);
        pay();

        Object[] answer = answer();
        assertEquals("failed", answer[0]);
        assertEquals(-15, answer[2]);
        assertEquals(app.getString(Res.string.error_tourist_recharge_closed), answer[3]);
    }

    @Test
    public void startChecksStoredPurchaseAndSendsStoredPriceReport() throws Exception {
        UserParcelable user = loginUser("heidi");
        notifyZone();
        // Submits an order directly; order[0] is what the server marks delivered, order[1] the
        // product id and order[2] the recharge order number, used as developer payload.
        String[] order = RemoteRequests.submitPayOrder(app, user.uid, user.uid, user.access_token, user.username,
                "hero", SdkConfig.appId, SdkConfig.serverId, SdkConfig.channel, SdkConfig.merchantId, "1.99", "60",
                SKU, "Gems", "60 gems", "ext", "google");
        // Builds signed purchase data for that order and stores it with its price info, so both
        // wait in the stores when the app starts.
        String json = new JSONObject().put("orderId", "GPA.1").put("packageName", app.getPackageName())
                .put("productId", order[1]).put("purchaseTime", 1L).put("purchaseState", 0)
                .put("developerPayload", order[2]).put("purchaseToken", "token-1").toString();
        new PurchaseStore(app).save(new Purchase(order[2], "inapp", json, StandInBillingService.sign(json)));
        GooglePayInfo info = new GooglePayInfo();
        info.setUid(user.uid);
        info.setRechargeOrderNo(order[2]);
        info.setPrice("1990000");
        info.setPriceCurrencyCode("USD");
        new GooglePayInfoStore(app).save(info);

        // Restarting must verify and deliver the stored purchase and report the stored price,
        // emptying both stores.
        app = Harness.restartApp();
        Harness.waitFor(() -> new PurchaseStore(app).getAll().isEmpty() && new GooglePayInfoStore(app).getAll().isEmpty());
        assertTrue(Harness.server.isDelivered(order[0]));
        // The report joins the stored price and currency code with a space.
        assertEquals("1990000 USD", Harness.server.priceReport(order[2]));
    }

    /**
     * Every failure these tests expect carries EXTRA as its extraInfo.
     */
    private static void assertFailed(Object[] answer, int code, String message) {
        assertEquals("failed", answer[0]);
        assertEquals(EXTRA, answer[1]);
        assertEquals(code, answer[2]);
        assertEquals(message, answer[3]);
    }
}
