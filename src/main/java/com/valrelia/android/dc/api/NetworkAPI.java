/*
 * Builds and sends the HTTP requests. Each asynchronous call makes a new OkHttpClient from the
 * current common timeouts with retry on connection failure turned off. It builds the request with
 * RequestBuilder and hands both to an async NetworkExecutor that reports to the given callback.
 * The config and heartbeat calls POST to a path on the host chosen by SchemaHostList and add
 * MultiDomainInterceptor, while the hot config call GETs a fixed URL. sniff instead runs a
 * blocking GET on the caller's client.
 */
package com.valrelia.android.dc.api;

import com.valrelia.android.dc.domain.model.HttpMethod;
import com.valrelia.android.dc.domain.model.RuntimeThread;
import com.valrelia.android.dc.domain.model.SchemaHostList;
import com.valrelia.android.dc.domain.model.Timeout;
import com.valrelia.android.dc.net.MultiDomainInterceptor;
import com.valrelia.android.dc.net.NetworkExecutor;
import com.valrelia.android.dc.net.RequestBuilder;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkAPI {
  public void sdkHotConfig(APICallback callback) {
    // This callback runs on RuntimeThread.EXECUTOR, while the config and heartbeat callbacks use
    // RuntimeThread.MAIN.
    NetworkExecutor networkExecutor = (new NetworkExecutor.Builder()).async(true).callback(
        RuntimeThread.EXECUTOR, callback).build();

    String url = "https://static.datasdk.example/gamesdk/dataSdkHotConfig.json";
    RequestBuilder builder = new RequestBuilder();
    Request request = builder.baseUrl(url).method(HttpMethod.GET).build();
    // Timeouts are read on every call, so values changed by configureCDNData apply to the next
    // request built.
    Timeout timeout = APPContext.getInstance().getCommonTimeout();
    OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(timeout.getConnectTimeout(), Timeout.UNIT)
        .readTimeout(timeout.getReadTimeout(), Timeout.UNIT).retryOnConnectionFailure(false).build();
    networkExecutor.execute(httpClient, request);
  }

  public void getConfig(Map<String, Object> body, APICallback callback) {
    APPContext context = APPContext.getInstance();
    SchemaHostList schemaHostList = context.getSchemaHostList();
    // bestSchemaHost is asked at call time, so a host list updated by configureConfigData affects
    // the next request.
    String url = schemaHostList.bestSchemaHost() + "/app/time/conf";
    NetworkExecutor networkExecutor = (new NetworkExecutor.Builder()).async(true).callback(
        RuntimeThread.MAIN, callback).build();
    RequestBuilder builder = new RequestBuilder();
    Request request = builder
        .baseUrl(url)
        .method(HttpMethod.POST)
        .parameters(body)
        .build();
    Timeout timeout = APPContext.getInstance().getCommonTimeout();
    OkHttpClient httpClient = new OkHttpClient.Builder()
        .connectTimeout(timeout.getConnectTimeout(), Timeout.UNIT)
        .readTimeout(timeout.getReadTimeout(), Timeout.UNIT)
        .retryOnConnectionFailure(false)
        .addInterceptor(new MultiDomainInterceptor())
        .build();
    networkExecutor.execute(httpClient, request);
  }

  public void heartBeat(Map<String, Object> body, APICallback callback) {
    APPContext context = APPContext.getInstance();
    SchemaHostList schemaHostList = context.getSchemaHostList();
    String url = schemaHostList.bestSchemaHost() + "/app/time/heartbeat";
    NetworkExecutor networkExecutor = new NetworkExecutor.Builder()
        .async(true)
        .callback(RuntimeThread.MAIN, callback)
        .build();
    RequestBuilder builder = new RequestBuilder();
    Request request = builder
        .baseUrl(url)
        .method(HttpMethod.POST)
        .parameters(body)
        .build();
    Timeout timeout = APPContext.getInstance().getCommonTimeout();
    OkHttpClient httpClient = new OkHttpClient.Builder()
        .connectTimeout(timeout.getConnectTimeout(), Timeout.UNIT)
        .readTimeout(timeout.getReadTimeout(), Timeout.UNIT)
        .retryOnConnectionFailure(false)
        .addInterceptor(new MultiDomainInterceptor())
        .build();
    networkExecutor.execute(httpClient, request);
  }

  /**
   * Runs on the calling thread and may throw IOException on network failure. Its timeouts are
   * those of whatever client the caller built.
   */
  public int sniff(OkHttpClient httpClient, String host) throws IOException {
    String url = host + "/app/verify.channel";
    RequestBuilder builder = new RequestBuilder();
    Request request = builder.baseUrl(url).method(HttpMethod.GET).build();
    Response response = httpClient.newCall(request).execute();
    // Closing frees the connection without reading the body, and the status code stays readable
    // after close.
    response.close();
    return response.code();
  }
}
