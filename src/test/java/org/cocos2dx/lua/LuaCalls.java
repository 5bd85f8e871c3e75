/*
 * Gives every test class the same setup: start builds a fully set-up AppActivity with a fixed
 * device id, and calls returns the text of each bridge log line since the last ShadowLog.clear.
 */
package org.cocos2dx.lua;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the program as the device would, and reads what reached Lua from the bridge's log. */
final class LuaCalls {

	static ActivityController<AppActivity> start() {
		// Set before the activity is built so code reading ANDROID_ID gets device-1, which
		// SdkManagerTest expects in gSetLoginInfo.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		// Runs the work posted during startup and then clears the log, so calls() returns only
		// what a test triggers afterwards.
		shadowOf(getMainLooper()).idle();
		ShadowLog.clear();
		return controller;
	}

	static List<String> calls() {
		// Drains the main looper first so bridge calls posted to it are logged before reading.
		// Nothing is cleared here, so repeated calls return every line since the last clear.
		shadowOf(getMainLooper()).idle();
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG))
			calls.add(item.msg);
		return calls;
	}
}
