/*
 * Runs the data collector end to end against the Harness server. initDataSDK binds DcUpService,
 * the service fetches its config, and each run of its timer task sends a heartbeat. startCollector
 * waits until the bound service has a timer task, and tick runs that task directly. Host failover
 * is tested through APPContext's host list, using a process-wide ProxySelector or extra local
 * servers as the hosts. The field helper reaches private state in the collector, the service and
 * the host list.
 */
package com.valrelia.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.sun.net.httpserver.HttpServer;
import com.teltara.helper.CBSDataSDKHelper;
import com.valrelia.android.dc.api.APICallback;
import com.valrelia.android.dc.api.APPContext;
import com.valrelia.android.dc.api.NetworkAPI;
import com.valrelia.android.dc.domain.model.DataUpModel;
import com.valrelia.android.dc.service.DcUpService;
import com.valrelia.android.dc.utils.SPUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import jp.syvoto.AppActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Harness;

/**
 * The collector as the app drives it: CBSDataSDKHelper.init (AppActivity.onCreate), initDataSDK,
 * and the activity's lifecycle. DcUpService's java.util.Timer runs on real time (60 s at least),
 * so a test runs the service's scheduled timerTask itself once the config has been applied.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCollectTest {

    /**
     * The service behind the bound binder, set by startCollector.
     */
    private DcUpService service;

    @After
    public void tearDown() throws Exception {
        Harness.stopApp();
    }

    @Test
    public void initDataSDK_bindsFetchesConfigAndSendsHeartbeats() throws Exception {
        Harness.startApp();
        // The config's recRate of 90 becomes the heartbeats' interval_time.
        Harness.server.collector.setRecRate(90);
        startCollector("u1");
        Map<String, String> config = Harness.server.collector.configRequests().get(0);
        assertEquals("config", config.get("action_name"));
        assertEquals("u1", config.get("uid"));

        // Each tick sends one heartbeat, with client_count counting up from 1. The request uuid
        // changes on every beat, while login_uuid stays the one from the config request.
        tick();
        Harness.waitFor(() -> Harness.server.collector.heartbeats().size() == 1);
        tick();
        Harness.waitFor(() -> Harness.server.collector.heartbeats().size() == 2);
        List<Map<String, String>> beats = Harness.server.collector.heartbeats();
        Map<String, String> beat = beats.get(0);
        assertEquals("u1", beat.get("uid"));
        assertEquals("1334", beat.get("server_id"));
        assertEquals("1", beat.get("merchant_id"));
        assertEquals("3", beat.get("platform"));
        assertFalse(beat.get("model").isEmpty());
        // dp must be two numbers joined by '*', such as 1080*2340.
        assertTrue(beat.get("dp").matches("\\d+\\*\\d+"));
        assertEquals("90", beat.get("interval_time"));
        assertEquals(config.get("login_uuid"), beat.get("login_uuid"));
        assertEquals("1", beat.get("client_count"));
        assertEquals("2", beats.get(1).get("client_count"));
        assertNotEquals(beat.get("client_request_uuid"), beats.get(1).get("client_request_uuid"));
    }

    @Test
    public void missingUid_bindsNothing() throws Exception {
        AppActivity activity = Harness.startApp();
        // With a null uid nothing is bound and no config is requested, even after appOnline.
        CBSDataSDKHelper.initDataSDK(null);
        CBSDataSDKHelper.appOnline(activity);
        Harness.waitFor(() -> true);

        DataCollect collect = DataCollect.getInstance();
        assertFalse((Boolean) field(collect, "isInit"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .contains((ServiceConnection) field(collect, "connection")));
        assertTrue(Harness.server.collector.configRequests().isEmpty());
    }

    @Test
    public void offlineStopsHeartbeats_onlineResumes_destroyUnbinds() throws Exception {
        Harness.startApp();
        startCollector("u1");
        ServiceConnection connection = (ServiceConnection) field(DataCollect.getInstance(), "connection");

        // Pausing the activity takes the collector offline, and resuming brings it back.
        Harness.controller.pause();
        tick();
        Harness.controller.resume();
        tick();
        // The tick while offline neither counted nor sent: only the one after appOnline did.
        assertEquals(1, ((DataUpModel) field(service, "dataUpModel")).getClient_count());
        Harness.waitFor(() -> !Harness.server.collector.heartbeats().isEmpty());
        assertEquals("1", Harness.server.collector.heartbeats().get(0).get("client_count"));

        // Destroying the activity unbinds the same connection that was bound and clears isInit.
        Harness.controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
        assertFalse((Boolean) field(DataCollect.getInstance(), "isInit"));
    }

    @Test
    public void deadFirstHost_requestGoesToNextHostThatAnswers_whichMovesToFront() throws Exception {
        Harness.startApp();
        int closedPort;
        // Port 0 is bound and the socket closed again, leaving a port that nothing listens on, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        int livePort = URI.create(Harness.server.url()).getPort();
        // The collector's hosts are scheme://host names (failover swaps the host only), so two
        // names are mapped to 127.0.0.1 ports the way a resolver would map them to machines.
        ProxySelector previous = ProxySelector.getDefault();
        // The selector is process-wide: only the two test host names are routed, every other URI
        // goes to the previous selector, and finally restores it even if startCollector throws.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if ("dead.collector.test".equals(host) || "live.collector.test".equals(host)) {
                    int port = host.startsWith("dead") ? closedPort : livePort;
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
                }
                return previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            APPContext.getInstance().configureConfigData(new JSONObject()
                    .put("config_android_http_list", "http://dead.collector.test,http://live.collector.test"));
            startCollector("u1");
        } finally {
            ProxySelector.setDefault(previous);
        }
        // The dead host never reaches the server, so exactly one config request arrives, and the
        // live host is now the best host for later calls.
        assertEquals(1, Harness.server.collector.configRequests().size());
        assertEquals("http://live.collector.test", APPContext.getInstance().getSchemaHostList().bestSchemaHost());
    }

    @Test
    public void configAnsweredWithAnErrorCode_appliesTheCachedConfig() throws Exception {
        Harness.startApp();
        // what an earlier run stored from a good answer
        SPUtils.put(RuntimeEnvironment.getApplication(), "BUSINESS_CONFIG", "{\"code\":0,\"recEnable\":true,\"recRate\":90}");
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers HTTP 200 with code 1 on the config path, so the request succeeds but its body is
        // refused.
        refusing.createContext("/app/time/conf", exchange -> {
            byte[] body = "{\"code\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            APPContext.getInstance().configureConfigData(new JSONObject()
                    .put("config_android_http_list", "http://127.0.0.1:" + refusing.getAddress().getPort()));
            startCollector("u1");
        } finally {
            refusing.stop(0);
        }
        // The cached recRate of 90 shows up as 90000, so the cached config was applied, in
        // milliseconds.
        assertEquals(90000, field(service, "time_interval"));
    }

    @Test
    public void noLaterHostAnswersTheSniff_lastHostsOwnFailureIsReported() throws Exception {
        // A server with no handlers answers 404 to every path.
        HttpServer notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notFound.start();
        String answers404 = "http://127.0.0.1:" + notFound.getAddress().getPort();
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        try {
            // With the 404 host first and the closed host second, the 404 is reported as
            // HTTP_CODE: 404. With the order swapped, the ConnectException is reported.
            assertTrue(heartBeatFailure(answers404, closed).getMessage().startsWith("HTTP_CODE: 404 "));
            assertTrue(heartBeatFailure(closed, answers404) instanceof ConnectException);
        } finally {
            notFound.stop(0);
        }
    }

    /** A heartbeat to these two hosts alone, and the failure the collector's callback gets. */
    private static Throwable heartBeatFailure(String firstHost, String secondHost) throws Exception {
        ((List<?>) field(APPContext.getInstance().getSchemaHostList(), "httpList")).clear();
        // The host list was just emptied by reflection, so only these two hosts are present, in
        // this order.
        APPContext.getInstance().configureConfigData(new JSONObject()
                .put("config_android_http_list", firstHost + "," + secondHost));
        // A one-element array lets the callback, which may run on another thread, hand back the
        // failure while waitFor polls for it.
        Throwable[] failure = new Throwable[1];
        new NetworkAPI().heartBeat(new HashMap<String, Object>(), new APICallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFail(Throwable t) {
                failure[0] = t;
            }
        });
        Harness.waitFor(() -> failure[0] != null);
        return failure[0];
    }

    @Test
    public void cdnConfig_setsBusinessAndSniffTimeoutsFromTheirOwnKeys() throws Exception {
        // The plain keys set the common timeout and the verify keys set the sniff timeout; the
        // values differ, so a key feeding the wrong setting would show.
        APPContext.getInstance().configureCDNData(new JSONObject().put("switch", new JSONObject()
                .put("android_connect_timeout", 1000).put("android_read_timeout", 2000)
                .put("android_verify_connect_timeout", 300).put("android_verify_read_timeout", 400)));
        APPContext context = APPContext.getInstance();
        assertEquals(1000, context.getCommonTimeout().getConnectTimeout());
        assertEquals(2000, context.getCommonTimeout().getReadTimeout());
        assertEquals(300, context.getSniffTimeout().getConnectTimeout());
        assertEquals(400, context.getSniffTimeout().getReadTimeout());
    }

    /** initDataSDK as the game calls it, then waits for the bind and the config's timer. */
    private void startCollector(String uid) throws Exception {
        CBSDataSDKHelper.initDataSDK(uid);
        // this$0 is the outer DcUpService instance of the inner binder class; the wait ends once
        // that service has a timerTask.
        Harness.waitFor(() -> {
            Object binder = field(DataCollect.getInstance(), "upBinder");
            return binder != null && field(field(binder, "this$0"), "timerTask") != null;
        });
        service = (DcUpService) field(field(DataCollect.getInstance(), "upBinder"), "this$0");
    }

    /** What the timer does each recRate. */
    private void tick() throws Exception {
        ((TimerTask) field(service, "timerTask")).run();
    }

    private static Object field(Object target, String name) throws Exception {
        // Only the runtime class is searched, so a field declared in a superclass throws
        // NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
