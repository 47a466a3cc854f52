/*
 * Fails an OkHttp request over across the scheme-and-host entries of the SchemaHostList held by
 * APPContext. Each attempt goes through the chain. On a non-200 status or an IOException, the
 * index moves forward and Sniffer probes entries from there until one answers 200. The request is
 * then rewritten to that entry by withSchemaHost and retried. Because the index only grows, each
 * entry gets at most one real attempt per intercepted call.
 */
package com.valrelia.android.dc.net;

import android.net.Uri;
import android.text.TextUtils;

import com.valrelia.android.dc.api.APPContext;
import com.valrelia.android.dc.domain.model.SchemaHostList;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MultiDomainInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return proceed(chain);
    }

    /**
     * Tries the request as built first, then fails over along the schema host list. A 200 hands
     * the working scheme and host to sortSchemaHosts. After the last host, or when no later host
     * answers the sniff, a non-200 response is returned and an IOException is rethrown.
     */
    private Response proceed(Chain chain) throws IOException {
        APPContext appContext = APPContext.getInstance();
        SchemaHostList schemaHostList = appContext.getSchemaHostList();

        Sniffer sniffer = new Sniffer();
        ArrayList<String> domains = schemaHostList.getSchemaHostList();
        // Index 0 stands for the request as built, so failover starts at entry 1. For example,
        // with three entries, a failed first attempt moves to index 1. If entry 1 then fails its
        // probe and entry 2 passes, sniff returns 2 and the retry goes to entry 2.
        int index = 0;
        Request request = chain.request();
        do {
            try {
                Response response = chain.proceed(request);
                if (response.code() == 200) {
                    HttpUrl httpUrl = request.url();
                    schemaHostList.sortSchemaHosts(httpUrl.scheme(), httpUrl.host());
                    return response;
                } else if (index < domains.size() - 1) {
                    //未到備用節點
                    index = index + 1;
                    // sniff returns the first index at or after the given one whose probe gave
                    // 200, or domains.size() when none did.
                    index = sniffer.sniff(index, domains);
                    // Equal to the size means every remaining entry failed its probe, so this
                    // non-200 response is handed back open rather than replaced.
                    if (index == domains.size()) {
                        return response;
                    }
                    // The failed response is about to be discarded for a new attempt, so it is
                    // closed here to release its body and connection.
                    response.close();
                    request = withSchemaHost(domains.get(index), request);
                } else {
                    //一直不成功以最後結果返回
                    return response;
                }
            } catch(IOException e) {
                //正常失敗的逻辑
                if (index < domains.size() - 1) {
                    //未到備用節點
                    index = index + 1;
                    index = sniffer.sniff(index, domains);
                    if (index == domains.size()) {
                        // When no remaining entry passes the probe, the first attempt's exception
                        // is what the caller sees.
                        throw e;
                    }
                    request = withSchemaHost(domains.get(index), request);
                } else {
                    //令外层送回错误訊息
                    throw e;
                }
            }
        } while (index < domains.size());

        return null;
    }

    /**
     * Replaces only the scheme and host, keeping the path, query, headers and body of the request.
     * An empty entry returns the request unchanged.
     */
    private Request withSchemaHost(String schemaHost, Request request) {
        if (!TextUtils.isEmpty(schemaHost)) {
            Uri uri = Uri.parse(schemaHost);
            if (uri != null) {
                HttpUrl newHttpUrl = request.url().newBuilder()
                        .scheme(uri.getScheme())
                        .host(uri.getHost())
                        .build();
                return request.newBuilder()
                        .url(newHttpUrl)
                        .build();
            } else {
                return request;
            }
        } else {
            return request;
        }
    }
}
