/*
 * Robolectric tests of a host's card as a guest sees it. setUp stores the two users; openCard
 * builds SendRequestActivity for the host with class type 0 and waits for the list and captcha to
 * be ready. The tests read rows through the adapter's views and tap rows for the host's history,
 * phone and email. They also flip to the message page to send a captcha-guarded visit request, and
 * file a report through EditTextActivity.
 */
package com.tallanix.sendrequestactivity;

import static com.tallanix.TwoUsers.GUEST;
import static com.tallanix.TwoUsers.HOST;
import static com.tallanix.TwoUsers.HOST_EMAIL;
import static com.tallanix.TwoUsers.HOST_NICKNAME;
import static com.tallanix.TwoUsers.HOST_PHONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.tallanix.OptionsMenu;
import com.tallanix.R;
import com.tallanix.TwoUsers;
import com.tallanix.Wait;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.guesthosthistoryactivity.GuestHostHistoryActivity;
import com.tallanix.mapactivity.RatingView;
import com.tallanix.preferences.EditTextActivity;

@RunWith(RobolectricTestRunner.class)
public class SendRequestActivityTest {
	/**
	 * Adapter positions of the card's rows, used with text and tapRow.
	 */
	private static final int PHONE_ROW = 5, EMAIL_ROW = 6, HOST_RATING_ROW = 11, BED_ROW = 18, COUCH_ROW = 19;

	@Before
	public void setUp() throws Exception {
		TwoUsers.store();
	}

