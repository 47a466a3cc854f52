/*
 * Checks what the SDK reports to the Harness server: role creation, device activation, payment
 * steps, and the cache used when a report cannot be sent. Each test starts the app and makes SDK
 * calls. It then polls Harness.server for the requests it recorded, and the shared preferences for
 * the markers the SDK writes once a report is accepted. Send-once rules are checked by repeating a
 * call and confirming no new request arrives.
 */
package com.valrelia.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.valrelia.android.ValreLia;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.utils.JsonUtils;
import com.valrelia.android.utils.PrefsUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Harness;

/** The SDK's reports reaching the stand-in server: role, activation, the offline cache, payments. */
@RunWith(RobolectricTestRunner.class)
public class CollectApiRequestTest {

    /**
     * Used only to read the SDK's shared preferences.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        Harness.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Harness.stopApp();
    }

    private static List<Map<String, String>> reports(String event) {
        // The request parameters the server recorded for this event code, one name-to-value map
        // per request.
        return Harness.server.reportsOf(event);
    }

    private boolean stored(String key) {
        // A marker counts as set once its preference string is non-empty.
        return !PrefsUtils.getString(app, key).isEmpty();
    }

    private List<?> cached() {
        // Decodes the JSON list of reports waiting to be resent; the cast fails the test if the
        // value is not a list.
        return (List<?>) JsonUtils.decode(PrefsUtils.getString(app, "collectApi_params_cache"));
    }

    @Test
    public void createRoleIsReportedOnceAsEvent60300() throws Exception {
        // The first call is reported as event 60300, with the role id and name inside the JSON
        // data field.
        ValreLia.getInstance().createRole("r1", "Knight");
        Harness.waitFor(() -> stored("collectApi_create_role"));
        JSONObject role = new JSONObject(reports("60300").get(0).get("data"));
        assertEquals("r1", role.getString("roleID"));
        assertEquals("Knight", role.getString("roleName"));

        ValreLia.getInstance().createRole("r1", "Knight");
        // A fixed 300 ms pause gives a wrongly sent second report time to arrive before the count
        // is checked.
        SystemClock.sleep(300);
        assertEquals(1, reports("60300").size());
    }

    @Test
    public void startActivatesTheDeviceOnceWithTheServerTime() throws Exception {
        // Activation happens during start, with no call from the test.
        Harness.waitFor(() -> stored("collectApi_activate"));
        Map<String, String> activation = Harness.server.activations().get(0);
        assertEquals("true", activation.get("reported"));
        Map<String, String> report = reports("60100").get(0);
        assertEquals(activation.get("device_id"), report.get("device_id"));
        long sent = Long.parseLong(report.get("ts"));
        // ts must lie between the activation time minus one second and the current server time.
        // For example, an activation time of 5000 allows ts from 4000 up to now.
        assertTrue(sent >= Long.parseLong(activation.get("time")) - 1000 && sent <= ServerTime.now());

        Harness.startApp();
        // The pause gives a second activation or 60100 report time to arrive, if one were sent
        // after the restart.
        SystemClock.sleep(1500);
        assertTrue(Harness.server.activations().isEmpty());
        assertTrue(reports("60100").isEmpty());
    }

    @Test
    public void reportMadeWhileDownIsCachedThenSentByTheCollectorsNextPass() throws Exception {
        Harness.waitFor(() -> stored("collectApi_activate"));
        // With the server down, the role report goes to the cache and its marker stays unset.
        Harness.server.setDown(true);
        ValreLia.getInstance().createRole("r2", "Mage");
        Harness.waitFor(() -> cached().toString().contains("r2"));
        assertFalse(stored("collectApi_create_role"));

        Harness.server.setDown(false);
        // Interrupting the collector's static thread, reached by reflection, wakes it from its
        // wait, so the cached report is resent without waiting the full delay.
        Field thread = ApiCollector.class.getDeclaredField("collectorThread");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).interrupt();
        // After that pass the report has arrived exactly once, the marker is set and the cache is
        // empty.
        Harness.waitFor(() -> reports("60300").size() == 1 && stored("collectApi_create_role"));
        assertEquals("r2", new JSONObject(reports("60300").get(0).get("data")).getString("roleID"));
        assertTrue(cached().isEmpty());
    }

    @Test
    public void reportTheServerRefusesIsNeitherCachedNorMarkedSent() throws Exception {
        try {
            // collect is called directly with data that is not JSON and must throw with
            // E_JSON_RESOLVE_ERROR. Unlike the downed-server case, nothing is cached or marked.
            new CollectApiRequest(app).collect(60300, "not json");
            throw new AssertionError("refused report was accepted");
        } catch (ValreLiaExceptionCode e) {
            assertEquals(ValreLiaExceptionCode.E_JSON_RESOLVE_ERROR, e.mCode);
        }
        assertTrue(cached().isEmpty());
        assertFalse(stored("collectApi_create_role"));
    }

    @Test
    public void paymentStartStepsAndResultReachTheServer() throws Exception {
        // roleName is a static field that may hold a value from earlier in the same JVM, so it is
        // cleared before paying.
        SdkConfig.roleName = null;
        ValreLia.getInstance().pay("gems60", "Gems", "60 gems", "1.99", 1, 60, "extra-1", "gs1", "hero", "ext",
                new OrderCallbackListener() {
                    public void onSuccess(String extraInfo, String bsTradeNo) {
                    }

                    public void onFailed(String extraInfo, ValreLiaError e) {
                    }

                    public void onError(String extraInfo, ValreLiaError e) {
                    }
                });
        // the step and the result as GooglePay and ForeignPayActivity report them
        new CollectApiRequest(app).reportPayStep("RO1", "GPA.1", "tok", 1000, "google_pay_dialog_launch_succeed", 0,
                "", "google");
        // The pay call is reported as 60400 (out_trade_no carries the extra info), the step as
        // 60401 under the order number, and the result as 60403 under the uid.
        new CollectApiRequest(app, "1", "1", "1334", "10001", "", "1.0", "1", "g1").logPayResult(1, "1.99", "alice",
                "hero", "60", "BS1", "gems60", "Gems", 1002, "handleActivityResult:user_cancel_pay", 1, "", "google");
        // The three reports may arrive in any order, so each is looked up by one field's value
        // rather than by position.
        Harness.waitFor(() -> report("60400", "out_trade_no", "extra-1") != null
                && report("60401", "recharge_order_no", "RO1") != null && report("60403", "uid", "10001") != null);

        Map<String, String> start = report("60400", "out_trade_no", "extra-1");
        // The start report's bs_code and message are not passed to pay; they come from the SDK.
        assertEquals("9000", start.get("bs_code"));
        assertEquals("user start pay", start.get("bs_message"));
        assertEquals("1000", report("60401", "recharge_order_no", "RO1").get("bs_code"));
        Map<String, String> result = report("60403", "uid", "10001");
        assertEquals("1", result.get("status"));
        assertEquals("1002", result.get("bs_code"));
    }

    /** The report of that event whose field has that value, or null. */
    private static Map<String, String> report(String event, String field, String value) {
        // Returns the first match only, so a later report with the same value is never seen.
        for (Map<String, String> report : reports(event)) {
            if (value.equals(report.get(field))) {
                return report;
            }
        }
        return null;
    }
}
