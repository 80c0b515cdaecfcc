/*
 * Robolectric tests for the nearby-hosts screen: each registers hosts and a position through the
 * Hosts helper, builds NearbyActivity, waits for its list adapter to fill and then acts on the
 * rows. One test checks that of two hosts just the one within ten kilometres is listed, and that
 * tapping it starts MapActivity carrying that host. The other checks that a long press followed by
 * the dialog's first choice adds the host to LocalFavoriteData.
 */
package com.tallanix.nearbyactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.widget.ListView;

import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.discoveractivity.Hosts;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.services.LocalFavoriteData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {

	@Test
	public void listsTheHostWithinTenKilometresAndOpensItOnTheMap() throws Exception {
		// 故宫 is about 1 km from the fix, 颐和园 about 13 km
		Hosts.host("lin", "Lin", 39.9163, 116.3972, "故宫", "010");
		Hosts.host("zhao", "Zhao", 39.9999, 116.2755, "颐和园", "010");
		Hosts.fix(39.9087, 116.3975);

		NearbyActivity activity = Robolectric.buildActivity(NearbyActivity.class).setup().get();
		ListView list = activity.getListView();
		// The adapter is filled asynchronously, so the test polls until a first row exists and
		// then drains pending work, so the single-row count is not read while rows may still be
		// arriving.
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		Wait.idle();

		assertEquals(1, list.getAdapter().getCount());
		// Row items are Location objects whose provider string holds the host's display name.
		assertEquals("Lin", ((Location) list.getAdapter().getItem(0)).getProvider());

		list.performItemClick(null, 0, 0);
		android.content.Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The extras tell the map which screen opened it and which host to show.
		assertEquals("NearbyActivity", map.getStringExtra("classname"));
		assertEquals("lin", ((HostPointInfo) map.getSerializableExtra("hostPointInfo")).getUsername());
	}

	@Test
	public void longPressAddsTheHostToTheFavorites() throws Exception {
		Hosts.host("lin", "Lin", 39.9163, 116.3972, "故宫", "010");
		Hosts.fix(39.9087, 116.3975);
		NearbyActivity activity = Robolectric.buildActivity(NearbyActivity.class).setup().get();
		ListView list = activity.getListView();
		// The favorites store must also be loaded before the long press, because the add goes into
		// it.
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& LocalFavoriteData.getInstance().isLoaded());
		HostPointInfo lin = HostPointInfo.getHostPointInfo((Location) list.getAdapter().getItem(0));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(choice).clickOnItem(0);
		Wait.until(() -> LocalFavoriteData.getInstance().contains(lin));

		assertEquals(activity.getString(R.string.add_favorite_success_text), ShadowToast.getTextOfLatestToast());
		assertTrue(LocalFavoriteData.getInstance().contains(lin));
	}
}
