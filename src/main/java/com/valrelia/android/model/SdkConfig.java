package com.valrelia.android.model;

import android.content.Context;

/**
 * The SDK's settings for this run: the game's ids given to ValreLia.initialize, the ids the
 * server's config adds (ApiClient.syncConfig), and the zone and role the game last notified.
 */
public class SdkConfig {

	public static String appId;
	public static String appKey;
	public static String key;
	public static String channelId;
	public static String channel;
	public static String targetId;
	public static String sdkName;
	public static String sdkVersion;
	public static String version;

	public static String merchantId;
	public static String gameId;
	public static String serverId;
	public static String sdkToken;

	public static String zoneId;
	public static String zoneName;
	public static String roleName;
	public static String gsid;

	public static void init(Context context, String app_id, String app_secret, String app_channelId,
			String app_targetId, String sdk_name, String sdk_version, boolean google_sdk, String sdk_build) {
		appId = app_id;
		appKey = app_secret;
		key = app_secret;
		channelId = app_channelId;
		channel = app_channelId;
		targetId = app_targetId;
		sdkName = sdk_name;
		sdkVersion = sdk_version;
		version = sdk_build;
	}
}
