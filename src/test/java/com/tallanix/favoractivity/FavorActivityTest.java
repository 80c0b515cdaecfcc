/*
 * Covers favorites. One added while signed out is kept only on the device. After sign-in, the
 * favorites screen offers to upload it, and accepting syncs it into the cloud list and shows one
 * row. A long-press delete then removes it from both the cloud and the local data. The second test
 * checks that the first sync still runs when the location fix arrives after the screen opened, and
 * that the list then stops refreshing.
 */
package com.tallanix.favoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.ListView;

import com.avos.avoscloud.AVCloud;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.discoveractivity.Hosts;
import com.tallanix.services.CloudFavoriteWrapper;
import com.tallanix.services.LocalFavoriteData;

import java.util.concurrent.TimeUnit;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FavorActivityTest {

	/**
	 * Calls the getFavorites cloud function for a user and returns its string result. Tests search
	 * that result for the quoted username.
	 */
	private static String cloudFavorites(String username) throws Exception {
		return (String) AVCloud.callFunction("getFavorites", Collections.singletonMap("username", username));
	}

	@Test
	public void localFavoriteIsSyncedListedAndRemoved() throws Exception {
		Hosts.host("lin", "Lin", 39.9163, 116.3972, "故宫", "010");
		// A GPS fix near the host is simulated before the screen opens.
		Hosts.fix(39.9087, 116.3975);
		// favored before signing in: kept only on the device
		LocalFavoriteData.getInstance().load();
		// addFavorite is called with a null first argument before anyone signs in, after the local
		// store was loaded. The favorite is meant to stay on the device until the sync.
		CloudFavoriteWrapper.addFavorite(null, new HostPointInfo().setUsername("lin").setNickname("Lin")
				.setLocDesc("故宫").setLatitude(39.9163).setLongitude(116.3972).setLocationID("lin"));
		Hosts.signedIn("me");

		FavorActivity activity = Robolectric.buildActivity(FavorActivity.class).setup().get();
		// Advances the main looper 300 ms before fetching the upload prompt, letting delayed work
		// reach the dialog.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		AlertDialog upload = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> LocalFavoriteData.getInstance().isSynchronized());
		Wait.idle();

		assertTrue(cloudFavorites("me").contains("\"lin\""));
		ListView list = activity.getListView();
		// Data rows are counted by taking header and footer views off the adapter count. Position
		// first is the first data row, and its item is a Location whose provider holds the
		// nickname.
		int first = list.getHeaderViewsCount();
		assertEquals(1, list.getAdapter().getCount() - first - list.getFooterViewsCount());
		assertEquals("Lin", ((Location) list.getItemAtPosition(first)).getProvider());

		// Calls the long-click listener directly on the first data row and confirms the delete
		// dialog. The wait then polls until no data rows remain.
		list.getOnItemLongClickListener().onItemLongClick(list, null, first, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> list.getAdapter().getCount() - first - list.getFooterViewsCount() == 0);

		assertFalse(cloudFavorites("me").contains("\"lin\""));
		assertEquals(0, LocalFavoriteData.getInstance().getCount());
	}

	@Test
	public void theFirstSyncRunsWhenTheFixComesLate() throws Exception {
		Hosts.signedIn("me");
		FavorActivity activity = Robolectric.buildActivity(FavorActivity.class).setup().get();
		// The screen opens before any fix exists, so the fix given afterwards must trigger the
		// first sync.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

		Hosts.fix(39.9087, 116.3975);
		Wait.until(() -> LocalFavoriteData.getInstance().isSynchronized());
		Wait.idle();
		// Once that sync is done, the pull-to-refresh indicator must be off.
		assertFalse(((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).isRefreshing());
	}
}
