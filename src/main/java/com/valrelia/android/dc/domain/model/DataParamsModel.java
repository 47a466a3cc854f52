/*
 * A plain bean of four string ids with getters and setters that check nothing themselves. The
 * NeedField marks (isNeed = 2) are read at runtime by CommonTools.checkIntegrity, so a null or
 * empty value shows up there and not when it is set.
 */
package com.valrelia.android.dc.domain.model;

import com.valrelia.android.dc.domain.interfaces.NeedField;

/**
 * The parameters the host passes to DataCollect.dCInit; each must be a non-empty string.
 */
public class DataParamsModel {

    @NeedField(isNeed = 2)
    private String merchant_id;
    @NeedField(isNeed = 2)
    private String app_id;
    @NeedField(isNeed = 2)
    private String server_id;
    @NeedField(isNeed = 2)
    private String uid;

    public String getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
