/*
 * Stand-in for the map SDK's projection (the map is a renderer that isn't rebuilt here): Web
 * Mercator with 256-pixel tiles at the map's zoom level, the map's centre at the middle of the view.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;

import com.tencent.mapsdk.raster.model.LatLng;

public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toScreenLocation(LatLng latLng) {
		TencentMap map = mMapView.getMap();
		double worldSize = 256 * Math.pow(2, map.getZoomLevel());
		LatLng center = map.getMapCenter();
		double x = worldX(latLng, worldSize) - worldX(center, worldSize);
		double y = worldY(latLng, worldSize) - worldY(center, worldSize);
		return new Point((int) Math.round(x) + mMapView.getWidth() / 2, (int) Math.round(y) + mMapView.getHeight() / 2);
	}

	private static double worldX(LatLng latLng, double worldSize) {
		return (latLng.getLongitude() + 180) / 360 * worldSize;
	}

	private static double worldY(LatLng latLng, double worldSize) {
		double sin = Math.sin(Math.toRadians(latLng.getLatitude()));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
