/*
 * Stand-in for the location SDK's manager (the location service is a device's). It hands on to
 * Android's LocationManager, listening to the GPS and network providers, and turns each Location
 * into a TencentLocation, with province and city from Geocoder when it answers and empty otherwise.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

public class TencentLocationManager {

	private static TencentLocationManager s_instance = null;

	private final Context mContext;
	private final LocationManager mLocationManager;
	private TencentLocationListener mListener = null;
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Address address = null;
			try {
				List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty())
					address = addresses.get(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String province = address == null || address.getAdminArea() == null ? "" : address.getAdminArea();
			String city = address == null || address.getLocality() == null ? "" : address.getLocality();
			mListener.onLocationChanged(new TencentLocation(location.getLatitude(), location.getLongitude(), province, city),
					TencentLocation.ERROR_OK, "");
		}
	};

	private TencentLocationManager(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static TencentLocationManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (s_instance == null || s_instance.mContext != app)
			s_instance = new TencentLocationManager(app);
		return s_instance;
	}

	/**
	 * The request is ignored and 0 is always returned; the location SDK applies the request's
	 * level and reports failures as non-zero codes.
	 */
	public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
		mListener = listener;
		resumeLocationUpdates();
		return 0;
	}

	public void pauseLocationUpdates() {
		mLocationManager.removeUpdates(mLocationListener);
	}

	public void resumeLocationUpdates() {
		if (mListener == null)
			return;
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
	}
}
