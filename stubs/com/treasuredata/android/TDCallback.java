// Stand-in for the TreasureData Android SDK's TDCallback (com.treasuredata:td-android-sdk), which
// this project does not have: the callback that TreasureData's add and upload calls report to.
package com.treasuredata.android;

public interface TDCallback {

    void onSuccess();

    void onError(String errorCode, Exception e);
}
