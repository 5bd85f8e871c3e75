package org.cocos2dx.lua;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program as a device would (create, start, resume, then the main looper), and prints
 * the calls that reached Lua. Run: mvn -q test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

	@Test
	public void start() {
		Robolectric.buildActivity(AppActivity.class).create().start().resume();
		shadowOf(getMainLooper()).idle();
		System.out.println("Started " + AppActivity.s_instance + "; calls that reached Lua:");
		for (ShadowLog.LogItem call : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG))
			System.out.println("  " + call.msg);
	}
}
