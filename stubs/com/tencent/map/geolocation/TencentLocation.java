/*
 * Stand-in for the location SDK's fix (the location service is the device's; see
 * TencentLocationManager).
 */
package com.tencent.map.geolocation;

public class TencentLocation {

	public static final int ERROR_OK = 0;

	private final double mLatitude;
	private final double mLongitude;
	private final String mProvince;
	private final String mCity;

	public TencentLocation(double latitude, double longitude, String province, String city) {
		mLatitude = latitude;
		mLongitude = longitude;
		mProvince = province;
		mCity = city;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}
}
