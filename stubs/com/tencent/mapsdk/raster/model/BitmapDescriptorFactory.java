/*
 * Stand-in for the map SDK's marker icon factory (the map is a renderer that isn't rebuilt here).
 */
package com.tencent.mapsdk.raster.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor();
	}
}
