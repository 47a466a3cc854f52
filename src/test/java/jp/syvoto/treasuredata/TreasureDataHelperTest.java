/*
 * Exercises TreasureDataHelper against the TreasureData class on the test classpath, reading back
 * what it recorded as uploaded to test.app_active_user_log. Each test starts the app through
 * Harness with the device reported as manufacturer Acme and model X1, and stops it afterwards. The
 * tests cover the one-time install event and the first-run flag, the session id and fields carried
 * by login, resume and suspend events, and the date-change broadcast that marks a login event as
 * needed.
 */
package jp.syvoto.treasuredata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.treasuredata.android.TreasureData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.syvoto.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
public class TreasureDataHelperTest {

    private AppActivity app;

    @Before
    public void setUp() throws Exception {
        // The build values are set before startApp so that they are already in place when the app
        // starts; the events are expected to carry them joined as "Acme X1".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        app = Harness.startApp();
    }

    @After
    public void tearDown() {
        Harness.stopApp();
    }

    private static List<Map<String, Object>> uploaded() {
        // Returns a copy of the events recorded as uploaded to that table, which is empty until an
        // upload has happened.
        return TreasureData.sharedInstance().getUploadedEvents("test", "app_active_user_log");
    }

    @Test
    public void installEventIsSentOnceAndClearsFirstRun() {
        // Robolectric gives each test fresh shared preferences, so the first-run flag starts out
        // true.
        assertTrue(TreasureData.sharedInstance().isFirstRun(app));

        TreasureDataHelper.addInstallEvent("guid-1");
        // The second call is the duplicate, and the assertions below expect it to add nothing and
        // the first call to have cleared the first-run flag.
        TreasureDataHelper.addInstallEvent("guid-1");

        assertEquals(1, uploaded().size());
        Map<String, Object> event = uploaded().get(0);
        assertEquals("install", event.get("event"));
        assertEquals("guid-1", event.get("sns_user_id"));
        assertEquals("Acme X1", event.get("model"));
        assertFalse(TreasureData.sharedInstance().isFirstRun(app));
    }

    @Test
    public void activeUserEventsAreUploadedInTheSessionWithTheDeviceName() {
        TreasureDataHelper.startSession();
        // The events added below must carry this same id, so it is read before they are added.
        String session = TreasureData.getSessionId(app);
        assertNotNull(session);

        TreasureDataHelper.addLoginEvent("guid-2");
        TreasureDataHelper.addResumeEvent("guid-2");
        TreasureDataHelper.addSuspendEvent("guid-2");
        TreasureDataHelper.endSession();

        List<Object> names = new ArrayList<>();
        for (Map<String, Object> event : uploaded()) {
            names.add(event.get("event"));
            assertEquals("guid-2", event.get("sns_user_id"));
            assertEquals("Acme X1", event.get("model"));
            assertEquals(session, event.get("td_session_id"));
            assertNotNull(event.get("server_upload_time"));
        }
        // The uploaded list keeps the order in which events were added, so this also checks the
        // order of the calls.
        assertEquals(List.of("login", "resume", "suspend"), names);
    }

    @Test
    public void dateChangeMarksLoginEventNeeded() {
        // The flag is cleared first, so the assertion below can only pass if the broadcast set it
        // again.
        TreasureDataHelper.unNeedAddLoginEvent();
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        // sendBroadcast only queues delivery on the main looper, so the receiver runs only once
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TreasureDataHelper.isNeedAddLoginEvent());
    }
}
