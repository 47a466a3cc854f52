/*
 * Collects device and app attributes into plain fields that callers read through getters.
 * handleDevice fills every field in one pass from the given Activity, using platform services and
 * a DeviceInfo JSON object. Each private reader has a fixed default value that it returns when its
 * lookup fails. Setters let callers overwrite any field afterwards.
 */
package com.valrelia.android.dc.domain.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.valrelia.android.dc.utils.DeviceInfo;
import com.valrelia.android.dc.utils.HwIdHelper;
import com.valrelia.android.utils.LogUtils;

import org.json.JSONObject;

/**
 * Device fields copied into uploaded records. They stay unset, apart from idfa, until handleDevice
 * runs.
 */
public class DeviceInfoModel {

    private int platform;
    private int net;
    private int operators;
    private String model;
    private String pf_ver;
    private String udid;
    private String dp;
    private String ver;
    private String idfa = "0";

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

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    /**
     * platform is always set to 3 and idfa is reset to "0". The other fields are recomputed on
     * each call, so calling it again refreshes them.
     */
    public void handleDevice(Activity activity) {
        platform = 3;
        net = getNetWork(activity);
        operators = getOperator(activity);
        model = getModel(activity);
        pf_ver = getPfVer(activity);
        // The regex strips every whitespace character from the hardware id, so for example "ab
        // 12\n" becomes "ab12".
        udid = HwIdHelper.getHwId(activity).replaceAll("\\s*|\t|\r|\n", "");
        dp = getDp(activity);
        ver = getAppVersion(activity);
        idfa = "0";
    }

    /**
     * Returns the screen size in pixels as "width*height", for example "1080*2340". If reading the
     * display metrics fails, it keeps "none * none".
     */
    private String getDp(Activity activity) {
        String dp = "none * none";
        try {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            dp = dm.widthPixels + "*" + dm.heightPixels;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return dp;
    }

    /**
     * Returns 4 when the active network is Wi-Fi. It returns 5 for any other connected type, when
     * no network is active or connecting, or when the lookup throws.
     */
    private int getNetWork(Context context) {
        String net = "5";
        try {
            String WIFI = "4", OTHER_NET = "5";
            ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = null;
            if (connectionManager != null) {
                info = connectionManager.getActiveNetworkInfo();
            }
            if (info != null && info.isConnectedOrConnecting()) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        net = WIFI;
                        break;
                    default:
                        net = OTHER_NET;
                }
            }
        } catch (Throwable e) {
            LogUtils.printThrowable(e);
        }
        return Integer.parseInt(net);
    }

    /**
     * Maps the provider name read from the DeviceInfo JSON to 1, 2 or 3 for the three listed
     * carrier names. It returns 5 for any other name, for "UNKNOWN", or when getString throws
     * because the key is missing.
     */
    private int getOperator(Context context) {
        int CHINA_MOBILE = 1;
        int CHINA_UNICOM = 2;
        int CHINA_TELCOM = 3;
        int operator = 5;
        DeviceInfo deviceInfo = new DeviceInfo(context);
        JSONObject object = deviceInfo.getDeviceInfo();
        String key = "ProvidersName ";
        String providersName = "UNKNOWN";
        try {
            providersName = object.getString(key);
        } catch (Throwable e) {
            LogUtils.printThrowable(e);
        }

        if (providersName.equals("UNKNOWN")) {
            return operator;
        }

        switch (providersName) {
            case "CHINA_MOBILE":
                return CHINA_MOBILE;
            case "CHINA_UNICOM":
                return CHINA_UNICOM;
            case "CHINA_TELCOM":
                return CHINA_TELCOM;
            default:
                return 5;
        }
    }

    /**
     * JSONObject.getString throws when "model" is absent, and then "other_android" is returned.
     * getPfVer works the same way with "release" and "other_pf_ver".
     */
    private String getModel(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        JSONObject object = deviceInfo.getDeviceInfo();
        String model = "other_android";
        try {
            model = object.getString("model");
        } catch (Throwable e) {
            LogUtils.printThrowable(e);
        }

        return model;
    }

    private String getPfVer(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        JSONObject object = deviceInfo.getDeviceInfo();
        String pf_ver = "other_pf_ver";
        try {
            pf_ver = object.getString("release");
        } catch (Throwable e) {
            LogUtils.printThrowable(e);
        }
        return pf_ver;
    }

    /**
     * Returns the versionName of this app's own package, or an empty string if the package lookup
     * fails.
     */
    private String getAppVersion(Context context) {
        String versionName = "";
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return versionName;
    }
}
