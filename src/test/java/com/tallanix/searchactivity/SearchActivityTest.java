package com.tallanix.searchactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps2d.model.Marker;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.mapactivity.MapActivityTest;

import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Test
	public void aKeywordFindsTheHostInTheMapAreaAndShowsItOnTheMap() throws Exception {
		MapActivity map = MapActivityTest.openMapWithHosts();
		map.getSupportActionBar().getCustomView().findViewById(R.id.keywordSearchButton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(202, started.requestCode);

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
		((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.searchEditText)).setText("Wang");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Wait.until(() -> search.findViewById(R.id.maskProgress).getVisibility() != View.VISIBLE);
		ListView list = search.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Wang", ((Location) list.getItemAtPosition(0)).getProvider());

		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		shadowOf(map).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		List<Marker> shown = MapActivityTest.hostMarkers(map);
		assertEquals(1, shown.size());
		assertEquals("Wang", shown.get(0).getTitle());
		assertTrue(shown.get(0).isInfoWindowShown());
	}
}
