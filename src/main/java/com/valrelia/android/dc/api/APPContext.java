/*
 * Holds the shared timeouts and host list that requests read, starting from fixed defaults and
 * updated in place from CDN metadata and business config. A value is replaced only when the
 * incoming JSON carries a usable one, so missing keys keep what was set before.
 */
package com.valrelia.android.dc.api;

import android.text.TextUtils;

import com.valrelia.android.dc.domain.model.SchemaHostList;
import com.valrelia.android.dc.domain.model.Timeout;

import org.json.JSONObject;

public class APPContext {
  private static volatile APPContext instance;
  private SchemaHostList schemaHostList;
  private Timeout commonTimeout;
  private Timeout sniffTimeout;


  private APPContext() {
    // Defaults are 4000 for common connect and read, and 1500 connect and 2000 read for sniffing,
    // all in Timeout.UNIT.
    this.commonTimeout = new Timeout(4000L, 4000L);
    this.sniffTimeout = new Timeout(1500L, 2000L);
    this.schemaHostList = new SchemaHostList();
  }

  public static APPContext getInstance() {
    if (instance == null) {
      synchronized (APPContext.class) {
        if (instance == null) {
          instance = new APPContext();
        }
      }
    }
    return instance;
  }

  public Timeout getCommonTimeout() {
    return commonTimeout;
  }

  public SchemaHostList getSchemaHostList() {
    return schemaHostList;
  }

  public Timeout getSniffTimeout() {
    return sniffTimeout;
  }

  public void configureCDNData(JSONObject metaData) {
    JSONObject switchJSON = metaData.optJSONObject("switch");
    if (switchJSON != null) {
      // optInt returns 0 for a missing or non-numeric key, so 0 means keep the current value. For
      // example, {"switch":{"android_read_timeout":6000}} changes only the common read timeout.
      int businessConTO = switchJSON.optInt("android_connect_timeout");
      int businessReadTO = switchJSON.optInt("android_read_timeout");
      int sniffConTO = switchJSON.optInt("android_verify_connect_timeout");
      int sniffReadTO = switchJSON.optInt("android_verify_read_timeout");

      // 不需要做冗余处理。
      if (businessConTO != 0) {
        this.commonTimeout.setConnectTimeout(businessConTO);
      }
      if (businessReadTO != 0) {
        this.commonTimeout.setReadTimeout(businessReadTO);
      }
      if (sniffConTO != 0) {
        this.sniffTimeout.setConnectTimeout(sniffConTO);
      }
      if (sniffReadTO != 0) {
        this.sniffTimeout.setReadTimeout(sniffReadTO);
      }
    }

  }

  public void configureConfigData(JSONObject businessConfig) {
    String httpHostList = businessConfig.optString("config_android_http_list");
    String httpsHostList = businessConfig.optString("config_android_https_list");
    // The -1 fallback marks an absent toggle, so a toggle sent as -1 is ignored as well.
    int httpsToggle = businessConfig.optInt("android_https_switch", -1);

    // optString gives an empty string for a missing key, so an absent list leaves the current one
    // in place.
    if (!TextUtils.isEmpty(httpHostList)) {
      this.schemaHostList.setHttpList(httpHostList);
    }
    if (!TextUtils.isEmpty(httpsHostList)) {
      this.schemaHostList.setHttpsList(httpsHostList);
    }
    if (httpsToggle != -1) {
      this.schemaHostList.setHttpsToggle(httpsToggle);
    }
  }
}
