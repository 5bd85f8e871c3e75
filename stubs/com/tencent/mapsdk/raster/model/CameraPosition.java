/*
 * Stand-in for the map SDK's camera position, reported to the camera-change listener (the map is a renderer that isn't rebuilt here).
 */
package com.tencent.mapsdk.raster.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
