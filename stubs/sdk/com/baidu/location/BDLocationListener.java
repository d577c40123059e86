/*
 * Stand-in for the Baidu location SDK: LocationClient hands on to Android's LocationManager and
 * Geocoder, and reports to this listener.
 */
package com.baidu.location;

public interface BDLocationListener {

	/**
	 * Called on the main thread once per start(), also when no location was found.
	 */
	void onReceiveLocation(BDLocation location);
}
