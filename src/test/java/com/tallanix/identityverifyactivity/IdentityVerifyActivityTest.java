/*
 * Covers the identity verification request. With a name, ID number and gallery photo, submitting
 * finishes the screen, and a new Me screen then shows the button as verifying and disabled. The
 * second test takes the photo with the camera and recreates the screen while the camera is open.
 * It delivers the result to the new instance and expects a stored status of 1 after submitting.
 * The class runs in Robolectric's native graphics mode.
 */
package com.tallanix.identityverifyactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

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
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.mineactivity.MineActivity;
import com.tallanix.profileactivity.ProfileActivityTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdentityVerifyActivityTest {

	@Test
	public void requestWithPictureSetsVerifying() throws Exception {
		// signUp leaves this user signed in, so MineActivity opens for them.
		AVUser user = new AVUser();
		user.setUsername("liam01");
		user.setPassword("secret1");
		user.signUp();
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		// Taking that intent off the queue makes the next getNextStartedActivity return the one
		// started by the identity button.
		shadowOf(mine).getNextStartedActivity(); // the first visit opens the profile
		mine.findViewById(R.id.identityButton).performClick();
		Intent started = shadowOf(mine).getNextStartedActivity();

		IdentityVerifyActivity verify = Robolectric.buildActivity(IdentityVerifyActivity.class, started).setup().get();
		((EditText) verify.findViewById(R.id.nameEditText)).setText("Liam Li");
		((EditText) verify.findViewById(R.id.idnumEditText)).setText("110101199001011234");
		verify.findViewById(R.id.uploadImageBtn).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // from the gallery
		// The gallery pick is started for a result with the luminous.ACTION_PICK action. The reply
		// carries the file path in its single_path extra.
		ShadowActivity.IntentForResult pick = shadowOf(verify).getNextStartedActivityForResult();
		assertEquals("luminous.ACTION_PICK", pick.intent.getAction());
		// Writes a PNG into the cache directory so the returned path points at a real image file.
		File photo = ProfileActivityTest.png(new File(verify.getCacheDir(), "id.png"));
		shadowOf(verify).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("single_path", photo.getPath()));

		verify.findViewById(R.id.submitButton).performClick();
		// Submitting runs in the background, so the screen finishing marks its end.
		Wait.until(() -> verify.isFinishing());

		MineActivity again = Robolectric.buildActivity(MineActivity.class).setup().get();
		Button id = (Button) again.findViewById(R.id.identityButton);
		// The button turns disabled once the stored status has loaded, so the test waits for that
		// before checking the text.
		Wait.until(() -> !id.isEnabled());
		assertEquals(again.getString(R.string.id_verifing), id.getText().toString());
		assertFalse(id.isEnabled());
	}

	@Test
	public void photoTakenWhileTheScreenWasRecreatedIsSubmitted() throws Exception {
		AVUser user = new AVUser();
		user.setUsername("mona01");
		user.setPassword("secret1");
		user.signUp();
		ActivityController<IdentityVerifyActivity> controller = Robolectric.buildActivity(IdentityVerifyActivity.class).setup();
		controller.get().findViewById(R.id.uploadImageBtn).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // the camera
		ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
		// The camera intent names its output file in EXTRA_OUTPUT. The test writes a PNG there, as
		// the camera would.
		ProfileActivityTest.png(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));

		// recreate replaces the instance with a new one built from saved state. The new instance
		// must still know the output file in order to use the camera result.
		IdentityVerifyActivity verify = controller.recreate().get(); // e.g. turned while the camera was open
		// The camera result carries no data, because the photo exists only in the output file.
		shadowOf(verify).receiveResult(camera.intent, Activity.RESULT_OK, null);
		((EditText) verify.findViewById(R.id.nameEditText)).setText("Mona Ma");
		((EditText) verify.findViewById(R.id.idnumEditText)).setText("110101199001011234");
		verify.findViewById(R.id.submitButton).performClick();
		Wait.until(() -> verify.isFinishing());
		// Reads identityVerificationStatus back from the user table and expects 1 after
		// submitting.
		assertEquals(1, AVUser.getQuery().whereEqualTo("username", "mona01").getFirst().getInt("identityVerificationStatus"));
	}
}
