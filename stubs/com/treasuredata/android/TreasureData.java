// Stand-in for the TreasureData Android SDK's TreasureData class (com.treasuredata:td-android-sdk),
// which this project does not have. Nothing leaves the device: added events are kept per
// database/table, "uploading" moves them into this object's own record of uploaded events, the
// first-run flag and the install's id live in SharedPreferences, and the callbacks are called
// before the call returns.
package com.treasuredata.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class TreasureData {

    private static final String TAG = "TreasureData";
    private static final String PREFS = "td_sdk_info";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_UUID = "uuid";
    private static final String ERROR_INVALID_PARAM = "invalid_param";
    /** Database and table names the service accepts. */
    private static final Pattern NAME = Pattern.compile("^[0-9a-z_]{3,255}$");

    private static volatile String apiEndpoint;
    private static volatile boolean logging;
    private static volatile TreasureData sharedInstance;
    private static long sessionTimeoutMilli = 10000;
    private static String sessionId;
    private static long sessionEndedAt;

    private final Context context;
    private final String apiKey;
    private boolean appendUniqId;
    private boolean appendModelInformation;
    private boolean appendAppInformation;
    private boolean appendLocaleInformation;
    private boolean appendRecordUUID;
    private boolean autoRetryUploading;
    private String serverUploadTimeColumn;
    private final Map<String, List<Map<String, Object>>> buffered = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> uploaded = new LinkedHashMap<>();

    private TreasureData(Context context, String apiKey) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
    }

    public static void initializeApiEndpoint(String endpoint) {
        apiEndpoint = endpoint;
    }

    public static void initializeSharedInstance(Context context, String apiKey) {
        sharedInstance = new TreasureData(context, apiKey);
    }

    public static TreasureData sharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("initializeSharedInstance has not been called");
        }
        return sharedInstance;
    }

    public static synchronized void setSessionTimeoutMilli(long millis) {
        sessionTimeoutMilli = millis;
    }

    public static void enableLogging() {
        logging = true;
    }

    /** A session ended less than the timeout ago goes on; otherwise a new one begins. */
    public static synchronized void startSession(Context context) {
        long now = System.currentTimeMillis();
        if (sessionId == null || (sessionEndedAt != 0 && now - sessionEndedAt > sessionTimeoutMilli)) {
            sessionId = UUID.randomUUID().toString();
        }
        sessionEndedAt = 0;
    }

    public static synchronized void endSession(Context context) {
        if (sessionId != null && sessionEndedAt == 0) {
            sessionEndedAt = System.currentTimeMillis();
        }
    }

    /** The current session's id, or null when none was started or it ended longer than the timeout ago. */
    public static synchronized String getSessionId(Context context) {
        if (sessionId != null && sessionEndedAt != 0
                && System.currentTimeMillis() - sessionEndedAt > sessionTimeoutMilli) {
            return null;
        }
        return sessionId;
    }

    public void enableAutoAppendUniqId() {
        appendUniqId = true;
    }

    public void enableAutoAppendModelInformation() {
        appendModelInformation = true;
    }

    public void enableAutoAppendAppInformation() {
        appendAppInformation = true;
    }

    public void enableAutoAppendLocaleInformation() {
        appendLocaleInformation = true;
    }

    public void enableServerSideUploadTimestamp(String columnName) {
        serverUploadTimeColumn = columnName;
    }

    public void enableAutoAppendRecordUUID() {
        appendRecordUUID = true;
    }

    /** With it, events whose upload failed stay buffered for the next upload; without, they are dropped. */
    public void enableAutoRetryUploading() {
        autoRetryUploading = true;
    }

    public boolean isFirstRun(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public void clearFirstRun(Context context) {
        prefs(context).edit().putBoolean(KEY_FIRST_RUN, false).apply();
    }

    public void addEventWithCallback(String database, String table, Map<String, Object> record,
            TDCallback callback) {
        if (database == null || table == null || !NAME.matcher(database).matches()
                || !NAME.matcher(table).matches()) {
            callback.onError(ERROR_INVALID_PARAM,
                    new IllegalArgumentException("Invalid database or table name: " + database + "." + table));
            return;
        }
        Map<String, Object> event = new HashMap<>(record);
        appendInformation(event);
        synchronized (this) {
            List<Map<String, Object>> events = buffered.get(database + "." + table);
            if (events == null) {
                events = new ArrayList<>();
                buffered.put(database + "." + table, events);
            }
            events.add(event);
        }
        if (logging) {
            Log.d(TAG, "added to " + database + "." + table + ": " + event);
        }
        callback.onSuccess();
    }

    public void uploadEvents() {
        uploadEventsWithCallback(null);
    }

    /** Moves every buffered event into the uploaded record, stamping the upload time column if one is set. */
    public void uploadEventsWithCallback(TDCallback callback) {
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(apiEndpoint)) {
            synchronized (this) {
                if (!autoRetryUploading) {
                    buffered.clear();
                }
            }
            if (callback != null) {
                callback.onError(ERROR_INVALID_PARAM, new IllegalStateException("No API key or endpoint"));
            }
            return;
        }
        // Unlike the Treasure Data SDK, which sends buffered events to the API endpoint over HTTP,
        // this sends nothing: the events are only moved into the uploaded map, and the key and
        // endpoint are never used for a request.
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (Map.Entry<String, List<Map<String, Object>>> entry : buffered.entrySet()) {
                List<Map<String, Object>> sent = uploaded.get(entry.getKey());
                if (sent == null) {
                    sent = new ArrayList<>();
                    uploaded.put(entry.getKey(), sent);
                }
                for (Map<String, Object> event : entry.getValue()) {
                    if (serverUploadTimeColumn != null) {
                        event.put(serverUploadTimeColumn, now);
                    }
                    sent.add(event);
                }
            }
            buffered.clear();
        }
        if (logging) {
            Log.d(TAG, "uploaded to " + apiEndpoint);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** The events uploaded so far to database.table, oldest first. */
    public synchronized List<Map<String, Object>> getUploadedEvents(String database, String table) {
        // This method has no counterpart in the Treasure Data SDK. It returns a new list, so later
        // uploads do not change what a caller already holds, but the event maps inside that list
        // are the same objects.
        List<Map<String, Object>> sent = uploaded.get(database + "." + table);
        return sent == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(sent);
    }

    private void appendInformation(Map<String, Object> event) {
        String session = getSessionId(context);
        if (session != null) {
            event.put("td_session_id", session);
        }
        if (appendUniqId) {
            SharedPreferences prefs = prefs(context);
            String uuid = prefs.getString(KEY_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_UUID, uuid).apply();
            }
            event.put("td_uuid", uuid);
        }
        if (appendModelInformation) {
            event.put("td_brand", Build.BRAND);
            event.put("td_model", Build.MODEL);
            event.put("td_os_ver", Build.VERSION.RELEASE);
            event.put("td_os_type", "Android");
        }
        if (appendAppInformation) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                event.put("td_app_ver", info.versionName);
                event.put("td_app_ver_num", info.getLongVersionCode());
            } catch (Exception e) {
                Log.w(TAG, "app information unavailable", e);
            }
        }
        if (appendLocaleInformation) {
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            event.put("td_locale_country", locale.getCountry());
            event.put("td_locale_lang", locale.getLanguage());
        }
        if (appendRecordUUID) {
            event.put("record_uuid", UUID.randomUUID().toString());
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
