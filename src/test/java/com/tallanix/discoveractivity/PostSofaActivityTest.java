/*
 * Exercises the screen where a signed-in user offers a sofa. Options are set through dialogs, and
 * an address is picked in MapSearchActivity, either by keyword search or from places near the map
 * centre. The save menu item then writes the user record. Each test reads the record back from the
 * cloud user table and waits for its accept-guests flag before checking fields. The first test
 * also checks that the city user list and CloudSearchWrapper then find the new host. Later tests
 * cover a centre lookup that must not finish the picker and a save refused without an address.
 */
package com.tallanix.discoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.mapsearch.CityUserActivity;
import com.tallanix.services.CloudSearchWrapper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostSofaActivityTest {

	/**
	 * Queries the _User table by username and casts the first match to WTUser, so checks see the
	 * saved values rather than a local object. An AVException is rethrown unchecked so callers
	 * need not declare it.
	 */
	private static WTUser stored(String username) {
		AVQuery<AVUser> query = new AVQuery<AVUser>("_User");
		query.whereEqualTo("username", username);
		try {
			return AVUser.cast(query.getFirst(), WTUser.class);
		} catch (AVException e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps the address field and opens the picker it starts. */
	private static MapSearchActivity openPicker(PostSofaActivity post, ShadowActivity.IntentForResult[] started) {
		// The address field starts the picker for a result. The request goes into started[0]
		// because the caller needs it later to send the result back; the array slot serves as an
		// out-parameter.
		post.findViewById(R.id.talk_adress).performClick();
		started[0] = shadowOf(post).getNextStartedActivityForResult();
		// Building the picker from the started intent gives it whatever extras the post screen
		// set.
		return Robolectric.buildActivity(MapSearchActivity.class, started[0].intent).setup().get();
	}

	private static void returnPick(PostSofaActivity post, ShadowActivity.IntentForResult started, MapSearchActivity picker) {
		// Waits until the picker is finishing, then hands the result intent it left to the post
		// screen against the original request.
		Wait.until(picker::isFinishing);
		shadowOf(post).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	/**
	 * Inflates the row at that adapter position with no recycled view and reads its text field.
	 */
	private static String rowText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.edit_item_text)).getText().toString();
	}

	@Test
	public void theSofaIsSavedWithThePlaceFoundByKeywordAndTheSearchesFindIt() throws Exception {
		Hosts.signedIn("me");
		PostSofaActivity post = Robolectric.buildActivity(PostSofaActivity.class).setup().get();
		post.findViewById(R.id.talk_consultation_relat2).performClick(); // laundry: no
		// The dialog opened by the row click is the latest one, so its choice layout is looked up
		// there.
		ShadowDialog.getLatestDialog().findViewById(R.id.talk_dialog_relatilayout2).performClick();
		post.findViewById(R.id.talk_consultation_relat8).performClick(); // max guests: 5+
		// Item 5 of the list dialog is the choice the later check expects to be stored as -1.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(5);
		((EditText) post.findViewById(R.id.talk_consultation_remarks)).setText("Bring a towel");

		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		MapSearchActivity picker = openPicker(post, started);
		// The location field is tapped before the keyword is typed, in the order a user would
		// follow.
		picker.findViewById(R.id.location_edittext).performClick();
		EditText keyword = (EditText) picker.findViewById(R.id.editText);
		keyword.setText("鼓浪屿");
		// Sending IME_ACTION_SEARCH runs the search as the keyboard's search key would. Wait.idle
		// then lets its answer reach the list.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Wait.idle();
		ListView places = (ListView) picker.findViewById(R.id.edit_text_layout_list);
		assertEquals("鼓浪屿", rowText(places, 0));
		// Clicking row 0 picks that place, and the picker is expected to finish with it as its
		// result.
		places.performItemClick(null, 0, 0);
		returnPick(post, started[0], picker);

		// The save runs in the background, so the test polls the stored record instead of checking
		// at once.
		shadowOf(post).clickMenuItem(R.id.post_status);
		Wait.until(() -> stored("me").getAcceptGuests());
		WTUser me = stored("me");
		assertEquals("0592", me.getCityCode());
		assertEquals(24.4475, me.getLatitude(), 1e-6);
		assertFalse(me.getLaundary());
		assertFalse(me.getWarmShower()); // a new user's stored no, shown as no and left unopened
		// The -1 comes from item 5, picked in the max-guests dialog above.
		assertEquals(-1, me.getMaxGuests());
		assertEquals("Bring a towel", me.getHostRemark());
		// Only the ending of the stored description is checked against the picked place name.
		assertTrue(me.getLocationDescription().endsWith("鼓浪屿"));

		// the city search lists the new host
		Intent xiamen = new Intent().putExtra("citycode", "0592").putExtra("cityname", "厦门");
		// The city screen is built with the city code the record just got, so it should list
		// exactly this host.
		CityUserActivity city = Robolectric.buildActivity(CityUserActivity.class, xiamen).setup().get();
		ListView users = (ListView) city.findViewById(R.id.searchuser_listview);
		// The adapter appears only once the query answers, so the test waits for it before
		// counting rows.
		Wait.until(() -> users.getAdapter() != null);
		assertEquals(1, users.getAdapter().getCount());
		// and so does the map's cloud search
		List<HostPointInfo> found = new ArrayList<HostPointInfo>();
		// The wrapper takes the post screen as its context. Its listener adds every result batch
		// to found.
		CloudSearchWrapper wrapper = new CloudSearchWrapper(post);
		wrapper.setCloudSearchListener(result -> found.addAll(result.data));
		// An empty keyword and a radius of 1000 around a point close to the saved latitude 24.4475
		// are expected to return this host.
		wrapper.search("", 24.4475, 118.0700, 1000);
		Wait.until(() -> !found.isEmpty());
		assertEquals("me", found.get(0).getUsername());
	}

	@Test
	public void aPlaceNearTheMapCentreCanBePicked() throws Exception {
		// The user's saved coordinates are where the test expects the picker to start its map
		// centre and its address line.
		WTUser me = Hosts.signedIn("me");
		me.setLatitude(39.9087);
		me.setLongitude(116.3975);
		me.save();
		PostSofaActivity post = Robolectric.buildActivity(PostSofaActivity.class).setup().get();

		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		MapSearchActivity picker = openPicker(post, started);
		// Advances the main looper one second so delayed centre work runs, then Wait.idle lets its
		// answers land.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Wait.idle();
		assertEquals("北京市东城区天安门", ((TextView) picker.findViewById(R.id.mapsearch_addressName)).getText().toString());
		ListView nearby = (ListView) picker.findViewById(R.id.edit_listview);
		// Two nearby rows are expected and row 1 is picked. The saved latitude of 39.9163, not the
		// centre's 39.9087, shows the pick was stored rather than the centre.
		assertEquals(2, nearby.getAdapter().getCount());
		assertEquals("故宫", rowText(nearby, 1));
		nearby.performItemClick(null, 1, 0);
		returnPick(post, started[0], picker);

		shadowOf(post).clickMenuItem(R.id.post_status);
		Wait.until(() -> stored("me").getAcceptGuests());
		assertEquals("010", stored("me").getCityCode());
		assertEquals(39.9163, stored("me").getLatitude(), 1e-6);
	}

	@Test
	public void optionsSavedUnopenedKeepTheirStoredValues() throws Exception {
		// The stored record gets a description and couch set to true before the screen opens.
		// Saving without opening those options must keep couch true, and laundry, never set, reads
		// false.
		WTUser me = Hosts.signedIn("me");
		me.setLocationDescription("故宫");
		me.setCouch(true);
		me.save();
		PostSofaActivity post = Robolectric.buildActivity(PostSofaActivity.class).setup().get();

		// No address is picked here, yet the save succeeds, so the stored description serves as
		// the address.
		shadowOf(post).clickMenuItem(R.id.post_status);
		Wait.until(() -> stored("me").getAcceptGuests());
		assertFalse(stored("me").getLaundary());
		assertTrue(stored("me").getCouch());
	}

	@Test
	public void aCentreLookupAnsweringOnTheEditPagePicksNothing() throws Exception {
		Hosts.signedIn("me");
		PostSofaActivity post = Robolectric.buildActivity(PostSofaActivity.class).setup().get();
		// The request record is discarded because this test only checks that the picker stays
		// open.
		MapSearchActivity picker = openPicker(post, new ShadowActivity.IntentForResult[1]);

		// The picker switches to keyword entry, and then a delayed centre lookup is allowed to
		// answer. It must not select a place, so isFinishing stays false.
		picker.findViewById(R.id.location_edittext).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Wait.idle();
		assertFalse(picker.isFinishing());
	}

	@Test
	public void savingWithNoAddressIsRefused() throws Exception {
		Hosts.signedIn("me");
		PostSofaActivity post = Robolectric.buildActivity(PostSofaActivity.class).setup().get();

		// With no address picked and none stored, saving shows the please-choose-address toast and
		// leaves acceptGuests false.
		shadowOf(post).clickMenuItem(R.id.post_status);
		Wait.idle();

		assertEquals(post.getString(R.string.please_choose_address), ShadowToast.getTextOfLatestToast());
		assertFalse(stored("me").getAcceptGuests());
	}
}
