/*
 * Finds the first reachable entry in a list of scheme-and-host strings, starting from a given
 * index, by probing each one through API.sniff. The probes use a dedicated client built from
 * APPContext's sniff timeouts, with connection retries disabled.
 */
package com.valrelia.android.dc.net;

import com.valrelia.android.dc.api.API;
import com.valrelia.android.dc.api.APPContext;
import com.valrelia.android.dc.domain.model.Timeout;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Sniffer {
    /**
     * Returns the index of the first entry whose probe gives exactly 200, or the list size if none
     * does. A null list returns startIndex unchanged. For example, with entries [A, B, C] and
     * start 1, if B throws and C answers 200, the result is 2.
     */
    public int sniff(int startIndex, List<String> schemaHosts) {
        if(schemaHosts != null) {
            int defIndex = startIndex;
            int schemaHostSize = schemaHosts.size();

            APPContext appContext = APPContext.getInstance();
            Timeout runtimeTimeout = appContext.getSniffTimeout();
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(runtimeTimeout.getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(runtimeTimeout.getReadTimeout(), TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)    //連線失敗不重試
                    .build();

            while(defIndex < schemaHostSize) {
                String site = schemaHosts.get(defIndex);
                try {
                    // Any status other than 200, redirects included, counts as a failed probe.
                    // Only IOException is caught; other exceptions propagate to the caller.
                    if(API.getInstance().sniff(client, site) == 200) {
                        //Sniffer Success
                        break;
                    } else {
                        //Sniffer fail
                        defIndex++;
                    }
                } catch(IOException e) {
                    //Sniffer Exception
                    defIndex++;
                }
            }

            return defIndex;
        } else {
            return startIndex;
        }
    }
}
