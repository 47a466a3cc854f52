/*
 * One request's outcome: onSuccess gets the answer's text, onFail gets what went wrong.
 */
package com.valrelia.android.dc.api;

public interface APICallback {

    void onSuccess(String response);

    void onFail(Throwable t);
}
