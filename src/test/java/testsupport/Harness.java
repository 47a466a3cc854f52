package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.valrelia.android.ValreLia;
import com.valrelia.android.api.ApiCollector;
import com.valrelia.android.api.CollectApiRequest;
import com.valrelia.android.api.ServerTime;
import com.valrelia.android.dc.DataCollect;
import com.valrelia.android.dc.api.APPContext;
import com.valrelia.android.dc.service.DcUpService;
import com.valrelia.android.helper.ApiClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import jp.syvoto.AppActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/**
 * Starts the app as its host does: a fresh stand-in server on 127.0.0.1, the SDK pointed at it,
 * the collector's service registered for binding, then AppActivity. Static state that app classes
 * keep between tests in one Robolectric sandbox is reset first.
 */
public final class Harness {

    public static StandInServer server;
    public static ActivityController<AppActivity> controller;
    private static ServiceController<DcUpService> collectorService;

    private Harness() {
    }

    public static AppActivity startApp() throws Exception {
        stopApp();
        server = new StandInServer();
        server.start();
        return restartApp();
    }

    /** A new run of the app against the same server. */
    public static AppActivity restartApp() throws Exception {
        resetStatics();
        System.setProperty("valrelia.api.host", server.url());
        APPContext.getInstance().configureConfigData(new JSONObject().put("config_android_http_list", server.url()));
        Application app = RuntimeEnvironment.getApplication();
        stopCollectorService();
        collectorService = Robolectric.buildService(DcUpService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DcUpService.class),
                collectorService.get().onBind(new Intent(app, DcUpService.class)));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        waitFor(() -> ServerTime.ready);
        return controller.get();
    }

    /**
     * Stops the server once the reports queued so far are sent, wakes a game thread a test left
     * waiting for an SDK screen, and destroys the collector's service (its timer with it).
     */
    public static void stopApp() {
        try {
            Field sender = CollectApiRequest.class.getDeclaredField("sender");
            sender.setAccessible(true);
            ((ExecutorService) sender.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Integer lock : ApiClient.waitLocks.values()) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        stopCollectorService();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static void stopCollectorService() {
        if (collectorService != null) {
            collectorService.destroy();
            collectorService = null;
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, waiting for a background thread to start it. */
    public static Intent nextStartedActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
        return found[0];
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void resetStatics() throws Exception {
        setStatic(ValreLia.class, "instance", null);
        setStatic(ApiCollector.class, "instance", null);
        Constructor<?> loop = Class.forName(ApiCollector.class.getName() + "$1").getDeclaredConstructor();
        loop.setAccessible(true);
        setStatic(ApiCollector.class, "collectorThread", new Thread((Runnable) loop.newInstance()));
        setStatic(DataCollect.class, "instance", null);
        setStatic(APPContext.class, "instance", null);
        ServerTime.ready = false;
    }
}
