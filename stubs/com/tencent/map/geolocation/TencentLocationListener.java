/*
 * Stand-in for the location SDK's listener type (the location service is the device's; see
 * TencentLocationManager).
 */
package com.tencent.map.geolocation;

public interface TencentLocationListener {
	void onLocationChanged(TencentLocation location, int error, String reason);

	void onStatusUpdate(String name, int status, String desc);
}
