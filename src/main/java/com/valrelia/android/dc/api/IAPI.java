/*
 * The collector's network calls: getConfig takes a DataUpModel and answers through APICallback,
 * heartBeat takes one and returns nothing, and sniff uses a caller's OkHttpClient against baseUrl,
 * returning an int and letting IOException through.
 */
package com.valrelia.android.dc.api;

import android.content.Context;

import com.valrelia.android.dc.domain.model.DataUpModel;

import java.io.IOException;

import okhttp3.OkHttpClient;

public interface IAPI {

    void getCDNData(Context context);

    void getConfig(Context context, DataUpModel dataUpModel, APICallback callback);

    void heartBeat(DataUpModel dataUpModel);

    int sniff(OkHttpClient httpClient, String baseUrl) throws IOException;
}
