/*
 * Robolectric tests for the profile preferences screen. Before each test a user is signed up and
 * ProfileActivity is built. Each test taps a preference row with tap, runs the screen it starts
 * (text editor, location map or avatar picker) as its own activity, and hands that screen's result
 * back with answer. It then waits until the backend copy of the user, read through stored, shows
 * the new value. Two further tests check the avatar picker across stop/restart and across
 * recreation.
 */
package com.tallanix.profileactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.preferences.EditLocationActivity;
import com.tallanix.preferences.EditTextActivity;
import com.tallanix.preferences.ImageActivity;

/**
 * Robolectric's native graphics mode runs bitmap code on real pixels, which the avatar tests'
 * generated images pass through.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest {
	private ProfileActivity mProfile;

	@Before
	public void openProfile() throws Exception {
		AVUser user = new AVUser();
		user.setUsername("carol01");
		user.setPassword("secret1");
		user.signUp();
		mProfile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
	}

	/**
	 * Queries the backend for carol01 and casts the first match to WTUser, so checks see the
	 * stored object rather than the local current user.
	 */
	private static WTUser stored() throws Exception {
		return WTUser.cast(AVUser.getQuery().whereEqualTo("username", "carol01").getFirst(), WTUser.class);
	}

	/** Taps the preference's row and returns the screen it starts. */
	private ShadowActivity.IntentForResult tap(String key) {
		// Finds the adapter row whose item is the very same Preference object that findPreference
		// returns, clicks it, and returns the activity it started for a result. An unknown key
		// fails the test, so the trailing null is never returned.
		ListView list = mProfile.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == mProfile.findPreference(key)) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return shadowOf(mProfile).getNextStartedActivityForResult();
			}
		}
		fail("no row " + key);
		return null;
	}

	/**
	 * Forwards the child screen's result code and intent to the profile as the answer to the
	 * captured request, as the system would when the child finishes.
	 */
	private void answer(ShadowActivity.IntentForResult started, Activity screen) {
		shadowOf(mProfile).receiveResult(started.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	@Test
	public void nicknameEditedInItsScreenIsStored() throws Exception {
		ShadowActivity.IntentForResult started = tap("nickname");
		EditTextActivity edit = Robolectric.buildActivity(EditTextActivity.class, started.intent).setup().get();
		((EditText) edit.findViewById(R.id.editText)).setText("Carol");
		shadowOf(edit).clickMenuItem(R.id.confirm);
		answer(started, edit);

		// String.valueOf turns a missing nickname into "null", so this polls until the stored
		// nickname has been set.
		Wait.until(() -> !"null".equals(String.valueOf(nickname())));
		assertEquals("Carol", stored().getNickname());
	}

	/**
	 * Wraps stored in an unchecked exception so it can be called inside the Wait lambda.
	 */
	private String nickname() {
		try {
			return stored().getNickname();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void placePickedOnTheMapIsStored() throws Exception {
		ShadowActivity.IntentForResult started = tap("location");
		ActivityController<EditLocationActivity> controller =
				Robolectric.buildActivity(EditLocationActivity.class, started.intent).setup();
		EditLocationActivity map = controller.get();
		map.onCameraChangeFinish(null); // the map was just moved, and its address lookup is due in a second
		shadowOf(map).clickMenuItem(R.id.confirm); // takes the map centre
		((EditText) map.findViewById(R.id.editText)).setText("West Lake");
		shadowOf(map).clickMenuItem(R.id.confirm);
		// The map screen is torn down and the main looper is then advanced two seconds, past the
		// pending lookup, so a lookup finishing after destroy must not replace the typed
		// description.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		answer(started, map);

		Wait.until(() -> "West Lake".equals(AVUser.getCurrentUser(WTUser.class).getLocationDescription()));
		WTUser user = stored();
		assertEquals("West Lake", user.getLocationDescription());
		assertEquals(20, user.getLatitude(), 0.01);
		assertEquals(110, user.getLongitude(), 0.01);
	}

	@Test
	public void pickedAndCroppedAvatarIsUploaded() throws Exception {
		ShadowActivity.IntentForResult started = tap("avatar");
		ImageActivity picker = Robolectric.buildActivity(ImageActivity.class, started.intent).setup().get();
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(choice).clickOnItem(0); // gallery

		ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
		// A 64×64 PNG is returned as the gallery pick, after which the picker starts the crop
		// screen for a result.
		File photo = png(new File(picker.getCacheDir(), "photo.png"));
		shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// android-crop's screen writes the square to the output it was given
		ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
		// The crop request names its output file; the test writes a PNG there and echoes the Uri
		// back, after which the picker must be finishing.
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		png(new File(output.getPath()));
		shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
		assertTrue(picker.isFinishing());
		answer(started, picker);

		// Both the local current user and the backend copy are polled for an avatar file, and the
		// stored file's URL must resolve to a file that exists on disk.
		Wait.until(() -> AVUser.getCurrentUser(WTUser.class).getAvatarFile() != null);
		Wait.until(() -> {
			try {
				return stored().getAvatarFile() != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(new File(Uri.parse(stored().getAvatarFile().getUrl()).getPath()).exists());
	}

	@Test
	public void backFromTheGalleryTheSourceIsNotAskedAgain() {
		ActivityController<ImageActivity> controller =
				Robolectric.buildActivity(ImageActivity.class, tap("avatar").intent).setup();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // gallery
		controller.pause().stop().restart(); // the gallery covered it; back on it
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void photoTakenWhileThePickerWasRecreatedIsCropped() {
		ActivityController<ImageActivity> controller =
				Robolectric.buildActivity(ImageActivity.class, tap("avatar").intent).setup();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // camera
		ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
		// The camera intent carries the output Uri for the photo; after recreation the new picker
		// must start its crop with that same Uri as data.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageActivity picker = controller.recreate().get(); // e.g. turned while the camera was open
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(photo, shadowOf(picker).getNextStartedActivityForResult().intent.getData());
	}

	/**
	 * Writes a black 64×64 RGB PNG with ImageIO and returns the same file; it is used as a gallery
	 * pick and as crop output.
	 */
	public static File png(File file) throws Exception {
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}
}
