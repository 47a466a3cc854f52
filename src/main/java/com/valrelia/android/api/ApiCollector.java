/*
 * Sends stored request parameters through CollectApiRequest and runs a one-time activation report.
 * startCollector puts the application context in a static field and starts the shared worker
 * thread, which wakes every ten minutes to empty the JSON list kept in preferences. It also starts
 * a second thread that waits for ServerTime.ready before trying activation. Both threads read the
 * static appContext, which the constructor sets before either thread starts.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.utils.JsonUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PrefsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * <p>统计数据上报</p>
 *
 */
public class ApiCollector {
    
    
    /**
     * Created on the first startCollector call only; later calls keep the context from that first
     * call.
     */
    private static ApiCollector instance;
    private static Context appContext;
    /**
     * Single shared worker whose loop never exits; each pass sleeps, then drains the cache.
     */
    private static Thread collectorThread = new Thread(new Runnable() {
        
        // Decodes the JSON text stored under "collectApi_params_cache" and casts the result to a
        // list of string maps; the caller handles a null result.
        private LinkedList<Map<String, String>> cached() {
            String text = PrefsUtils.getString(appContext, "collectApi_params_cache");
            return (LinkedList<Map<String, String>>) JsonUtils.decode(text);
        }
        
        @Override
        public void run() {
            while (true) {
                try {
                    // 100000 * 6 = 600000 ms, so each pass starts ten minutes after the previous
                    // one ends; an interrupt is only logged, and the pass then runs at once.
                    Thread.sleep(100000 * 6);
                } catch (InterruptedException e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                
                LinkedList<Map<String, String>> list = cached();
                if (list == null || list.size() < 1)
                    continue;
                
                // clear the cache before sending the cached params
                String text = JsonUtils.encode(new LinkedList<Map<String, String>>());
                PrefsUtils.putString(appContext, "collectApi_params_cache", text);
                
                // Each map is sent with a new CollectApiRequest, in list order, on this worker
                // thread.
                for (int i = 0; i < list.size(); i++) {
                    LogUtils.d("-----------------------------", list.get(i).toString());
                    new CollectApiRequest(appContext).collect(appContext, list.get(i));
                }
            }
        }
    });
    
    private ApiCollector(Context context) {
        // Keeps the application context rather than the caller's, so the static field holds no
        // activity.
        appContext = context.getApplicationContext();
    }
    
    public static void startCollector(Context context) {
        if (instance == null)
            instance = new ApiCollector(context);
        collectorThread.start();
        new Thread() {
            @Override
            public void run() {
                // Activation waits until ServerTime.ready is set, polling every 500 ms with no
                // time limit.
                while (!ServerTime.ready)
                    SystemClock.sleep(500);
                
                // Up to three attempts. The loop breaks when activation succeeds or when the
                // "collectApi_activate" preference is already non-empty. Each caught exception is
                // logged and leads to the next attempt.
                for (int i = 0; i < 3; i++)
                    try {
                        if (TextUtils.isEmpty(PrefsUtils.getString(appContext, "collectApi_activate"))) {
                            RemoteRequests.prepareActivation(appContext);
                            new CollectApiRequest(appContext).activate();
                        }
                        break;
                    } catch (ValreLiaExceptionCode valreLiaException) {
                        LogUtils.printExceptionStackTrace(valreLiaException);
                    } catch (HttpException e) {
                        LogUtils.printExceptionStackTrace(e);
                    } catch (IOException e) {
                        LogUtils.printExceptionStackTrace(e);
                    }
            }
        }.start();
    }
}
