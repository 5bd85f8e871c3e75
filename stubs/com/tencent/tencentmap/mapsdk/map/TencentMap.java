/*
 * Stand-in for the map SDK's map (the map is a renderer that isn't rebuilt here). It keeps the
 * camera (centre and zoom level) and the markers. Like a renderer once it has drawn, it reports
 * each camera move to onCameraChangeFinish on the main looper, after the move's call has returned,
 * with the camera as it stands then.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	final List<Marker> mMarkers = new ArrayList<Marker>();
	OnMarkerClickListener mMarkerClickListener = null;
	private OnMapCameraChangeListener mCameraChangeListener = null;
	private LatLng mCenter = new LatLng(0, 0);
	private int mZoom = 10;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		return new Circle(options);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapCameraChangeListener(OnMapCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setZoom(int zoom) {
		mZoom = zoom;
		cameraChanged();
	}

	public void setCenter(LatLng center) {
		mCenter = center;
		cameraChanged();
	}

	public void animateTo(LatLng center) {
		setCenter(center);
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public LatLng getMapCenter() {
		return mCenter;
	}

	private void cameraChanged() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCameraChangeListener != null)
					mCameraChangeListener.onCameraChangeFinish(new CameraPosition(mCenter, mZoom));
			}
		});
	}
}
