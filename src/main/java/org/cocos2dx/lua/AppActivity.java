/*
 * The game's activity and the program's start. The engine's onCreate loads the native library and
 * shows the GL view; then the managers are created, and the lifecycle, activity results, sensor,
 * location and orientation events are forwarded to them. The Lua side tells it when the game is
 * entered and when the screen orientation is locked.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorEvent;
import android.os.Build;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	public static AppActivity s_instance = null;

	/**
	 * Read by SystemManager: orientation readings are dropped while it is true.
	 */
	public boolean _isLockScreen = false;

	/**
	 * Battery, Wi-Fi and network changes reach Lua only once the game is entered.
	 */
	private static boolean s_isEnterGame = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_instance = this;
		SdkManager.onCreate(this);
		SystemManager.init();
		MapManager.init();
		RecordManager.init();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SdkManager.onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SdkManager.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SystemManager.resume();
		MapManager.resume();
		SdkManager.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SystemManager.pause();
		MapManager.pause();
		SdkManager.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MapManager.stop();
		SdkManager.onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MapManager.destory();
		RecordManager.destory();
		SdkManager.onDestroy(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SdkManager.onNewIntent(this, intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SdkManager.onConfigurationChanged(this, newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == SystemManager.REQUEST_CODE_PICK_IMAGE) {
				SystemManager.onGetImageFromAlbumCallBack(data);
			} else if (requestCode == SystemManager.REQUEST_CODE_CAPTURE_CAMEIA) {
				SystemManager.onGetImageFramCameraCallBack(data);
			}
		}
		SdkManager.onActivityResult(this, requestCode, resultCode, data);
	}

	public void onSensorChanged(SensorEvent event) {
		MapManager.onSensorChanged(event);
	}

	public void onLocationChanged(double latitude, double longitude) {
		MapManager.onLocationChanged(latitude, longitude);
	}

	public void onOrientationChanged(int orientation) {
		MapManager.onOrientationChanged(orientation);
	}

	/**
	 * True on an Android emulator's build, where recording is not supported.
	 */
	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator");
	}

	public static boolean isEnterGame() {
		return s_isEnterGame;
	}

	public static void setIsEnterGame(String isEnterGame) {
		s_isEnterGame = Boolean.parseBoolean(isEnterGame);
	}

	public static void setIsLockScreen(String isLockScreen) {
		s_instance._isLockScreen = Boolean.parseBoolean(isLockScreen);
	}
}
