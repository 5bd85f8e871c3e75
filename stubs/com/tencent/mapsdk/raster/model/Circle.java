/*
 * Stand-in for the map SDK's circle (the map is a renderer that isn't rebuilt here).
 */
package com.tencent.mapsdk.raster.model;

public class Circle {

	private LatLng mCenter;
	private final double mRadius;

	public Circle(CircleOptions options) {
		mCenter = options.mCenter;
		mRadius = options.mRadius;
	}

	public void setCenter(LatLng center) {
		mCenter = center;
	}

	public LatLng getCenter() {
		return mCenter;
	}

	public double getRadius() {
		return mRadius;
	}
}
