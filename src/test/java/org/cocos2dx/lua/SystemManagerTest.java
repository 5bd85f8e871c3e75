/*
 * Exercises SystemManager against a real AppActivity under Robolectric. Each test starts the
 * activity through LuaCalls.start(), triggers a device event or a SystemManager call, then checks
 * the strings that reached Lua through LuaCalls.calls() and the Android state that Robolectric's
 * shadows record. Tests often call LuaCalls.calls() and drop the result just before the step they
 * check, so the exact lists asserted next hold only that step's calls. Private state of
 * SystemManager and MapManager is reached by reflection through MapManagerTest's field and manager
 * helpers.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.tencent.mapsdk.raster.model.Marker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemManagerTest {

	/**
	 * Controller of the activity under test. end() walks it down, and the broadcast test pauses
	 * and resumes it to show that delivery follows the activity's state.
	 */
	private ActivityController<AppActivity> _controller;
	/**
	 * The started activity, whose system services, content resolver and window the shadows are set
	 * up on and read back from.
	 */
	private AppActivity _activity;

	/**
	 * Encodes a blank width-by-height PNG in memory and registers its bytes under a media URI
	 * ending in name, so code opening that URI through the content resolver gets a real image of
	 * that size; each test gives each image its own name.
	 */
	private Uri image(String name, int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/" + name);
		shadowOf(_activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		return uri;
	}

	/**
	 * Checks that a Lua call is gAlbumImagePath naming an IMG_<digits>.jpg under
	 * files/upLoadImages, using the call as the failure message, then cuts off the
	 * "gAlbumImagePath(" prefix and the closing parenthesis and decodes the file at the path that
	 * is left.
	 */
	private static Bitmap savedImage(String call) {
		assertTrue(call, call.matches("gAlbumImagePath\\(.*/files/upLoadImages/IMG_\\d+\\.jpg\\)"));
		return BitmapFactory.decodeFile(call.substring("gAlbumImagePath(".length(), call.length() - 1));
	}

	/**
	 * Feeds a reading in degrees straight to the listener held by SystemManager's single instance,
	 * as the device sensor would.
	 */
	private void orientation(int degrees) throws Exception {
		OrientationEventListener listener = MapManagerTest.field(MapManagerTest.field(SystemManager.class, "s_instance"), "_orientationListener");
		listener.onOrientationChanged(degrees);
	}

	@Before
	public void start() {
		// Entering the game is switched off before the activity starts, so device broadcasts stay
		// away from Lua until a test turns it on.
		AppActivity.setIsEnterGame("false");
		_controller = LuaCalls.start();
		_activity = _controller.get();
		MapManager.initMap();
	}

	@After
	public void end() {
		// Takes the activity back down in the order Android would: pause, then stop, then destroy.
		_controller.pause().stop().destroy();
	}

	@Test
	public void orientationReadingsTurnTheScreenAndTheCameraUnlessLocked() throws Exception {
		MapManager.onLocationChanged(31.2, 121.5);
		MapManager.openCameraView("9,31.2,121.5");
		LuaCalls.calls();
		CameraSurfaceView camera = MapManagerTest.field(MapManagerTest.manager(), "_cameraView");
		// The surface callback is called by hand so that the view opens the camera whose display
		// orientation is read below.
		camera.surfaceCreated(camera.getHolder());
		orientation(270);
		// A 270 degree reading gives landscape with the preview at 0 degrees. A 90 degree reading
		// gives reverse landscape with the preview at 180. While the screen is locked, 270 leaves
		// reverse landscape in place.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, _activity.getRequestedOrientation());
		assertEquals(0, shadowOf((android.hardware.Camera) MapManagerTest.field(camera, "_camera")).getDisplayOrientation());
		orientation(90);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, _activity.getRequestedOrientation());
		assertEquals(180, shadowOf((android.hardware.Camera) MapManagerTest.field(camera, "_camera")).getDisplayOrientation());
		AppActivity.setIsLockScreen("true");
		orientation(270);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, _activity.getRequestedOrientation());
		AppActivity.setIsLockScreen("false");
		// After unlocking, readings of 0 and then 135 degrees both leave the screen in reverse
		// landscape, as asserted.
		orientation(0);
		orientation(135);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, _activity.getRequestedOrientation());
	}

	@Test
	public void deviceBroadcastsReachLuaOnlyOnceTheGameIsEntered() {
		// Level 30 on a scale of 60 is reported to Lua as 50 percent, the number in the expected
		// calls below.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60);
		_activity.sendBroadcast(battery);
		SystemManager.getBatteryPercent();
		// Before the game is entered, neither the broadcast nor an explicit request sends anything
		// to Lua.
		assertEquals(Arrays.asList(), LuaCalls.calls());

		AppActivity.setIsEnterGame("true");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// The expected WIFI level is computed from this RSSI on the platform's five-level scale
		// rather than written out.
		shadowOf(wifi).setRssi(-60);
		shadowOf(_activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// ShadowNetworkInfo.newInstance takes no type name, so WIFI is set by reflection; that
		// name is what reaches Lua and getNetworkStatuValue.
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		shadowOf(_activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		_activity.sendBroadcast(battery);
		_activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		_activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		LuaCalls.calls();
		SystemManager.getBatteryPercent();
		SystemManager.getWifiStatus();
		SystemManager.getNetworkStatus();
		int level = WifiManager.calculateSignalLevel(-60, 5);
		assertEquals(Arrays.asList("gRefreshBatteryPercent(50)", "gRefreshWIFIStatus(" + level + ")", "gRefreshNetworkStatus(WIFI)",
				"gRefreshBatteryPercent(50)", "gRefreshWIFIStatus(" + level + ")", "gRefreshNetworkStatus(WIFI)"), LuaCalls.calls());
		assertEquals("WIFI", SystemManager.getNetworkStatuValue());
		// Disconnecting the same active network object turns the status value to NONE.
		shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		assertEquals("NONE", SystemManager.getNetworkStatuValue());

		// The log is emptied so the checks below see only calls made after the pause.
		ShadowLog.clear();
		_controller.pause();
		_activity.sendBroadcast(battery);
		// While the activity is paused the broadcast reaches no Lua; after resume the same
		// broadcast gets through again.
		assertEquals(Arrays.asList(), LuaCalls.calls());
		_controller.resume();
		_activity.sendBroadcast(battery);
		assertEquals(Arrays.asList("gRefreshBatteryPercent(50)"), LuaCalls.calls());
	}

	@Test
	public void locationFixesReachLuaAndTheMapUntilClosed() throws Exception {
		// Both location permissions and both providers are set up first; the next test shows that
		// a provider left off brings a dialog instead.
		shadowOf(_activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = _activity.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		SystemManager.openLocation();
		LuaCalls.calls();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		shadowOf(locationManager).simulateLocation(fix);
		// The fix reaches Lua with six decimals and two empty fields after the coordinates. The
		// same fix moves the map's location marker and becomes SystemManager's last location.
		assertEquals(Arrays.asList("gCollectUpdateLocationAndroid(31.200000,121.500000,,)"), LuaCalls.calls());
		Marker me = MapManagerTest.field(MapManagerTest.manager(), "_location");
		assertEquals(121.5, me.getPosition().getLongitude(), 0);
		assertEquals(31.2, SystemManager.getLastLocation().getLatitude(), 0);

		SystemManager.closeLocation();
		LuaCalls.calls();
		fix.setLatitude(31.3);
		shadowOf(locationManager).simulateLocation(fix);
		assertEquals(1, LuaCalls.calls().size());
	}

	@Test
	public void locationWithAProviderOffAsksForTheSettings() {
		// With only the network provider off, openLocation shows an alert whose positive button
		// opens the location source settings.
		shadowOf(_activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		SystemManager.openLocation();
		LuaCalls.calls();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("定位失败", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LuaCalls.calls();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(_activity).getNextStartedActivity().getAction());
	}

	@Test
	public void brightnessSetsTheWindow() {
		// "128" must become a window brightness within 0.01 of 0.5, so the value is read on a
		// scale of about 256 steps with 128 near its middle.
		SystemManager.setBrightness("128");
		LuaCalls.calls();
		assertEquals(0.5, _activity.getWindow().getAttributes().screenBrightness, 0.01);
	}

	@Test
	public void albumImageIsScaledSavedAndSent() {
		SystemManager.getImageFromAlbum();
		LuaCalls.calls();
		Intent pick = shadowOf(_activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(_activity).receiveResult(pick, AppActivity.RESULT_OK, new Intent().setData(image("1", 4000, 3000)));
		List<String> calls = LuaCalls.calls();
		assertEquals(1, calls.size());
		int width = _activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = _activity.getWindowManager().getDefaultDisplay().getHeight();
		Bitmap saved = savedImage(calls.get(0));
		// The saved width is 4000 times the larger of the width and height ratios of display to
		// image, within one pixel. For example, a 480 by 800 display gives max(0.12, 0.267) × 4000
		// ≈ 1067.
		assertEquals(Math.max((float) width / 4000, (float) height / 3000) * 4000, saved.getWidth(), 1);
	}

	@Test
	public void resizeKeepsTheSideThatFitsForPortraitAndLandscape() {
		// Both sizes match scaling by target height over source height: 200×100 into 100×80 scales
		// by 0.8 to 160×80, and 100×200 into 80×100 scales by 0.5 to 50×100.
		Bitmap landscape = SystemManager.resizeImage(image("l", 200, 100), 100, 80);
		assertEquals(160, landscape.getWidth());
		assertEquals(80, landscape.getHeight());
		Bitmap portrait = SystemManager.resizeImage(image("p", 100, 200), 80, 100);
		assertEquals(50, portrait.getWidth());
		assertEquals(100, portrait.getHeight());
		// A square image at its own size stays 100 wide. A URI with nothing registered gives null.
		assertEquals(100, SystemManager.resizeImage(image("s", 100, 100), 100, 100).getWidth());
		assertNull(SystemManager.resizeImage(Uri.parse("content://media/none"), 100, 100));
	}

	@Test
	public void cameraPhotoIsReadBackFromItsOutputUri() {
		// External storage is marked mounted here; the end of the test shows that a removed card
		// gives a toast instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SystemManager.getImageFromCamera();
		LuaCalls.calls();
		Intent capture = shadowOf(_activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(output);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The photo is registered at the URI the capture intent asked the camera to write to. The
		// result carries no data intent, so the image can only be read from that URI.
		shadowOf(_activity.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(_activity).receiveResult(capture, AppActivity.RESULT_OK, null);
		List<String> calls = LuaCalls.calls();
		assertEquals(1, calls.size());
		assertNotNull(savedImage(calls.get(0)));

		// A camera that returns its URI and a thumbnail: Lua gets the file the thumbnail went to.
		SystemManager.getImageFromCamera();
		LuaCalls.calls();
		capture = shadowOf(_activity).getNextStartedActivityForResult().intent;
		ShadowLog.clear();
		// This result holds both the output URI and an 8 by 8 thumbnail under "data". The file Lua
		// is told of is 8 wide, so the thumbnail wins over the URI.
		Intent result = new Intent().setData(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
				.putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(_activity).receiveResult(capture, AppActivity.RESULT_OK, result);
		calls = LuaCalls.calls();
		assertEquals(calls.toString(), 1, calls.size());
		assertEquals(8, BitmapFactory.decodeFile(calls.get(0).substring("gAlbumImagePath(".length(), calls.get(0).length() - 1)).getWidth());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		SystemManager.getImageFromCamera();
		LuaCalls.calls();
		assertEquals("请确认已经插入SD卡", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void memoryIsGivenInMegabytesAndReachesTheNativeSide() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 1234567890 bytes becomes 1234.0: the value is divided by one million and the fraction
		// dropped, both in the float and in SystemAPI's string.
		info.availMem = 1234567890L;
		shadowOf(_activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
		assertEquals(1234.0f, SystemManager.getMemroyToLua(), 0);
		assertEquals("1234.0", SystemAPI.getMemroyStr());
		SystemManager.getMemory();
		LuaCalls.calls();
	}

	@Test
	public void galleryAndScreenshotPutImagesInMediaStore() throws Exception {
		File photo = new File(_activity.getFilesDir(), "photo.jpg");
		// A real file is written first, because a path with no file behind it, tried below,
		// inserts nothing.
		SystemAPI.saveImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), photo.getPath());
		SystemManager.saveImageToGallery(photo.getPath());
		SystemManager.takeScreenShot();
		LuaCalls.calls();
		List<?> inserts = shadowOf(_activity.getContentResolver()).getInsertStatements();
		assertEquals(2, inserts.size());
		// The gallery insert is titled with the file's name, and the screenshot insert with
		// screenshot_ followed by digits.
		assertEquals("photo.jpg", ((ShadowContentResolver.InsertStatement) inserts.get(0)).getContentValues().getAsString(MediaStore.Images.Media.TITLE));
		String shot = ((ShadowContentResolver.InsertStatement) inserts.get(1)).getContentValues().getAsString(MediaStore.Images.Media.TITLE);
		assertTrue(shot, shot.matches("screenshot_\\d+\\.jpg"));
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(_activity.getApplication()).getBroadcastIntents().get(0).getAction());

		SystemManager.saveImageToGallery(new File(_activity.getFilesDir(), "missing.jpg").getPath());
		LuaCalls.calls();
		// The missing file leaves inserts at two and broadcasts at two in total.
		assertEquals(2, shadowOf(_activity.getContentResolver()).getInsertStatements().size());
		assertEquals(2, shadowOf(_activity.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void orientationSensorReachesTheMapWhileItsListenerIsOn() {
		SensorManager sensorManager = (SensorManager) _activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensorManager).addSensor(sensor);
		MapManager.onLocationChanged(31.2, 121.5);
		SystemManager.initSensor();
		// The event's first value, 45, reaches Lua as the compass reading with six decimals.
		// destorySensor then leaves no listener on the manager.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 45f, 0, 0 }).build());
		assertEquals(Arrays.asList("gCollectCompassAndroid(45.000000)"), LuaCalls.calls());
		SystemManager.destorySensor();
		assertSame(0, shadowOf(sensorManager).getListeners().size());
	}
}
