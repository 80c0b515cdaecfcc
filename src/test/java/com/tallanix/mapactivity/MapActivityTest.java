/*
 * Exercises the map screen with hosts seeded through Hosts and a fixed device position, driving
 * Robolectric's main looper until the map's search results turn into markers. openMapWithHosts
 * opens the map as Discover would, hostMarkers picks out the visible markers that carry a
 * HostPointInfo, and marker finds one of them by title or fails. Tests follow a marker tap to its
 * info window, the window to SendRequestActivity, and that card's navigation menu to a route
 * intent. Others check the map opened from a list with a single host, and the map opened with no
 * extras at all.
 */
package com.tallanix.mapactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.discoveractivity.Hosts;
import com.tallanix.sendrequestactivity.SendRequestActivity;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	/** Opens the map from Discover and waits for the cloud search of the region in view. */
	public static MapActivity openMapWithHosts() throws Exception {
		// Two hosts lie near the fix at 39.9087, 116.3975 and one lies far off under another city
		// code; the tests expect only the near two to appear.
		Hosts.host("lin", "Lin", 39.9163, 116.3972, "故宫", "010");
		Hosts.host("wang", "Wang", 39.9370, 116.4551, "三里屯", "010");
		Hosts.host("chen", "Chen", 31.2400, 121.4900, "外滩", "021");
		Hosts.fix(39.9087, 116.3975);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.putExtra("classname", "DiscoverActivity");
		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		// Up to five rounds of one simulated second plus Wait.idle, stopping early once two host
		// markers show; if five rounds pass without them, the caller's assertion reports the miss.
		for (int i = 0; i < 5 && hostMarkers(map).size() < 2; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Wait.idle();
		}
		return map;
	}

	public static List<Marker> hostMarkers(MapActivity map) {
		List<Marker> markers = new ArrayList<Marker>();
		for (Marker marker : ((MapView) map.findViewById(R.id.mapView)).getMap().getMapScreenMarkers()) {
			// Only visible markers whose attached object is a HostPointInfo count as hosts, so any
			// other marker on the map stays out of the counts.
			if (marker.getObject() instanceof HostPointInfo && marker.isVisible()) {
				markers.add(marker);
			}
		}
		return markers;
	}

	private static Marker marker(MapActivity map, String title) {
		for (Marker marker : hostMarkers(map)) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		// Throwing AssertionError makes a missing title fail the test with that title named,
		// instead of a null pointer further on.
		throw new AssertionError("no marker " + title);
	}

	@Test
	public void showsTheHostsInViewAndATapOnTheWindowOpensTheCard() throws Exception {
		MapActivity map = openMapWithHosts();
		assertEquals(2, hostMarkers(map).size());
		Marker lin = marker(map, "Lin");

		map.onMarkerClick(lin);
		assertTrue(lin.isInfoWindowShown());
		map.onInfoWindowClick(lin);

		Intent card = shadowOf(map).getNextStartedActivity();
		assertEquals(SendRequestActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("lin", ((HostPointInfo) card.getSerializableExtra("hostPointInfo")).getUsername());
	}

	@Test
	public void navigationSendsTheRouteToTheOtherMapApp() throws Exception {
		MapActivity map = openMapWithHosts();
		map.onInfoWindowClick(marker(map, "Wang"));
		SendRequestActivity card = Robolectric.buildActivity(SendRequestActivity.class,
				shadowOf(map).getNextStartedActivity()).setup().get();

		shadowOf(card).clickMenuItem(R.id.navigateMap);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // Gaode

		// slat must match the fixed latitude 39.9087 and dlat Wang's 39.9370, checked as 39.937 so
		// the route matches whether or not the trailing zero is written.
		String route = shadowOf(map).getNextStartedActivity().getDataString();
		assertTrue(route, route.startsWith("androidamap://route?"));
		assertTrue(route, route.contains("slat=39.9087") && route.contains("dlat=39.937") && route.contains("dname=Wang"));
	}

	@Test
	public void aHostOpenedFromAListStaysTheOnlyMarkerAfterTheAreaSearch() throws Exception {
		Hosts.host("lin", "Lin", 39.9163, 116.3972, "故宫", "010");
		Hosts.host("wang", "Wang", 39.9370, 116.4551, "三里屯", "010");
		HostPointInfo lin = new HostPointInfo().setUsername("lin").setNickname("Lin").setLocationID("lin")
				.setLatitude(39.9163).setLongitude(116.3972);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.putExtra("classname", "NearbyActivity").putExtra("hostPointInfo", lin);
		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		// A fixed three rounds with no early exit, because the test waits for a marker not to
		// appear: Wang is near enough to show up in an area search, yet Lin must stay the only
		// marker.
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Wait.idle();
		}

		assertEquals(1, hostMarkers(map).size());
		assertTrue(marker(map, "Lin").isInfoWindowShown());
	}

	@Test
	public void aPushOpensThePlainMapWithoutAClassname() {
		// Built with no intent, so there is no classname extra; the city search button in the
		// custom action bar must still be present.
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		assertTrue(map.getSupportActionBar().getCustomView().findViewById(R.id.citySearchButton) != null);
	}
}
