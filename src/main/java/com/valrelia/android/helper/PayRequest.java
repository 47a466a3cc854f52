/*
 * Carries one order across the Intent as a Parcelable: writeToParcel writes nine strings and then
 * one int, and the private constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.valrelia.android.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One order as the game asked for it, handed to ForeignPayActivity in its "request" extra.
 * out_trade_no is the game's product id (the store sku), money the price and game_money the count.
 */
public class PayRequest implements Parcelable {

    public String uid;
    public String out_trade_no;
    public String item_name;
    public String item_desc;
    public String extension_info;
    public String version;
    public String money;
    public String username;
    public String role;
    /**
     * The only non-string field, so it is written and read last with writeInt and readInt.
     */
    public int game_money;

    public PayRequest() {
    }

    /**
     * The reads must match writeToParcel field for field; a field added to one side only, or out
     * of place, makes every later field read the wrong value.
     */
    private PayRequest(Parcel in) {
        uid = in.readString();
        out_trade_no = in.readString();
        item_name = in.readString();
        item_desc = in.readString();
        extension_info = in.readString();
        version = in.readString();
        money = in.readString();
        username = in.readString();
        role = in.readString();
        game_money = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uid);
        out.writeString(out_trade_no);
        out.writeString(item_name);
        out.writeString(item_desc);
        out.writeString(extension_info);
        out.writeString(version);
        out.writeString(money);
        out.writeString(username);
        out.writeString(role);
        out.writeInt(game_money);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks this field up by name to rebuild a PayRequest from a Parcel, as when the pay
     * screen reads its "request" extra.
     */
    public static final Creator<PayRequest> CREATOR = new Creator<PayRequest>() {
        @Override
        public PayRequest createFromParcel(Parcel in) {
            return new PayRequest(in);
        }

        @Override
        public PayRequest[] newArray(int size) {
            return new PayRequest[size];
        }
    };
}
