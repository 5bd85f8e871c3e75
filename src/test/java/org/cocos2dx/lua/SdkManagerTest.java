/*
 * Tests SdkManager's login, logout, channel, role data and payment entry points. Each test clears
 * the static user and boots the activity, then compares the bridge calls read through LuaCalls, or
 * log lines under the SDK tags, with expected strings. The device id in Settings.Secure decides
 * which account a login reports.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {

	private AppActivity _activity;

	@Before
	public void start() {
		// _user is static and outlives each test, so it is cleared before boot so that each test's
		// first login finds no account.
		SdkManager._user = null;
		_activity = LuaCalls.start().get();
	}

	private void setAndroidId(String id) {
		Settings.Secure.putString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	private static List<String> sdkLogs(String tag) {
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			logs.add(item.msg);
		return logs;
	}

	@Test
	public void loginSendsTheAccountOnceAndGoesBackToTheLoginPanelWhenTheAccountChanges() {
		SdkManager.login();
		List<String> calls = LuaCalls.calls();
		assertEquals(1, calls.size());
		// The second field joins a 36-character UUID-style id and the package name with ^&^
		// separators, and 2001 is the value getChannel returns.
		assertTrue(calls.get(0), calls.get(0).matches("gSetLoginInfo\\(device-1,[-0-9a-f]{36}\\^&\\^com\\.jiayou\\.ssmxl\\^&\\^standin,2001\\)"));
		assertTrue(SdkManager.isLogined());

		// The same device id sends nothing new.
		SdkManager.login();
		assertEquals(1, LuaCalls.calls().size());
		assertTrue(SdkManager.isLogined());

		// A changed id first sends gBackToLoginPanel and then a fresh login for device-2.
		setAndroidId("device-2");
		SdkManager.login();
		calls = LuaCalls.calls();
		assertEquals(3, calls.size());
		assertEquals("gBackToLoginPanel()", calls.get(1));
		assertTrue(calls.get(2), calls.get(2).startsWith("gSetLoginInfo(device-2,"));
	}

	@Test
	public void failedLoginShowsTheToastAndExitsTheGame() {
		// A null id makes the login fail.
		setAndroidId(null);
		SdkManager.login();
		assertEquals(Arrays.asList("gNoSdkExitGame()"), LuaCalls.calls());
		assertEquals("账户登陆失败", ShadowToast.getTextOfLatestToast());
		assertFalse(SdkManager.isLogined());
	}

	@Test
	public void logoutTellsLuaStateEightAndTheLoginPanel() {
		SdkManager.login();
		LuaCalls.calls();
		ShadowLog.clear();
		SdkManager.logout();
		// Logout reports state 8 before the login panel call, and a later login sends the account
		// again.
		assertEquals(Arrays.asList("gSetSdkLoginState(8)", "gBackToLoginPanel()"), LuaCalls.calls());
		assertFalse(SdkManager.isLogined());

		SdkManager.login();
		List<String> calls = LuaCalls.calls();
		assertEquals(3, calls.size());
		assertTrue(calls.get(2), calls.get(2).startsWith("gSetLoginInfo(device-1,"));
		assertTrue(SdkManager.isLogined());
	}

	@Test
	public void channelReadyAndExitReachLua() {
		SdkManager.setChannal();
		SdkManager.setSDKReady(1);
		SdkManager.exit();
		assertEquals(Arrays.asList("gSetSdkChannal(2001)", "gSetSdkStatus(1)", "gNoSdkExitGame()"), LuaCalls.calls());
		assertEquals(2001, SdkManager.getChannel());
	}

	@Test
	public void roleInfoSendsTheRoleDataAndTheEventOfItsType() {
		// Four calls give seven lines. The checked indexes fit one setRoleData line per call,
		// followed by a setData event for types 1 to 3 (enterServer, levelup and createrole) and
		// none for type 4.
		for (int type = 1; type <= 4; type++)
			SdkManager.setGameRoleInfo("s1", "Server", "Hero", "r9", "100", "2", "15", "1", "p", "Mage", "900", "3",
					"15", "0", "Guild", "1700000000", false, type);
		List<String> logs = sdkLogs("SFOnlineHelper");
		assertEquals(7, logs.size());
		assertEquals("setRoleData r9,Hero,15,s1,Server", logs.get(0));
		assertTrue(logs.get(1), logs.get(1).startsWith("setData enterServer {") && logs.get(1).contains("\"roleLevel\":\"15\""));
		assertTrue(logs.get(3), logs.get(3).startsWith("setData levelup {") && logs.get(3).contains("\"roleLevelMTime\":\""));
		assertTrue(logs.get(5), logs.get(5).startsWith("setData createrole {"));
		assertTrue(logs.get(6), logs.get(6).startsWith("setRoleData"));
	}

	@Test
	public void payIsAnsweredUnpaidAndNeedsANumericOrder() {
		SdkManager.pay("s1", "42", "600", "gem", "Gems", "60 gems", "x");
		LuaCalls.calls();
		// The payment result is logged as Pay fail! under the SdkManager tag.
		assertEquals(Arrays.asList("Pay fail!"), sdkLogs("SdkManager"));
		// The order id is parsed as a number, so a non-numeric one makes pay throw
		// NumberFormatException.
		assertThrows(NumberFormatException.class, () -> SdkManager.pay("s1", "A42", "600", "gem", "Gems", "60 gems", "x"));
	}
}
