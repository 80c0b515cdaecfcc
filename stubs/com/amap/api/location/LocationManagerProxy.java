/*
 * Stand-in for the old AMap location SDK's LocationManagerProxy. Location is a device, so this hands
 * on to Android's LocationManager: provider "lbs" (AMap's mixed fix) listens on the network and GPS
 * providers, any other name on that provider. Fixes reach the listener on the main thread as
 * AMapLocation; a last known fix is answered at once (posted), as the SDK gives its cached fix.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private final LocationManager mManager;
	private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		final LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		mListeners.put(listener, forward);
		String[] providers = "lbs".equals(provider) ? new String[] { LocationManager.NETWORK_PROVIDER,
				LocationManager.GPS_PROVIDER } : new String[] { provider };
		Location last = null;
		for (String p : providers) {
			if (mManager.getAllProviders().contains(p)) {
				mManager.requestLocationUpdates(p, minTime, minDistance, forward, Looper.getMainLooper());
				Location known = mManager.getLastKnownLocation(p);
				if (known != null && (last == null || known.getTime() > last.getTime())) {
					last = known;
				}
			}
		}
		if (last != null) {
			final Location fix = last;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mListeners.get(listener) == forward) {
						forward.onLocationChanged(fix);
					}
				}
			});
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mManager.removeUpdates(forward);
		}
	}

	public void destroy() {
		for (LocationListener forward : mListeners.values()) {
			mManager.removeUpdates(forward);
		}
		mListeners.clear();
	}
}
