/*
 * The two request kinds RequestBuilder knows: GET without a body, POST with a form.
 */
package com.valrelia.android.dc.domain.model;

public enum HttpMethod {
    GET, POST
}
