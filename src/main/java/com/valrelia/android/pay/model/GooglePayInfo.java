/*
 * Plain holder for four string fields, each with a getter and setter and null until set; toString
 * lists all four.
 */
package com.valrelia.android.pay.model;

/**
 * The price the store showed for an order's product, reported to the SDK's server.
 */
public class GooglePayInfo {

    private String uid;
    private String rechargeOrderNo;
    private String price;
    private String priceCurrencyCode;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRechargeOrderNo() {
        return rechargeOrderNo;
    }

    public void setRechargeOrderNo(String rechargeOrderNo) {
        this.rechargeOrderNo = rechargeOrderNo;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @Override
    public String toString() {
        // For example, with only uid "7" set this gives "GooglePayInfo{uid=7,
        // rechargeOrderNo=null, price=null, priceCurrencyCode=null}".
        return "GooglePayInfo{uid=" + uid + ", rechargeOrderNo=" + rechargeOrderNo + ", price=" + price
                + ", priceCurrencyCode=" + priceCurrencyCode + "}";
    }
}
