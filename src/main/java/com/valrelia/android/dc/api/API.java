/*
 * Gives callers one singleton entry point over NetworkAPI and keeps the server settings in
 * APPContext current, with SPUtils as a fallback store. CDN data is applied first from the cached
 * copy on a worker thread and then from a fresh request, which also rewrites the cache. Business
 * config is requested with the caller's model, and on any failure the last cached good response is
 * used instead; either way the callback hears the result through setConfig. Heartbeats are sent
 * without a callback, and sniff runs a blocking probe.
 */
package com.valrelia.android.dc.api;

import android.content.Context;

import com.valrelia.android.dc.domain.model.DataUpModel;
import com.valrelia.android.dc.utils.CommonTools;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.dc.utils.SPUtils;
import com.valrelia.android.dc.utils.ThreadUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * 对外提供的Api, 封装底层的Api调用
 */
public class API implements IAPI {
  private static volatile API instance;

  private final String KEY_CDN_CONFIG = "CDN_CONFIG";
  private final String KEY_BUSINESS_CONFIG = "BUSINESS_CONFIG";

  private NetworkAPI networkAPI;

  private API() {
    networkAPI = new NetworkAPI();
  }

  public static IAPI getInstance() {
    if (instance == null) {
      synchronized (API.class) {
        if (instance == null) {
          instance = new API();
        }
      }
    }
    return instance;
  }

  /**
   * 加载CDN MetaData
   */
  @Override
  public void getCDNData(Context context) {
    // The cache is read on a worker thread and the request is sent asynchronously, so the order in
    // which they apply is not fixed. setCDNConfig is synchronized so the two never apply at the
    // same time.
    loadCDNCache(context);
    requestCDNData(context);
  }

  private synchronized void setCDNConfig(JSONObject metaData) {
    // 从元数据中统配置一些东西
    APPContext.getInstance().configureCDNData(metaData);
  }

  private void coverCDNCache(Context context, String metaData) {
    try {
      SPUtils.put(context, KEY_CDN_CONFIG, metaData);
    } catch (Throwable t) {
      LogUtils.printThrowable(t);
    }
  }

  private void loadCDNCache(final Context context) {
    ThreadUtils.getInstance().postWorker(new Runnable() {
      @Override
      public void run() {
        try {
          // With nothing cached, the default empty string fails to parse, and the catch only logs
          // that no config exists.
          String cdnRaw = (String) SPUtils.get(context, KEY_CDN_CONFIG, "");
          JSONObject cdnConfig = new JSONObject(cdnRaw);
          API.this.setCDNConfig(cdnConfig);
        } catch (Throwable t) {
          LogUtils.d("No network config!");
        }
      }
    });

  }

  private void requestCDNData(final Context context) {
    networkAPI.sdkHotConfig(new APICallback() {
      @Override
      public void onSuccess(String response) {
        try {
          JSONObject metaData = new JSONObject(response);
          API.this.setCDNConfig(metaData);
          // The raw response is cached only after it has parsed and been applied, so a bad body
          // does not replace the stored copy.
          API.this.coverCDNCache(context, response);
        } catch (Throwable t) {
          LogUtils.printThrowable(t);
        }
      }

      @Override
      public void onFail(Throwable t) {
        LogUtils.d("Requesting network config fail, due to " + t.getMessage());
      }
    });
  }

  /**
   * 获取配置
   */
  @Override
  public void getConfig(final Context context, DataUpModel dataUpModel, final APICallback
      callback) {

    // 参数的拷贝
    DataUpModel body = new DataUpModel();
    // Copying into a fresh model keeps the setAction_name call from touching the caller's
    // dataUpModel.
    CommonTools.getInstance().copyParentObject(body, dataUpModel);
    body.setAction_name("config");

    Map<String, Object> params = CommonTools.getInstance().params2BodyMap(body);
    networkAPI.getConfig(params, new APICallback() {
      @Override
      public void onSuccess(String response) {
        try {
          JSONObject jsonObject = new JSONObject(response);
          // A response without a code field reads as -1 and so counts as a failure.
          int code = jsonObject.optInt("code", -1);

          // A non-zero code, a parse error or a network failure falls back to the cached config.
          if (code == 0) {
            API.this.setConfig(jsonObject, callback);
            // Only a code-0 response is cached, so the fallback serves the most recent successful
            // one.
            API.this.coverConfigCache(context, response);
          } else {
            API.this.loadConfigCache(context, callback);
          }
        } catch (Exception e) {
          API.this.loadConfigCache(context, callback);
        }
      }

      @Override
      public void onFail(Throwable t) {
        API.this.loadConfigCache(context, callback);
      }
    });
  }

  private synchronized void setConfig(JSONObject businessConfig, APICallback callback) {
    APPContext.getInstance().configureConfigData(businessConfig);
    try {
      // If the callback's own onSuccess throws, the same callback then gets onFail with that
      // error.
      callback.onSuccess(businessConfig.toString());
    } catch (Throwable t) {
      callback.onFail(t);
    }
  }

  private void loadConfigCache(Context context, APICallback callback) {
    try {
      // When nothing has been cached, the empty default cannot be parsed, so the callback gets
      // onFail.
      String businessConfigRaw = (String) SPUtils.get(context, KEY_BUSINESS_CONFIG, "");
      JSONObject businessConfig = new JSONObject(businessConfigRaw);
      this.setConfig(businessConfig, callback);
    } catch (Throwable t) {
      callback.onFail(t);
    }
  }

  private void coverConfigCache(Context context, String businessConfig) {
    try {
      SPUtils.put(context, KEY_BUSINESS_CONFIG, businessConfig);
    } catch (Throwable t) {
      LogUtils.printThrowable(t);
    }
  }

  /**
   * 发送心跳请求
   */
  @Override
  public void heartBeat(DataUpModel dataUpModel) {
    Map<String, Object> params = CommonTools.getInstance().params2BodyMap(dataUpModel);
    // No callback is passed, so the heartbeat's outcome is not reported back.
    networkAPI.heartBeat(params, null);
  }

  /**
   * 探测方法 这里是同步请求
   */
  @Override
  public int sniff(OkHttpClient httpClient, String baseUrl) throws IOException {
    return networkAPI.sniff(httpClient, baseUrl);
  }
}
