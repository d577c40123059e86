/*
 * Stand-in for the Baidu location SDK: LocationClient hands on to Android's LocationManager and
 * Geocoder, which is why only the address flag of these options has an effect.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving
	}

	boolean mIsNeedAddress;

	/**
	 * LocationClient only reads the last fix that Android already holds, which costs no power,
	 * so every mode behaves alike.
	 */
	public void setLocationMode(LocationMode mode) {
	}

	/**
	 * Results carry no coordinates, so the coordinate system does not matter.
	 */
	public void setCoorType(String coorType) {
	}

	/**
	 * Without the address the results carry no province, city or district.
	 */
	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}
}
