/*
 * Holds a code and a message built once at construction. For example, new IabResult(-1005,
 * "Purchase") reads "Purchase (response: -1005:User cancelled)". The text does not follow later
 * changes to mResponseCode.
 */
package com.privera.android.horque.iab;

/** Outcome of an in-app billing operation: a response code (0 is success) and a message. */
public class IabResult {
    public int mResponseCode;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponseCode = response;
        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return mResponseCode;
    }

    public boolean isSuccess() {
        return mResponseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
