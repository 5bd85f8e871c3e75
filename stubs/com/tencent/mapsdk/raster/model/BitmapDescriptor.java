/*
 * Stand-in for the map SDK's marker icon (the map is a renderer that isn't rebuilt here).
 */
package com.tencent.mapsdk.raster.model;

public class BitmapDescriptor {
}
