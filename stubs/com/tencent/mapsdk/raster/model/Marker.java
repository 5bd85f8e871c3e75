/*
 * Stand-in for the map SDK's marker: a position, a title, a tag and the view drawn for it (the map is a renderer that isn't rebuilt here).
 */
package com.tencent.mapsdk.raster.model;

import android.view.View;

import java.util.List;

public class Marker {

	private final List<Marker> mOwner;
	private LatLng mPosition;
	private String mTitle;
	private Object mTag = null;
	private View mMarkerView = null;

	public Marker(MarkerOptions options, List<Marker> owner) {
		mOwner = owner;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public View getMarkerView() {
		return mMarkerView;
	}

	public void setMarkerView(View view) {
		mMarkerView = view;
	}

	public void remove() {
		mOwner.remove(this);
	}
}