	/** The guest opens the host's card from the map (class type 0). */
	private SendRequestActivity openCard() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendRequestActivity.class)
				.putExtra("classname", 0)
				.putExtra("hostPointInfo", new HostPointInfo().setUsername(HOST).setNickname(HOST_NICKNAME));
		final SendRequestActivity card = Robolectric.buildActivity(SendRequestActivity.class, intent).setup().get();
		// The card counts as ready once its list has rows and mCaptchaNum no longer reads "????".
		Wait.until(() -> list(card).getAdapter().getCount() > 0 && !"????".equals(card.mCaptchaNum));
		return card;
	}

	/**
	 * Builds the row view at position with no recycled view and reads the text of its
	 * android.R.id.content child.
	 */
	private static String text(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.content)).getText().toString();
	}

	private static ListView list(Activity card) {
		return (ListView) card.findViewById(R.id.listView);
	}

	/** Taps a row of the card as the list would show it. */
	private static View tapRow(Activity card, int position) {
		// The freshly built row view is passed to performItemClick with the position as id, so the
		// click handler sees the same view the list would show; the view is returned.
		ListView list = list(card);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	@Test
	public void cardShowsTheHostsFieldsAndHostStars() throws Exception {
		// A prior accepted visit is rated 4.5 so the host has stars to show on the card.
		TwoUsers.rate(TwoUsers.acceptedVisit(), 0, 4.5, "Great host");
		SendRequestActivity card = openCard();
		ListView list = list(card);

		assertEquals(HOST_NICKNAME, text(list, 1));
		// The bed and couch rows show yes and no through string resources.
		assertEquals(card.getString(R.string.yes_text), text(list, BED_ROW));
		assertEquals(card.getString(R.string.no_text), text(list, COUCH_ROW));
		// The host-rating row's content view is a RatingView rather than text.
		RatingView stars = (RatingView) list.getAdapter().getView(HOST_RATING_ROW, null, list).findViewById(android.R.id.content);
		assertEquals(4.5, stars.getRating(), 0.001);
	}

	@Test
	public void hostRatingRowOpensTheHostsHistory() {
		SendRequestActivity card = openCard();
		tapRow(card, HOST_RATING_ROW);

		Intent next = shadowOf(card).getNextStartedActivity();
		assertEquals(GuestHostHistoryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(HOST, next.getStringExtra("username"));
		assertEquals("host", next.getStringExtra("type"));
	}

	@Test
	public void phoneAndEmailRowsReachTheHostOnceConfirmed() {
		SendRequestActivity card = openCard();
		tapRow(card, PHONE_ROW);
		// Each contact row asks first, and confirming the dialog's positive button is what starts
		// the call or mail intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.idle();

		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + HOST_PHONE, call.getDataString());

		tapRow(card, EMAIL_ROW);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.idle();
		Intent mail = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The email goes out as a message/rfc822 send intent with the host's address as the single
		// recipient.
		assertArrayEquals(new String[] { HOST_EMAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void avatarRowTapOutsideTheImageDoesNothing() {
		SendRequestActivity card = openCard();
		// Row 0 is the avatar row; a tap that does not land on its image must start nothing.
		tapRow(card, 0);
		assertNull(shadowOf(card).getNextStartedActivity());
	}

	@Test
	public void requestNeedsTheCaptchaAndReachesTheHostsInbox() throws Exception {
		SendRequestActivity card = openCard();
		card.findViewById(R.id.user_info_button).performClick();
		// The list sits two levels below a ViewFlipper; the button shows the flipper's second
		// page, index 1, which holds the message form.
		assertEquals(1, ((ViewFlipper) card.findViewById(R.id.listView).getParent().getParent()).getDisplayedChild());
		((EditText) card.findViewById(R.id.editText)).setText(TwoUsers.MESSAGE);
		EditText captcha = (EditText) card.findViewById(R.id.captchaEditText);
		// The send button is the last child of the captcha field's grandparent.
		ViewGroup page = (ViewGroup) captcha.getParent().getParent();
		View send = page.getChildAt(page.getChildCount() - 1);

		// The captcha "abcd" is checked synchronously: the toast and the empty Visit count are
		// asserted with no wait.
		captcha.setText("abcd");
		send.performClick();
		assertEquals(card.getString(R.string.wrong_captcha_text), ShadowToast.getTextOfLatestToast());
		assertEquals(0, AVQuery.getQuery("Visit").count());

		captcha.setText(card.mCaptchaNum); // the digits the user reads off the picture
		send.performClick();
		Wait.until(card::isFinishing);
		// The host's messages are read through the getUserMessages cloud function, up to 100 from
		// offset 0, and must contain the request text.
		String hostInbox = AVCloud.callFunction("getUserMessages", TwoUsers.map("username", HOST, "from", 0, "count", 100));
		assertTrue(hostInbox, hostInbox.contains(TwoUsers.MESSAGE));
	}

	@Test
	public void upOnTheMessagePageGoesBackToTheCard() {
		SendRequestActivity card = openCard();
		ViewFlipper pages = (ViewFlipper) card.findViewById(R.id.listView).getParent().getParent();
		card.findViewById(R.id.user_info_button).performClick();
		assertEquals(1, pages.getDisplayedChild());
		shadowOf(card).clickMenuItem(android.R.id.home);
		assertEquals(0, pages.getDisplayedChild());
		assertFalse(card.isFinishing());
	}

	@Test
	public void reportIsStored() throws Exception {
		SendRequestActivity card = openCard();
		// The report menu item opens EditTextActivity, and its result is fed back to the card. The
		// card must then finish and store a Report naming the reporter, the reported user and the
		// text.
		OptionsMenu.click(card, R.id.report);
		Intent edit = shadowOf(card).getNextStartedActivity();
		assertEquals(EditTextActivity.class.getName(), edit.getComponent().getClassName());

		EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.editText)).setText("Asks for money");
		OptionsMenu.click(editor, R.id.confirm);
		shadowOf(card).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		Wait.until(card::isFinishing);
		AVObject report = AVQuery.getQuery("Report").getFirst();
		assertEquals(GUEST, report.getString("reporter"));
		assertEquals(HOST, report.getString("beReporter"));
		assertEquals("Asks for money", report.getString("content"));
	}
}
