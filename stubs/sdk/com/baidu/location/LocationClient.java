/*
 * Stand-in for the Baidu location SDK: hands on to Android's LocationManager (the last known fix
 * of the enabled providers) and Geocoder (the address of that fix).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private volatile boolean mStarted;

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Looks the location up on a worker thread (the geocoder may go to the network) and reports it
	 * to the listeners on the main thread. Every call makes one lookup.
	 */
	public void start() {
		mStarted = true;
		final boolean needAddress = mOption.mIsNeedAddress;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation result = locate(needAddress);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A client stopped meanwhile drops the result.
						if (!mStarted) {
							return;
						}
						for (BDLocationListener listener : mListeners) {
							listener.onReceiveLocation(result);
						}
					}
				});
			}
		}, "LocationClient").start();
	}

	public void stop() {
		mStarted = false;
	}

	private BDLocation locate(boolean needAddress) {
		Location location = getLastKnownLocation();
		if (location == null || !needAddress || !Geocoder.isPresent()) {
			return new BDLocation(null, null, null);
		}
		try {
			List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				return new BDLocation(address.getAdminArea(), address.getLocality(),
						address.getSubLocality());
			}
		} catch (Exception e) {
			// no geocoder service or no network: reported as a result without address
		}
		return new BDLocation(null, null, null);
	}

	/**
	 * The newest of the last fixes of the enabled providers; null without fix or permission.
	 */
	private Location getLastKnownLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// location permission not granted
		}
		return best;
	}
}
