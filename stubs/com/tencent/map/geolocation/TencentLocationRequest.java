/*
 * Stand-in for the location SDK's request (the location service is the device's; see
 * TencentLocationManager).
 */
package com.tencent.map.geolocation;

public class TencentLocationRequest {

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setRequestLevel(int requestLevel) {
		return this;
	}
}
