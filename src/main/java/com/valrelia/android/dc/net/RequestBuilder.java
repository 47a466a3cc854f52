/*
 * Collects a url, a method and a parameter map through chained setters, each returning the same
 * builder, then build turns them into one OkHttp Request.
 */
package com.valrelia.android.dc.net;

import com.valrelia.android.dc.domain.model.HttpMethod;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Builds an OkHttp request: GET has no body; POST sends the parameters as a form, a null value as
 * an empty string.
 */
public class RequestBuilder {
    private String baseUrl;
    /**
     * GET unless method() sets POST; a null method also builds a GET.
     */
    private HttpMethod method = HttpMethod.GET;
    private Map<String, Object> parameters;

    public RequestBuilder baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public RequestBuilder method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public RequestBuilder parameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    public Request build() {
        // baseUrl must be set before build and is used as given; GET sends none of the parameters,
        // so any query must already be in it.
        Request.Builder builder = new Request.Builder().url(baseUrl);
        if (method == HttpMethod.POST) {
            FormBody.Builder form = new FormBody.Builder();
            if (parameters != null) {
                // Values go through toString in the map's order, e.g. {a=1, b=null} gives the form
                // a=1&b=.
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    Object value = entry.getValue();
                    form.add(entry.getKey(), value == null ? "" : value.toString());
                }
            }
            builder.post(form.build());
        } else {
            builder.get();
        }
        return builder.build();
    }
}
