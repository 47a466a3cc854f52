/*
 * Bound service that periodically sends a heartbeat built from a shared DataUpModel. The binder's
 * transData stores the model. On the first call after creation or after init, it stamps report
 * time and request id, then fetches config. Either outcome of that fetch starts the Timer through
 * initTimer. setConfig may change recEnable and the interval first. Each tick sends only while
 * isOnline, which is set by onBind or start and cleared by onUnbind, stop or onDestroy, and while
 * recEnable is true.
 */
package com.valrelia.android.dc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.valrelia.android.dc.api.API;
import com.valrelia.android.dc.api.APICallback;
import com.valrelia.android.dc.domain.model.DataUpModel;
import com.valrelia.android.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DcUpService extends Service {
    /**
     * Milliseconds. The default is 120 seconds until the config's recRate replaces it.
     */
    private int time_interval = 120 * 1000;
    /**
     * Static, so the model stays shared across service instances, and getDataUpModel can return it
     * after transData.
     */
    private static DataUpModel dataUpModel;
    private Timer timer;
    private TimerTask timerTask;
    private UpBinder upBinder = new UpBinder();

    private boolean isOnline = false;

    /**
     * Ensures config is fetched, and the timer started, once per init cycle.
     */
    private boolean isFirst = true;

    private boolean recEnable = true;

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.e("onCreate");
    }

    @Override
    public void onDestroy() {
        LogUtils.e("onDestroy");
        if(timer != null) {
            timer.cancel();
        }
        isOnline = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.e("onBind");
        isOnline = true;
        return upBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.e("onUnbind");
        isOnline = false;
        return super.onUnbind(intent);
    }

    private void getConfig(DataUpModel dataUpModel) {
        API.getInstance().getConfig(this, dataUpModel, new APICallback() {
            @Override
            public void onSuccess(String response) {
                // setConfig runs before initTimer so the timer is scheduled with the interval from
                // the response.
                setConfig(response);
                initTimer();
            }

            @Override
            public void onFail(Throwable th) {
                LogUtils.printThrowable(th);
                // On failure the timer still starts, using whatever interval and recEnable are
                // current.
                initTimer();
            }
        });
    }

    private void setConfig(String response) {
        try {
            if (!TextUtils.isEmpty(response)) {
                LogUtils.e(response);
                JSONObject resultObject = new JSONObject(response);
                // A missing code reads as "-1", so only an explicit "0" applies the config.
                String res_code = resultObject.optString("code", "-1");
                if ("0".equals(res_code)) {
                    // optBoolean defaults to false, so a success response without recEnable turns
                    // reporting off.
                    recEnable = resultObject.optBoolean("recEnable");    //是否上报数据   true 启用   false 不启用
                    // recRate is in seconds, with a default of 120. For example, recRate 45
                    // becomes 45000 ms and is raised to the 60000 ms floor below, while recRate
                    // 300 becomes 300000 ms.
                    time_interval = resultObject.optInt("recRate", 120); //上报频率   间隔时长  以秒为单位
                    time_interval *= 1000;
                    //防止过短暂时间
                    if (time_interval < 30 * 2 * 1000) {
                        time_interval = 30 * 2 * 1000;
                    }
                }
            }
        } catch(Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    private void initTimer() {
        try {
            // A new Timer is created on each call. Cancelling an earlier one happens only through
            // UpBinder.init.
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (isOnline && recEnable) {
                        dataUpModel.newReport_time();
                        dataUpModel.newRequest_uuid();
                        dataUpModel.clientCountIncrease();
                        // The interval is reported in seconds, matching the unit of recRate.
                        dataUpModel.setInterval_time(time_interval/1000);
                        API.getInstance().heartBeat(dataUpModel);
                    }
                }
            };
            // The first heartbeat fires after one full interval, not immediately.
            timer.schedule(timerTask, time_interval, time_interval);
        } catch(Throwable th) {
            //打印异常信息到控制台
            LogUtils.printThrowable(th);
        }
    }

    public class UpBinder extends Binder {
        /**
         * Resets isFirst so the next transData fetches config again and starts a fresh Timer. A
         * cancelled Timer cannot be rescheduled, which is why initTimer always builds a new one.
         */
        public void init() {
            isFirst = true;
            if (timer != null && timerTask != null) {
                timerTask.cancel();
                timerTask = null;
                timer.cancel();
            }
        }

        /**
         * Replaces the shared model on every call, so later ticks report the latest model. Only
         * the first call in a cycle triggers getConfig.
         */
        public void transData(DataUpModel dataUpModelSource) {
            try {
                dataUpModel = dataUpModelSource;
                if (isFirst && dataUpModel != null) {
                    dataUpModel.newReport_time();
                    dataUpModel.newRequest_uuid();
                    dataUpModel.setInterval_time(time_interval / 1000);
                    isFirst = false;
                    //初始化完成後再取config一次
                    DcUpService.this.getConfig(dataUpModel);
                }

            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }
            LogUtils.e("transData");
        }

        public DataUpModel getDataUpModel() {
            return dataUpModel;
        }

        /**
         * start and stop only flip isOnline. The timer keeps running and ticks simply skip sending
         * while it is false.
         */
        public void start() {
            LogUtils.e("start");
            isOnline = true;
        }

        public void stop() {
            LogUtils.e("stop");
            isOnline = false;
        }


    }

}
