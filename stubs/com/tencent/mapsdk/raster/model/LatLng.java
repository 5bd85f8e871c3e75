/*
 * Stand-in for the map SDK's coordinate (the map is a renderer that isn't rebuilt here).
 */
package com.tencent.mapsdk.raster.model;

public class LatLng {

	private final double mLatitude;
	private final double mLongitude;

	public LatLng(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
