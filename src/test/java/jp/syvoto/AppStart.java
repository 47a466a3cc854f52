/*
 * Runs the app's start once and prints what it reached: the local server's URL, the SDK name and
 * version, the synced server time, and the merchant, game and server ids held in SdkConfig. It
 * then starts the data collector for one player and waits until the server has logged that
 * player's config request. The finally block stops the app even when a step throws, so the server
 * and collector service never outlive the run.
 */
package jp.syvoto;

import com.teltara.helper.CBSDataSDKHelper;
import com.valrelia.android.ValreLia;
import com.valrelia.android.api.ServerTime;
import com.valrelia.android.model.SdkConfig;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Harness;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): AppActivity under Robolectric, with
 * the stand-in server on 127.0.0.1 and the SDK pointed at it; prints what the start did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try {
            Harness.startApp();
            System.out.println("stand-in server: " + Harness.server.url());
            System.out.println("SDK initialized: " + SdkConfig.sdkName + " " + ValreLia.getInstance().SdkVersion());
            System.out.println("server time synced: " + ServerTime.ready + " (" + new Date(ServerTime.now()) + ")");
            System.out.println("server config: merchant " + SdkConfig.merchantId + ", game " + SdkConfig.gameId
                    + ", server " + SdkConfig.serverId);
            CBSDataSDKHelper.initDataSDK("player-1");
            // waitFor idles the main looper between checks and throws AssertionError if no config
            // request arrives within 10 s.
            Harness.waitFor(() -> !Harness.server.collector.configRequests().isEmpty());
            System.out.println("collector bound: config fetched for uid "
                    + Harness.server.collector.configRequests().get(0).get("uid"));
        } finally {
            Harness.stopApp();
        }
    }
}
