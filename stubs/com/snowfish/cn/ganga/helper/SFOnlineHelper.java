/*
 * Stand-in for the channel SDK (a sign-in and billing service that can't be had here). Login signs
 * in as this device's account, named by Settings.Secure.ANDROID_ID, with a fresh token each time;
 * a device without one fails. There is no exit dialog, and billing always answers unpaid. Answers
 * come on the main looper.
 */
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class SFOnlineHelper {

	private static final String TAG = "SFOnlineHelper";
	public static final String CHANNEL_ID = "standin";

	private static final Handler s_handler = new Handler(Looper.getMainLooper());
	private static SFOnlineLoginListener s_loginListener = null;

	public static void onCreate(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onRestart(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
		s_loginListener = listener;
	}

	public static void login(Activity activity, final Object customParams) {
		final SFOnlineLoginListener listener = s_loginListener;
		String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.isEmpty()) {
			s_handler.post(() -> listener.onLoginFailed("no account on this device", customParams));
			return;
		}
		final SFOnlineUser user = new SFOnlineUser(id, UUID.randomUUID().toString(), activity.getPackageName(), CHANNEL_ID);
		s_handler.post(() -> listener.onLoginSuccess(user, customParams));
	}

	public static void logout(Activity activity, final Object customParams) {
		final SFOnlineLoginListener listener = s_loginListener;
		s_handler.post(() -> listener.onLogout(customParams));
	}

	public static void exit(Activity activity, final SFOnlineExitListener listener) {
		s_handler.post(listener::onNoExiterProvide);
	}

	public static void pay(Activity activity, int price, String itemName, int count, String callBackInfo,
			String callBackUrl, final SFOnlinePayResultListener listener) {
		Log.d(TAG, "pay " + price + " " + itemName + " x" + count);
		s_handler.post(() -> listener.onFailed("unpaid"));
	}

	public static void setRoleData(Activity activity, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName) {
		Log.d(TAG, "setRoleData " + roleId + "," + roleName + "," + roleLevel + "," + zoneId + "," + zoneName);
	}

	public static void setData(Activity activity, String key, String value) {
		Log.d(TAG, "setData " + key + " " + value);
	}
}
