/*
 * Keeps the Activity captured by init and forwards data-collection calls to DataCollect.
 * initDataSDK builds a DataParamsModel from fixed merchant, app and server ids plus the given uid,
 * and passes it along with that Activity.
 */
package com.teltara.helper;

import android.app.Activity;

import com.valrelia.android.dc.DataCollect;
import com.valrelia.android.dc.domain.model.DataParamsModel;

public class CBSDataSDKHelper {

    private     Activity    mContext ;

    private static CBSDataSDKHelper sharedInstance=null;
    public static void init(Activity act) {
        sharedInstance= new CBSDataSDKHelper();
        sharedInstance.mContext= act;
    }
    /**
     * init must run first, because sharedInstance is null until then and reading its mContext
     * would throw.
     */
    public static void initDataSDK(String  uid) {
        DataParamsModel dm=new DataParamsModel();
        dm.setMerchant_id("1");
        dm.setApp_id("YOUR_APP_ID");
        dm.setServer_id("1334");
        dm.setUid(uid);

        DataCollect.getInstance().dCInit(sharedInstance.mContext, dm);
    }

    public static void appDestroy( Activity act){
        DataCollect.getInstance().appDestroy(act);
    }
    public static void appOffline( Activity act){
        DataCollect.getInstance().appOffline(act);
    }
    public static void appOnline( Activity act){
        DataCollect.getInstance().appOnline(act);
    }
}
