/*
 * Robolectric tests for composing a status post. The main test signs a user up through Feed, feeds
 * a simulated GPS position and two generated JPEG files into PostStatusActivity, and posts. It
 * then opens both the home feed and the user's album and checks that the first row shows the text,
 * the place and exactly two pictures. Other tests cover a blank post being refused with nothing
 * stored, a send that fails after a logout push leaving the screen and text in place, and a camera
 * photo still reaching the grid after the activity is recreated.
 */
package com.tallanix.poststatusactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.Feed;
import com.tallanix.OptionsMenu;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.homepageactivity.HomepageActivity;
import com.tallanix.mineactivity.MyAlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PostStatusActivityTest {

	/**
	 * Writes a 60×40 bitmap as a JPEG at quality 90 into the app's files directory and returns the
	 * absolute path, giving the picker result real files to load.
	 */
	private static String picture(Context context, String name) throws Exception {
		File file = new File(context.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getAbsolutePath();
	}

	/** The texts and visible pictures of a feed or album list's first row. */
	private static void assertFirstRow(ListView list, String text, String place) {
		// Rows appear asynchronously, so this waits until the list holds one row and its view can
		// be obtained before reading any child views.
		Wait.until(() -> Feed.rows(list).getCount() == 1 && Feed.viewOfRow(list, 0) != null);
		View row = Feed.viewOfRow(list, 0);
		assertEquals(text, ((TextView) row.findViewById(R.id.contenttextView)).getText().toString());
		assertEquals(place, ((TextView) row.findViewById(R.id.locationTextView)).getText().toString());
		// Both callers post two pictures, so the first two image slots are shown and the third is
		// gone.
		assertEquals(View.VISIBLE, row.findViewById(R.id.image1).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.image2).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.image3).getVisibility());
	}

	@Test
	public void postTextTwoPicturesAndPlaceThenFeedAndAlbumShowIt() throws Exception {
		Feed.signUp("frank", "Frank");
		final PostStatusActivity activity = Robolectric.buildActivity(PostStatusActivity.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9087);
		fix.setLongitude(116.3975);
		fix.setTime(System.currentTimeMillis());
		// The place label fills from a location update, so a GPS fix is pushed through the shadow
		// LocationManager and the test waits for the label to become non-empty.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		final TextView place = (TextView) activity.findViewById(R.id.LocationTV);
		Wait.until(() -> place.getText().length() > 0);

		GridView grid = (GridView) activity.findViewById(R.id.imgGridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Tapping the grid's first cell opens a source dialog; its second item leads to a
		// multiple-pick intent, which is checked to allow up to nine pictures.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("luminous.ACTION_MULTIPLE_PICK", pick.getAction());
		assertEquals(9, pick.getIntExtra("maxSelection", 0));
		String[] paths = { picture(activity, "a.jpg"), picture(activity, "b.jpg") };
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("all_path", paths));
		// The grid held one cell before the pick, as the camera test's count of two after one
		// photo shows, so two picked paths give three.
		assertEquals(3, grid.getAdapter().getCount());

		((EditText) activity.findViewById(R.id.editText)).setText("a sunny day");
		OptionsMenu.click(activity, R.id.post_status);
		// Posting is asynchronous and a successful post finishes the activity; the place text is
		// read afterwards so both lists are compared with what the screen showed.
		Wait.until(() -> activity.isFinishing());
		String placeText = place.getText().toString();

		HomepageActivity feed = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		assertFirstRow(((PullToRefreshListView) feed.findViewById(R.id.homepagelistView)).getRefreshableView(),
				"a sunny day", placeText);
		MyAlbumActivity album = Robolectric.buildActivity(MyAlbumActivity.class).setup().get();
		assertFirstRow(((PullToRefreshListView) album.findViewById(R.id.myalbumlistview)).getRefreshableView(),
				"a sunny day", placeText);
	}

	@Test
	public void emptyTextWithoutPicturesIsRefused() throws Exception {
		Feed.signUp("gina", "Gina");
		PostStatusActivity activity = Robolectric.buildActivity(PostStatusActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editText)).setText("   ");
		OptionsMenu.click(activity, R.id.post_status);
		Wait.idle();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.cant_post_empty_msg), ShadowToast.getTextOfLatestToast());
		// The blank post is checked on the backend as well: the _Status query must find no object.
		assertTrue(AVQuery.getQuery("_Status").find().isEmpty());
	}

	/** Logged out by a push while writing: sending fails, and the screen stays with the text. */
	@Test
	public void failedPostKeepsTheScreenAndTheText() throws Exception {
		Feed.signUp("hugo", "Hugo");
		final PostStatusActivity activity = Robolectric.buildActivity(PostStatusActivity.class).setup().get();
		EditText text = (EditText) activity.findViewById(R.id.editText);
		text.setText("not lost");
		// A logout push addressed to this user's name is delivered to the current installation,
		// and the test waits until the current user is cleared before trying to post.
		PushService.push(AVInstallation.getCurrentInstallation().getInstallationId(),
				"{\"alert\":\"bye\",\"username\":\"hugo\",\"tag\":\"logout\"}");
		Wait.until(() -> AVUser.getCurrentUser() == null);
		OptionsMenu.click(activity, R.id.post_status);
		// The failure is recognised by the submit_fail toast; after it the screen must not finish
		// and the typed text must survive.
		Wait.until(() -> activity.getString(R.string.submit_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertEquals("not lost", text.getText().toString());
	}

	/** The screen is recreated while the camera is open; the photo still comes into the grid. */
	@Test
	public void photoArrivesAfterTheScreenIsRecreated() {
		ActivityController<PostStatusActivity> controller = Robolectric.buildActivity(PostStatusActivity.class).setup();
		GridView grid = (GridView) controller.get().findViewById(R.id.imgGridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The dialog's first item starts the camera for a result; the captured intent is answered
		// only after recreate, to the new instance, which must still add the photo cell to its
		// fresh grid.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		PostStatusActivity recreated = controller.recreate().get();
		shadowOf(recreated).receiveResult(camera, Activity.RESULT_OK, null);
		final GridView newGrid = (GridView) recreated.findViewById(R.id.imgGridView);
		Wait.until(() -> newGrid.getAdapter().getCount() == 2);
	}
}
