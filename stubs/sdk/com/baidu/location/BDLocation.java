/*
 * Stand-in for the Baidu location SDK: LocationClient hands on to Android's LocationManager and
 * Geocoder, and this class carries the address they gave.
 */
package com.baidu.location;

/**
 * One location result. The fields are null when no fix or no address could be had.
 */
public class BDLocation {

	private final String mProvince;
	private final String mCity;
	private final String mDistrict;

	BDLocation(String province, String city, String district) {
		mProvince = province;
		mCity = city;
		mDistrict = district;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}

	public String getDistrict() {
		return mDistrict;
	}
}
