/*
 * Stand-in for the map SDK's marker options (the map is a renderer that isn't rebuilt here).
 */
package com.tencent.mapsdk.raster.model;

public class MarkerOptions {

	LatLng mPosition = null;
	String mTitle = "";

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}
}
