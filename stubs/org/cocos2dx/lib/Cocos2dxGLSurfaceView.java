/*
 * Stand-in for the cocos2d-x engine's GL surface view (the host engine). There is no GL thread
 * here: queueEvent posts the runnable to the main looper instead. The map view it is handed is
 * kept, as the engine keeps it.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.tencent.tencentmap.mapsdk.map.MapView;

public class Cocos2dxGLSurfaceView extends SurfaceView {

	private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView = null;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MapView mMapView = null;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mCocos2dxGLSurfaceView = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return mCocos2dxGLSurfaceView;
	}

	public void queueEvent(Runnable runnable) {
		mHandler.post(runnable);
	}

	public void setMapView(MapView mapView) {
		mMapView = mapView;
	}
}
