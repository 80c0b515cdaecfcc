package com.tallanix.discoveractivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.avos.avoscloud.AVUser;
import com.tallanix.cloudobjects.WTUser;

import org.robolectric.RuntimeEnvironment;

/** Test data: hosts stored through the AVOS stand-in, and the device's location fix. */
public final class Hosts {
	private Hosts() {
	}

	/** Signs up a user who accepts guests at the given place, then signs out. */
	public static WTUser host(String username, String nickname, double lat, double lon, String place, String cityCode)
			throws Exception {
		WTUser user = new WTUser();
		user.setUsername(username);
		user.setPassword("secret");
		user.signUp();
		user.setNickname(nickname);
		user.setLatitude(lat);
		user.setLongitude(lon);
		user.setLocationDescription(place);
		user.setCityCode(cityCode);
		user.setAcceptGuests(true);
		user.save();
		AVUser.logOut();
		return user;
	}

	/** Signs up and signs in a user who does not host. */
	public static WTUser signedIn(String username) throws Exception {
		WTUser user = new WTUser();
		user.setUsername(username);
		user.setPassword("secret");
		user.signUp();
		return user;
	}

	/** The device's location fix, as the GPS reports it. */
	public static void fix(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}
}
