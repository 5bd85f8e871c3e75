/*
 * Stand-in for the map SDK's marker animator (the map is a renderer that isn't rebuilt here): a
 * ValueAnimator that moves the marker along the path in the given time.
 */
package com.tencent.tencentmap.mapsdk.raster.utils.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapView;

public class MarkerTranslateAnimator {

	private final ValueAnimator mAnimator;

	public MarkerTranslateAnimator(final Marker marker, MapView mapView, long duration, final LatLng[] path) {
		mAnimator = ValueAnimator.ofFloat(0, path.length - 1);
		mAnimator.setDuration(duration);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				int i = Math.min((int) t, path.length - 2);
				double f = t - i;
				LatLng from = path[i];
				LatLng to = path[i + 1];
				marker.setPosition(new LatLng(from.getLatitude() + (to.getLatitude() - from.getLatitude()) * f,
						from.getLongitude() + (to.getLongitude() - from.getLongitude()) * f));
			}
		});
	}

	public void addAnimatorListener(Animator.AnimatorListener listener) {
		mAnimator.addListener(listener);
	}

	public void startAnimation() {
		mAnimator.start();
	}
}
