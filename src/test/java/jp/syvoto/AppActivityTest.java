/*
 * Checks that starting AppActivity through Harness leaves ValreLia's instance bound to that
 * activity, server time synced and SdkConfig.gameId set to AppActivity.APP_ID. tearDown stops the
 * app after each test so that the server and collector service do not carry over.
 */
package jp.syvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valrelia.android.ValreLia;
import com.valrelia.android.api.ServerTime;
import com.valrelia.android.model.SdkConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Harness;

/**
 * The app's start: AppActivity initializes the SDK against the server (the collector's start is
 * DataCollectTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @After
    public void tearDown() {
        Harness.stopApp();
    }

    @Test
    public void startInitializesTheSdkWithTheServersTime() throws Exception {
        AppActivity app = Harness.startApp();

        assertNotNull(ValreLia.getInstance());
        assertEquals(app, ValreLia.getInstance().getContext());
        assertTrue(ServerTime.ready);
        assertTrue(Math.abs(ServerTime.now() - System.currentTimeMillis()) < 5000);
        assertEquals(AppActivity.APP_ID, SdkConfig.gameId);
    }
}
