/*
 * Robolectric tests for host search. open registers two Beijing hosts, loads the search history
 * and builds SearchActivity with map bounds around both. search types text and calls run directly
 * in place of the one-second wait. The tests cover saving a favorite added from the results when
 * the screen pauses, a newer search replacing an older one's results, and clearing the text
 * mid-search. They also cover the round trip from MapActivity, where the picked result comes back
 * and is shown as the single host marker with its info window open.
 */
package com.tallanix.searchactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.discoveractivity.Hosts;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.mapactivity.MapActivityTest;
import com.tallanix.services.HostPointHistoryData;
import com.tallanix.services.LocalFavoriteData;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/** The search screen over central Beijing, where Lin and Wang host. */
	private static ActivityController<SearchActivity> open() throws Exception {
		Hosts.host("lin", "Lin", 39.9163, 116.3972, "故宫", "010");
		Hosts.host("wang", "Wang", 39.9370, 116.4551, "三里屯", "010");
		HostPointHistoryData.getInstance().load(); // as the map screen that opens it does
		// The bounds run from 39.8,116.3 to 40.0,116.5, enclosing both hosts at 39.9163,116.3972
		// and 39.9370,116.4551.
		Intent intent = new Intent().putExtra("latLngBounds", new LatLngBounds(new LatLng(39.8, 116.3), new LatLng(40.0, 116.5)));
		return Robolectric.buildActivity(SearchActivity.class, intent).setup();
	}

	/** Types the text and starts its search at once, as the one-second wait would; its answer stays queued. */
	private static void search(SearchActivity search, String text) {
		((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.searchEditText)).setText(text);
		search.run();
	}

	@Test
	public void aFavoriteAddedFromTheResultsIsSavedOnLeaving() throws Exception {
		ActivityController<SearchActivity> controller = open();
		SearchActivity search = controller.get();
		search(search, "Lin");
		ListView list = search.getListView();
		// A long press needs both the result row and the loaded favorites store.
		Wait.until(() -> list.getCount() == 1 && LocalFavoriteData.getInstance().isLoaded());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Wait.until(() -> LocalFavoriteData.getInstance().getCount() == 1);
		// Pausing the screen is expected to write favorites to favorites.bin in the files
		// directory; its UTF-8 text must contain the username in quotes.
		controller.pause();
		Wait.idle();
		String saved = new String(Files.readAllBytes(new File(search.getFilesDir(), "favorites.bin").toPath()), "UTF-8");
		assertTrue(saved, saved.contains("\"lin\""));
	}

	@Test
	public void aNewerSearchShowsOnlyItsOwnResults() throws Exception {
		SearchActivity search = open().get();
		search(search, "Wang");
		// Polls up to 500 times at 10 ms, about five seconds, while the main looper is idle, so
		// the second search starts once the first one's answer sits queued and unprocessed.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10); // until the first search's answer is queued
		}
		search(search, "Lin");
		ListView list = search.getListView();
		// The progress mask hides when a search completes, and the single Lin row shows that the
		// queued Wang answer was dropped.
		Wait.until(() -> search.findViewById(R.id.maskProgress).getVisibility() != View.VISIBLE);
		Wait.idle();

		assertEquals(1, list.getCount());
		assertEquals("Lin", ((Location) list.getItemAtPosition(0)).getProvider());
	}

	@Test
	public void clearingTheTextDuringASearchShowsTheHistoryOnly() throws Exception {
		SearchActivity search = open().get();
		// The Wang search is started and its text emptied before its answer is processed; the
		// progress mask must then be hidden and the list empty.
		search(search, "Wang");
		((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.searchEditText)).setText("");
		Wait.idle();

		assertEquals(View.INVISIBLE, search.findViewById(R.id.maskProgress).getVisibility());
		assertEquals(0, search.getListView().getCount());
	}

	@Test
	public void aKeywordFindsTheHostInTheMapAreaAndShowsItOnTheMap() throws Exception {
		MapActivity map = MapActivityTest.openMapWithHosts();
		map.getSupportActionBar().getCustomView().findViewById(R.id.keywordSearchButton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(202, started.requestCode);

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
		((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.searchEditText)).setText("Wang");
		// Here the text change itself triggers the search, so the main looper is advanced one
		// second for the delayed start.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Wait.until(() -> search.findViewById(R.id.maskProgress).getVisibility() != View.VISIBLE);
		ListView list = search.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Wang", ((Location) list.getItemAtPosition(0)).getProvider());

		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The result intent is handed back to the map as the answer to its request.
		shadowOf(map).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		List<Marker> shown = MapActivityTest.hostMarkers(map);
		assertEquals(1, shown.size());
		assertEquals("Wang", shown.get(0).getTitle());
		assertTrue(shown.get(0).isInfoWindowShown());
	}
}
