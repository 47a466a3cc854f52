package com.valrelia.android.pay.model;

/**
 * A billing call the store answered with a response other than OK.
 */
public class IabException extends Exception {

    public IabException(int response, String message) {
        super(message + " (response: " + response + ")");
    }
}
