/*
 * Stand-in for the map SDK's circle options (the map is a renderer that isn't rebuilt here).
 */
package com.tencent.mapsdk.raster.model;

public class CircleOptions {

	LatLng mCenter = null;
	double mRadius = 0;

	public CircleOptions center(LatLng center) {
		mCenter = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		mRadius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}
}
