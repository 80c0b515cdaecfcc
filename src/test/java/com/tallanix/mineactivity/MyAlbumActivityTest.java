package com.tallanix.mineactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.homepageactivity.HomepageActivityTest;
import com.tallanix.sendrequestactivity.SendRequestActivity;
import com.tallanix.services.AlbumData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyAlbumActivityTest {

	@Test
	public void albumShowsOnlyOwnStatusesAndAvatarOpensTheCard() throws Exception {
		HomepageActivityTest.signUp("hank", "Hank");
		HomepageActivityTest.post("someone else's");
		AVUser.logOut();
		HomepageActivityTest.signUp("iris", "Iris");
		HomepageActivityTest.post("mine");

		MyAlbumActivity album = Robolectric.buildActivity(MyAlbumActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) album.findViewById(R.id.myalbumlistview)).getRefreshableView();
		Wait.until(() -> HomepageActivityTest.rows(list).getCount() == 1 && HomepageActivityTest.viewOfRow(list, 0) != null);
		assertEquals("mine", ((AlbumData) HomepageActivityTest.rows(list).getItem(0)).mContent);

		HomepageActivityTest.viewOfRow(list, 0).findViewById(R.id.avatarImageView).performClick();
		Intent card = shadowOf(album).getNextStartedActivity();
		assertEquals(SendRequestActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("iris", card.getStringExtra("username"));
	}
}
