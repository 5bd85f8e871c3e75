/*
 * Stand-in for the map SDK's map view (the map is a renderer that isn't rebuilt here): it draws no
 * tiles. A tap within a few pixels of a marker's point calls the marker-click listener with it.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mapsdk.raster.model.Marker;

public class MapView extends View {

	private static final int TAP_SLOP = 20;
	private final TencentMap mMap = new TencentMap();

	public MapView(Context context) {
		super(context);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public TencentMap getMap() {
		return mMap;
	}

	public int getZoomLevel() {
		return mMap.getZoomLevel();
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP || mMap.mMarkerClickListener == null)
			return true;
		Projection projection = getProjection();
		for (int i = mMap.mMarkers.size() - 1; i >= 0; i--) {
			Marker marker = mMap.mMarkers.get(i);
			Point point = projection.toScreenLocation(marker.getPosition());
			if (Math.hypot(point.x - event.getX(), point.y - event.getY()) <= TAP_SLOP) {
				mMap.mMarkerClickListener.onMarkerClick(marker);
				break;
			}
		}
		return true;
	}
}
