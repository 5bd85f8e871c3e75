/*
 * Exercises MapManager under Robolectric. Each test starts the activity, initialises the map,
 * gives a location fix at 31.2,121.5 and clears the log. It then drives MapManager's static entry
 * points and checks private fields through reflection and the Lua calls through LuaCalls. Taps are
 * built from the map projection, and animated changes are advanced by idling the main looper.
 * Teardown destroys the activity and expects the manager to drop its map view.
 */
package org.cocos2dx.lua;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {

	/**
	 * Kept so teardown can run pause, stop and destroy on the same activity.
	 */
	private ActivityController<AppActivity> _controller;
	private AppActivity _activity;

	/**
	 * Builds the semicolon-separated key,value string that addMarker parses: lat goes to fPosX and
	 * lng to fPosY, isAroundPlayer is the text true or false, and nearbyCount feeds the badge.
	 */
	static String event(String id, double lat, double lng, String around, int nearbyCount) {
		return "iEventId," + id + ";fPosX," + lat + ";fPosY," + lng + ";eventName,Well;res,res/image/ui/commonIcon/number1.png"
				+ ";eventType,2;isAroundPlayer," + around + ";iGender,1;nearbyCount," + nearbyCount;
	}

	/**
	 * Pass a Class to read a static field with a null receiver, or an object to read an instance
	 * field. getDeclaredField finds only fields declared on that exact class, not inherited ones,
	 * and the result is cast unchecked to whatever type the caller assigns.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner instanceof Class ? null : owner);
	}

	static MapManager manager() throws Exception {
		return field(MapManager.class, "s_instance");
	}

	static MapView mapView() throws Exception {
		return field(manager(), "_mapView");
	}

	private Marker marker(String id) throws Exception {
		return manager().getMarker(id);
	}

	/**
	 * Projects the position to screen pixels and sends a down/up pair there, so the map's own hit
	 * test picks the marker.
	 */
	private void tap(LatLng position) throws Exception {
		Point point = mapView().getProjection().toScreenLocation(position);
		mapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		mapView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
	}

	@Before
	public void start() {
		_controller = LuaCalls.start();
		_activity = _controller.get();
		// This first fix is the player position that later assertions measure from. calls()
		// flushes the looper and the clear then discards the setup output.
		MapManager.initMap();
		MapManager.onLocationChanged(31.2, 121.5);
		LuaCalls.calls();
		ShadowLog.clear();
	}

	@After
	public void end() throws Exception {
		_controller.pause().stop().destroy();
		// Destroying the activity must null the static manager's map view.
		assertNull(mapView());
	}

	@Test
	public void initMapPutsTheMapWindowOverTheGame() throws Exception {
		MapView mapView = mapView();
		ViewGroup window = (ViewGroup) mapView.getParent();
		// A window token shows that the map's parent is attached to a window and not only created.
		assertNotNull(window.getWindowToken());
		assertSame(mapView, window.getChildAt(0));
		assertTrue(window.getChildAt(1) instanceof DrawRectView);
		assertSame(mapView, field(Cocos2dxGLSurfaceView.getInstance(), "mMapView"));
	}

	@Test
	public void addMarkerBuildsItsViewWithBadgeAndFigure() throws Exception {
		// The trailing segments test the parser: a segment without a comma is dropped, and a
		// segment with extra commas keeps only its second field, so extra maps to 1.
		MapManager.addMarker(event("7", 31.25, 121.5, "false", 0) + ";broken;extra,1,2");
		MapManager.addMarker(event("8", 31.26, 121.5, "true", 2));
		LuaCalls.calls();
		EventInfo info = (EventInfo) ((java.util.Map<?, ?>) field(manager(), "_eventMap")).get("7");
		assertFalse(info.isContainsKey("broken"));
		assertEquals("1", info.getValue("extra"));
		Marker plain = marker("7");
		assertEquals(31.25, plain.getPosition().getLatitude(), 0);
		assertEquals(121.5, plain.getPosition().getLongitude(), 0);
		assertEquals("Well", plain.getTitle());
		// Without a count the marker view has four children. With nearbyCount 2 it has seven, and
		// child 6 reads 3, one above the count.
		assertEquals(4, ((RelativeLayout) plain.getMarkerView()).getChildCount());
		RelativeLayout badged = (RelativeLayout) marker("8").getMarkerView();
		assertEquals(7, badged.getChildCount());
		assertEquals("3", ((TextView) badged.getChildAt(6)).getText().toString());
	}

	@Test
	public void locationFixesPlaceAndMoveThePlayerAndItsCircle() throws Exception {
		// The first fix creates the player marker and its circle of radius 100. A second fix moves
		// both in place rather than replacing them.
		Marker me = field(manager(), "_location");
		Circle circle = field(manager(), "_circle");
		assertEquals("me", me.getTitle());
		assertEquals(100, circle.getRadius(), 0);
		assertEquals(31.2, mapView().getMap().getMapCenter().getLatitude(), 0);
		MapManager.onLocationChanged(31.3, 121.6);
		assertSame(me, field(manager(), "_location"));
		assertEquals(31.3, me.getPosition().getLatitude(), 0);
		assertEquals(121.6, circle.getCenter().getLongitude(), 0);
	}

	@Test
	public void tappingAMarkerTakesOneOfThreeBranches() throws Exception {
		// The three markers differ in distance from the player, nearbyCount and isAroundPlayer,
		// and each tap below lands in a different branch.
		MapManager.addMarker(event("1", 31.2, 121.6, "false", 2));
		MapManager.addMarker(event("2", 31.2005, 121.5, "false", 0));
		MapManager.addMarker(event("3", 31.2005, 121.5005, "true", 0));
		LuaCalls.calls();
		tap(marker("1").getPosition());
		List<String> calls = LuaCalls.calls();
		assertTrue(calls.get(0), calls.get(0).matches("gOnMarkerSelected\\(1,95\\d\\d,-?\\d+,-?\\d+,-?\\d+,-?\\d+\\)"));

		tap(marker("3").getPosition());
		assertTrue(LuaCalls.calls().contains("gShowCollectEventAndroid(3,2,true)"));
		// The around-player branch also shows the middle panel of the overlay DrawRectView.
		assertTrue((Boolean) field(field(manager(), "_drView"), "_isShowMiddle"));

		// Cleared so that calls.get(0) below is the camera call and not one left from the earlier
		// taps.
		ShadowLog.clear();
		tap(marker("2").getPosition());
		calls = LuaCalls.calls();
		assertTrue(calls.get(0), calls.get(0).matches("gShowCollectCameraAndroid\\(2,-?\\d+,-?\\d+,-?\\d+,-?\\d+\\)"));
		assertNotNull(field(manager(), "_cameraView"));
		assertEquals(View.GONE, mapView().getVisibility());
	}

	@Test
	public void searchClearsTheMarkersAndReturnsToThePlayer() throws Exception {
		// Lowering the zoom reports gZoomOut. The log is then cleared so that the search calls
		// stand alone.
		mapView().getMap().setZoom(16);
		assertEquals(Arrays.asList("gZoomOut()"), LuaCalls.calls());
		ShadowLog.clear();
		MapManager.addMarker(event("1", 31.3, 121.6, "false", 0));
		// The map is panned away to the marker before searching. Each search reports the player's
		// fix with six decimals, followed by gCollectSearch for false or gCollectAround for true.
		MapManager.focusToCenter();
		mapView().getMap().setCenter(new LatLng(31.3, 121.6));
		MapManager.search("false");
		MapManager.search("true");
		assertEquals(Arrays.asList("gCollectUpdateLocationAndroid(31.200000,121.500000)", "gCollectSearch()",
				"gCollectUpdateLocationAndroid(31.200000,121.500000)", "gCollectAround()"), LuaCalls.calls());
		// Searching removes the markers, recentres on the player at zoom 18 and starts the
		// vibrator.
		assertNull(marker("1"));
		assertEquals(31.2, mapView().getMap().getMapCenter().getLatitude(), 0);
		assertEquals(18, mapView().getZoomLevel());
		assertTrue(shadowOf(_activity.getSystemService(android.os.Vibrator.class)).isVibrating());
	}

	@Test
	public void cameraViewOpensOverTheGameAndReportsAngles() throws Exception {
		// The left panel is set before the camera opens and reads false afterwards, so opening the
		// camera resets it.
		MapManager.setIsShowLeft("true");
		MapManager.openCameraView("9,31.2005,121.5");
		LuaCalls.calls();
		DrawRectView panels = field(manager(), "_drView");
		assertFalse((Boolean) field(panels, "_isShowLeft"));
		assertFalse((Boolean) field(panels, "_isShowMiddle"));
		CameraSurfaceView camera = field(manager(), "_cameraView");
		assertSame(_activity.mFrameLayout, camera.getParent());
		assertEquals(View.GONE, mapView().getVisibility());

		// An orientation event whose first value, the azimuth, is 12.5.
		SensorEventBuilder sensorEvent = SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 12.5f, 0, 0 });
		MapManager.onSensorChanged(sensorEvent.build());
		List<String> calls = LuaCalls.calls();
		assertTrue(calls.get(0), calls.get(0).matches("gShowCollectCameraAndroid\\(9,\\d+,\\d+,\\d+,\\d+\\)"));
		// While the camera is open, one sensor event logs both the compass call and the
		// avatar-angle call, each with six decimals.
		assertEquals(Arrays.asList("gCollectCompassAndroid(12.500000)", "gSetAvatarAngleAndroid(12.500000)"), calls.subList(1, 3));

		// After closing, the next call logged for the same event is the compass one, at index 3 of
		// the cumulative log.
		MapManager.closeCameraView();
		MapManager.onSensorChanged(sensorEvent.build());
		assertEquals("gCollectCompassAndroid(12.500000)", LuaCalls.calls().get(3));
		assertNull(field(manager(), "_cameraView"));
		assertEquals(View.VISIBLE, mapView().getVisibility());
	}

	@Test
	public void mergeAndSpinMoveMarkersAroundTheAnchor() throws Exception {
		MapManager.addMarker(event("a", 31.21, 121.51, "false", 0));
		MapManager.addMarker(event("b", 31.22, 121.52, "false", 0));
		MapManager.addMarker(event("c", 31.23, 121.53, "false", 0));
		// Merging keeps a and removes b and c once the 500 ms of animation has run, leaving two
		// entries in the map's marker list.
		MapManager.mergeMarker("a,b,c");
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(marker("b"));
		assertNull(marker("c"));
		assertEquals(2, ((List<?>) field(mapView().getMap(), "mMarkers")).size());

		// spinMarker takes an anchor id followed by event strings, all joined by &. After the
		// animation, each new marker sits at its own event's coordinates.
		MapManager.spinMarker("a&" + event("d", 31.25, 121.55, "false", 0) + "&" + event("e", 31.17, 121.47, "false", 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(31.25, marker("d").getPosition().getLatitude(), 1e-9);
		assertEquals(121.47, marker("e").getPosition().getLongitude(), 1e-9);
	}

	@Test
	public void updateNearbyCountRebuildsTheBadge() throws Exception {
		MapManager.addMarker(event("7", 31.25, 121.5, "false", 0));
		// Marker 7's badge is rebuilt from the new count, 3 shown as 4, and the unknown id 9 does
		// not throw.
		MapManager.updateNearbyCount("7,3");
		MapManager.updateNearbyCount("9,3");
		LuaCalls.calls();
		RelativeLayout view = (RelativeLayout) marker("7").getMarkerView();
		assertEquals("4", ((TextView) view.getChildAt(5)).getText().toString());
	}

	@Test
	public void screenLocationRoutesAndUrlsUseTheMap() throws Exception {
		Point center = mapView().getProjection().toScreenLocation(new LatLng(31.2, 121.5));
		// The result is "x,y" in pixels from the same projection the map uses.
		assertEquals(center.x + "," + center.y, MapManager.getScreenLocation("31.2,121.5"));
		String[] east = MapManager.getScreenLocation("31.2,121.501").split(",");
		// At the zoom set up in start, 0.001 degree of longitude is about 186 pixels, and a delta
		// of 1 absorbs rounding.
		assertEquals(center.x + 186, Integer.parseInt(east[0]), 1);

		MapManager.goTo("31.21,121.51");
		MapManager.callBrowserOpenUrl("https://example.org/x");
		LuaCalls.calls();
		// getNextStartedActivity hands back the most recent start first, so the URL intent comes
		// out before the route intent from goTo.
		Intent url = shadowOf(_activity).getNextStartedActivity();
		Intent route = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The route carries the player's fix as the start and the goTo point as the destination,
		// both with six decimals.
		assertTrue(route.getDataString(), route.getDataString().contains("fromcoord=31.200000,121.500000&to=目标点&tocoord=31.210000,121.510000"));
		assertEquals("https://example.org/x", url.getDataString());
	}

	@Test
	public void zoomChangesTellLuaTheDirection() throws Exception {
		// The log is cumulative across the calls() reads: 17 logs gZoomOut, setting 17 again logs
		// nothing, and 19 logs gZoomIn.
		mapView().getMap().setZoom(17);
		LuaCalls.calls();
		mapView().getMap().setZoom(17);
		LuaCalls.calls();
		mapView().getMap().setZoom(19);
		assertEquals(Arrays.asList("gZoomOut()", "gZoomIn()"), LuaCalls.calls());
	}
}
