/*
 * Holds one record that the collector stores and sends: a row id, the game, server and player ids,
 * device and network facts, and per-request stamps. newLogin_uuid, newReport_time and
 * newRequest_uuid refresh those stamps with random UUIDs or the current time, clientCountIncrease
 * adds one to client_count, and callers set the rest through the setters. clone gives a copy that
 * can be stamped and sent on its own. Since every field is a primitive or a String, the shallow
 * copy made by Object.clone shares nothing mutable with the original.
 */
package com.valrelia.android.dc.domain.model;

import com.valrelia.android.dc.domain.interfaces.RequestParamsField;

import java.util.UUID;

/**
 * One collector record: a field per column of DBHelper's table. The fields marked with
 * RequestParamsField are the request parameters; id is the local row id only.
 */
public class DataUpModel implements Cloneable {
    private int id;
    @RequestParamsField(isParams = true)
    private String server_id;
    @RequestParamsField(isParams = true)
    private String app_id;
    @RequestParamsField(isParams = true)
    private String uid;
    /**
     * Numeric and boolean fields start at 0 or false and are sent that way when never set; String
     * fields start as null.
     */
    @RequestParamsField(isParams = true)
    private int sdk_log_type;
    @RequestParamsField(isParams = true)
    private String ver;
    @RequestParamsField(isParams = true)
    private String sdk_ver;
    @RequestParamsField(isParams = true)
    private String channel_id;
    @RequestParamsField(isParams = true)
    private int platform;
    @RequestParamsField(isParams = true)
    private int net;
    @RequestParamsField(isParams = true)
    private int operators;
    @RequestParamsField(isParams = true)
    private String model;
    @RequestParamsField(isParams = true)
    private String pf_ver;
    @RequestParamsField(isParams = true)
    private String udid;
    @RequestParamsField(isParams = true)
    private String dp;
    @RequestParamsField(isParams = true)
    private String idfa;
    /**
     * Epoch milliseconds kept as text, the form newReport_time writes.
     */
    @RequestParamsField(isParams = true)
    private String report_time;
    /**
     * Stays the same until newLogin_uuid runs again, so every record built from this model, or
     * cloned from it, in the meantime shares it.
     */
    @RequestParamsField(isParams = true)
    private String login_uuid;
    /**
     * Refreshed by newRequest_uuid, so each request can carry its own id while login_uuid stays
     * fixed.
     */
    @RequestParamsField(isParams = true)
    private String client_request_uuid;
    @RequestParamsField(isParams = true)
    private String merchant_id;
    @RequestParamsField(isParams = true)
    private boolean real_time;
    /**
     * Starts at 0 or at whatever setClient_count gave; e.g. two clientCountIncrease calls after
     * setClient_count(5) leave 7.
     */
    @RequestParamsField(isParams = true)
    private long client_count;
    @RequestParamsField(isParams = true)
    private long interval_time;
    @RequestParamsField(isParams = true)
    private String action_name;

    /** A new id for this login session. */
    public void newLogin_uuid() {
        // A random UUID's text, 36 characters with hyphens.
        login_uuid = UUID.randomUUID().toString();
    }

    /** Stamps the record with the current time, epoch milliseconds. */
    public void newReport_time() {
        // currentTimeMillis follows the device clock, so changing the clock shifts the stamp.
        report_time = String.valueOf(System.currentTimeMillis());
    }

    /** A new id for the next request. */
    public void newRequest_uuid() {
        client_request_uuid = UUID.randomUUID().toString();
    }

    public void clientCountIncrease() {
        client_count++;
    }

    /**
     * The covariant return spares callers a cast; because the class implements Cloneable,
     * Object.clone does not throw here, although the signature still declares it.
     */
    @Override
    public DataUpModel clone() throws CloneNotSupportedException {
        return (DataUpModel) super.clone();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getSdk_log_type() {
        return sdk_log_type;
    }

    public void setSdk_log_type(int sdk_log_type) {
        this.sdk_log_type = sdk_log_type;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getSdk_ver() {
        return sdk_ver;
    }

    public void setSdk_ver(String sdk_ver) {
        this.sdk_ver = sdk_ver;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getNet() {
        return net;
    }

    public void setNet(int net) {
        this.net = net;
    }

    public int getOperators() {
        return operators;
    }

    public void setOperators(int operators) {
        this.operators = operators;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPf_ver() {
        return pf_ver;
    }

    public void setPf_ver(String pf_ver) {
        this.pf_ver = pf_ver;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getDp() {
        return dp;
    }

    public void setDp(String dp) {
        this.dp = dp;
    }

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public String getReport_time() {
        return report_time;
    }

    public void setReport_time(String report_time) {
        this.report_time = report_time;
    }

    public String getLogin_uuid() {
        return login_uuid;
    }

    public void setLogin_uuid(String login_uuid) {
        this.login_uuid = login_uuid;
    }

    public String getClient_request_uuid() {
        return client_request_uuid;
    }

    public void setClient_request_uuid(String client_request_uuid) {
        this.client_request_uuid = client_request_uuid;
    }

    public String getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    /**
     * Named get rather than is; the value is false until setReal_time sets it.
     */
    public boolean getReal_time() {
        return real_time;
    }

    public void setReal_time(boolean real_time) {
        this.real_time = real_time;
    }

    public long getClient_count() {
        return client_count;
    }

    public void setClient_count(long client_count) {
        this.client_count = client_count;
    }

    public long getInterval_time() {
        return interval_time;
    }

    public void setInterval_time(long interval_time) {
        this.interval_time = interval_time;
    }

    public String getAction_name() {
        return action_name;
    }

    public void setAction_name(String action_name) {
        this.action_name = action_name;
    }
}
