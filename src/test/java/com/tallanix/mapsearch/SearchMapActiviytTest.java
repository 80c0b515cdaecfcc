/*
 * Walks the city picker and the per-city host list. A filter typed into SearchMapActiviyt, a
 * sidebar letter or a hot-city button leads to a started intent whose citycode and cityname feed
 * CityUserActivity, and a host row there opens MapActivity with that host. Hosts are seeded by
 * city code, so whether a city's list comes back full or empty depends on which codes were seeded.
 * ListView positions include header views, so clicks and counts are offset by getHeaderViewsCount.
 */
package com.tallanix.mapsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.discoveractivity.Hosts;
import com.tallanix.mapactivity.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchMapActiviytTest {

	@Test
	public void pickingACityListsItsHostsAndShowsOneOnTheMap() throws Exception {
		Hosts.host("lin", "Lin", 39.9163, 116.3972, "故宫", "010");
		Hosts.host("chen", "Chen", 24.4475, 118.0700, "鼓浪屿", "0592");
		SearchMapActiviyt picker = Robolectric.buildActivity(SearchMapActiviyt.class).setup().get();

		// typed pinyin filters the cities
		((EditText) picker.findViewById(R.id.mapheader_edittext)).setText("xiam");
		ListView cities = (ListView) picker.findViewById(R.id.mapactivity_listview);
		int first = cities.getHeaderViewsCount();
		// first + 1 means exactly one city row after the headers; with 2 header views, for
		// example, the adapter count must be 3.
		assertEquals(first + 1, cities.getAdapter().getCount());
		// Clicks the first position after the headers, which is the single city the filter left.
		cities.performItemClick(null, first, 0);

		Intent pick = shadowOf(picker).getNextStartedActivity();
		assertEquals("0592", pick.getStringExtra("citycode"));
		assertEquals("厦门", pick.getStringExtra("cityname"));

		CityUserActivity city = Robolectric.buildActivity(CityUserActivity.class, pick).setup().get();
		ListView users = (ListView) city.findViewById(R.id.searchuser_listview);
		// The host list's adapter may still be null right after setup, so the test waits for it;
		// of the two seeded hosts only chen has code 0592.
		Wait.until(() -> users.getAdapter() != null);
		assertEquals(1, users.getAdapter().getCount());
		assertEquals(View.GONE, city.findViewById(R.id.searchuser_empty).getVisibility());

		users.performItemClick(null, 0, 0);
		// The map start is waited for rather than read at once, since the row click may start it
		// later.
		Wait.until(() -> shadowOf(city).peekNextStartedActivity() != null);
		Intent map = shadowOf(city).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("CityUserActivity", map.getStringExtra("classname"));
		assertEquals("chen", ((HostPointInfo) map.getSerializableExtra("hostPointInfo")).getUsername());
	}

	@Test
	public void sideBarLetterPutsItsFirstCityAtTheTop() {
		SearchMapActiviyt picker = Robolectric.buildActivity(SearchMapActiviyt.class).setup().get();
		ListView cities = (ListView) picker.findViewById(R.id.mapactivity_listview);
		View sideBar = picker.findViewById(R.id.mapactivity_sidebar);
		// The sidebar is split into 27 equal slots, A to Z and then #; G has index 6, so 6.5 slots
		// down is the middle of G's slot, e.g. y = 65 on a 270-pixel bar.
		float g = sideBar.getHeight() * 6.5f / 27; // A to Z and #
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, g, 0));
		Wait.idle();

		int top = cities.getFirstVisiblePosition();
		assertEquals("G", ((CityModel) cities.getItemAtPosition(top)).getNameTitle());
		Object above = cities.getItemAtPosition(top - 1);
		// The row above the top must not also be a G city, which shows that G's first city was
		// scrolled to the top rather than a later one.
		assertFalse(above instanceof CityModel && "G".equals(((CityModel) above).getNameTitle()));
	}

	@Test
	public void aHotCityWithNoHostsShowsTheEmptyList() throws Exception {
		Hosts.host("lin", "Lin", 39.9163, 116.3972, "故宫", "010");
		SearchMapActiviyt picker = Robolectric.buildActivity(SearchMapActiviyt.class).setup().get();
		ListView cities = (ListView) picker.findViewById(R.id.mapactivity_listview);
		// The button is looked up inside the list, as it sits in a header view; it picks code 021,
		// where this test seeds no host.
		cities.findViewById(R.id.mapheader_button4).performClick();

		Intent pick = shadowOf(picker).getNextStartedActivity();
		assertEquals("021", pick.getStringExtra("citycode"));
		CityUserActivity city = Robolectric.buildActivity(CityUserActivity.class, pick).setup().get();
		ListView users = (ListView) city.findViewById(R.id.searchuser_listview);
		Wait.until(() -> users.getAdapter() != null);

		assertEquals(0, users.getAdapter().getCount());
		// With no rows the empty view must be visible, the reverse of the GONE check in the first
		// test.
		assertEquals(View.VISIBLE, city.findViewById(R.id.searchuser_empty).getVisibility());
	}
}
