package com.tallanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.tallanix.homepageactivity.HomepageActivity;
import com.tallanix.homepageactivity.HomepageActivityTest;
import com.tallanix.statusactivity.StatusActivity;
import com.tallanix.statusactivity.StatusActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

	@Test
	public void tappingAStatusPictureShowsItFullSize() throws Exception {
		HomepageActivityTest.signUp("erin", "Erin");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		AVFile file = new AVFile("photo.png", png.toByteArray());
		file.save();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("text", "with a picture");
		data.put("images", Arrays.asList(AVObject.createWithoutData("_File", file.getObjectId())));
		AVStatus status = AVStatus.createStatusWithData(data);
		status.setQuery(AVUser.getQuery());
		status.setInboxType("public");
		final boolean[] sent = { false };
		status.sendInBackgroundWithBlock(new SaveCallback() {
			@Override
			public void done(AVException e) {
				sent[0] = true;
			}
		});
		Wait.until(() -> sent[0]);

		HomepageActivity feed = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		StatusActivity detail = StatusActivityTest.openFirstStatus(feed);
		detail.findViewById(R.id.image1).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(file.getUrl(), intent.getStringExtra("object"));

		ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		final ImageView picture = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		Wait.until(() -> picture.getDrawable() != null);
		assertEquals(40, picture.getDrawable().getIntrinsicWidth());
		picture.performClick();
		assertTrue(viewer.isFinishing());
	}
}
