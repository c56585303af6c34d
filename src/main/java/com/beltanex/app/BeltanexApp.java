/*
 * Holds state shared by every screen for the app's lifetime: the logged-in user, a refresh flag
 * for the personal info, and the latest position. onCreate registers one listener with both the
 * GPS and the network provider, so whichever provider reports last sets latitude and longitude.
 * Screens read the position through the getters.
 */
package com.beltanex.app;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * keeps the logged-in user and the user's latest location
 */
public class BeltanexApp extends Application {

	private int userId = 0; // 0 while nobody is logged in
	private String userName = null;
	private boolean updateInfo = false; // 个人信息修改后需要刷新
	/**
	 * Both stay 0 until the first fix arrives.
	 */
	private double latitude = 0;
	private double longitude = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		LocationListener locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}

			public void onStatusChanged(String provider, int status, Bundle extras) { }

			public void onProviderEnabled(String provider) { }

			public void onProviderDisabled(String provider) { }
		};
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			// Zero minimum time and distance ask for every fix the provider produces.
			locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
		}
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(boolean updateInfo) {
		this.updateInfo = updateInfo;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
