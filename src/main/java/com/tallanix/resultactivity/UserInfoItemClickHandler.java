/*
 * Handles taps and long presses on user-info rows, working on each row's android.R.id.content
 * view. A long press copies the row's text or rating to the clipboard and shows a toast. A tap on
 * a visible rating opens GuestHostHistoryActivity for the other party. A tap on an 11-digit text
 * or an e-mail-shaped text asks for confirmation and then calls or mails. When no branch takes the
 * tap, an Intent stored in the row's tag is offered behind a login prompt. Params carries the row,
 * the activity used for dialogs and launches, and both usernames.
 */
package com.tallanix.resultactivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tallanix.R;
import com.tallanix.guesthosthistoryactivity.GuestHostHistoryActivity;
import com.tallanix.mapactivity.RatingView;

import java.util.HashMap;
import java.util.Map;

public class UserInfoItemClickHandler {

  /**
   * String.matches tests the whole text, so only exactly 11 digits pass; a 10-digit text, or one
   * with spaces or a plus sign, does not.
   */
  private static final String PHONE_REG_EXP = "[0-9]{11,11}";
  private static final String EMAIL_REG_EXP = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";

  /**
   * The caller fills every field; lookerIsGuest decides which of the two usernames handleClick
   * opens.
   */
  public static class Params {
    public View clickedView;
    public boolean lookerIsGuest;
    public String hostUsername;
    public String guestUsername;
    public Activity activity;
  }

  /**
   * Returns whether anything was copied. Rows whose content is neither a TextView nor a RatingView
   * copy nothing.
   */
  public static boolean handleLongClick(Params params) {
    View contentLayout = params.clickedView.findViewById(android.R.id.content);
    String textToCopy = null;
    if (contentLayout instanceof TextView) {
      TextView contentTextView = (TextView) contentLayout;
      textToCopy = contentTextView.getText().toString();
    } else if (contentLayout instanceof RatingView) {
      // A hidden rating copies its placeholder text if that view exists; a visible rating copies
      // its number, so 4.5 becomes "4.5".
      if (!((RatingView) contentLayout).isRatingVisible()) {
        // try to get content from ratingInvisibleText
        View ratingInvisibleTextView = contentLayout.findViewById(R.id.ratingInvisibleText);
        if (ratingInvisibleTextView != null) {
          textToCopy = ((TextView) ratingInvisibleTextView).getText().toString();
        }

      } else {
        textToCopy = Double.toString(((RatingView) contentLayout).getRating());
      }
    }

    // Null or empty text skips both the copy and the toast.
    boolean text_not_empty = !TextUtils.isEmpty(textToCopy);
    if (text_not_empty) {
      copyToClipBoard(textToCopy, params.activity);
      Toast.makeText(params.activity, R.string.copied_toast_text, Toast.LENGTH_LONG).show();
    }
    return text_not_empty;
  }

  public static void handleClick(Params params) {
    final View contentLayout = params.clickedView.findViewById(android.R.id.content);
    if (contentLayout == null) {
      return;
    }

    // The tag is stored under the R.string.object resource id as its key.
    Object tag = contentLayout.getTag(R.string.object);
    // The avatar row's tag is a String (its image handles taps). Plain text rows, such as the
    // e-mail, have no tag and still reach the text handlers below.
    if (!(tag instanceof Map) && !(contentLayout instanceof TextView)) {
      return;
    }

    // Untagged text rows get an empty map, so the later lookups return null instead of failing.
    final Map<String, Object> object = tag instanceof Map ? (Map<String, Object>) tag : new HashMap<String, Object>();
    boolean intercepted = false;
    if (contentLayout instanceof RatingView) {
      if (((RatingView) contentLayout).isRatingVisible()) {
        String username;
        // A guest viewer sees the host's history, and a host viewer sees the guest's.
        if (params.lookerIsGuest) {
          username = params.hostUsername;
        } else {
          username = params.guestUsername;
        }
        // Null when the row has no map tag; it is passed on as the "type" extra.
        String ratingViewType = (String) object.get("ratingviewtype");

        // An empty username leaves the tap unintercepted, so it can still reach the Intent
        // fallback below.
        if (!TextUtils.isEmpty(username)) {
          // try to launch GuestHostHistoryActivity
          Intent it = new Intent(params.activity, GuestHostHistoryActivity.class);
          it.putExtra("username", username);
          it.putExtra("type", ratingViewType);
          params.activity.startActivity(it);
          intercepted = true;
        }
      }
    } else if (contentLayout instanceof TextView) {
      final String text = ((TextView) contentLayout).getText().toString();
      // Empty text counts as handled, so the Intent fallback never runs for it.
      if (text.isEmpty()) {
        intercepted = true;
      } else if (text.matches(PHONE_REG_EXP)) {
        // handle phone call
        intercepted = true;
        // The call happens only after the user confirms; text is final so the listener can use it.
        AlertDialog dlg =
            new Builder(params.activity)
                .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    makePhoneCall(text, params.activity);
                  }
                }).setNegativeButton(R.string.no_text, null)
                .setMessage(params.activity.getString(R.string.do_you_want_to_make_call, text))
                .create();
        dlg.show();
      } else if (text.matches(EMAIL_REG_EXP)) {
        // handle sending email
        intercepted = true;
        AlertDialog dlg =
            new Builder(params.activity)
                .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    sendEmail(text, params.activity);
                  }
                }).setNegativeButton(R.string.no_text, null)
                .setMessage(params.activity.getString(R.string.do_you_want_to_send_email, text))
                .create();
        dlg.show();
      }
    }

    // Runs only when no branch above handled the tap, for example a rating row with no username or
    // a text row that is neither a phone number nor an e-mail, and only when the tag's "object"
    // entry is an Intent.
    if (!intercepted && object.get("object") instanceof Intent) {
      AlertDialog dlg =
          new Builder(params.activity)
              .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Intent intent = (Intent) object.get("object");
                  // A missing "reqCode" extra defaults to 210, which starts the activity for a
                  // result; an explicit 0 starts it without one.
                  startActivity(params.activity, intent, intent.getIntExtra("reqCode", 210));
                }
              }).setNegativeButton(R.string.no_text, null).setMessage(R.string.you_must_login)
              .create();
      dlg.show();
    }

  }

  private static void startActivity(Activity activity, Intent intent, int reqCode) {
    if (reqCode != 0) {
      activity.startActivityForResult(intent, reqCode);
    } else {
      activity.startActivity(intent);
    }
  }

  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  private static void copyToClipBoard(String text, Context context) {
    // Below API 11 the older android.text.ClipboardManager is used; newer versions put a ClipData
    // labelled with copied_text on the clipboard.
    if (Build.VERSION.SDK_INT < 11) {
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setText(text);
    } else {
      android.content.ClipboardManager clipboard =
          (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText(context.getString(R.string.copied_text), text);
      clipboard.setPrimaryClip(clip);
    }
  }

  private static void makePhoneCall(String phoneNumber, Context context) {
    // ACTION_CALL places the call directly instead of opening the dialer, using a tel: URI built
    // from the digits.
    Intent intent = new Intent(Intent.ACTION_CALL);

    intent.setData(Uri.parse("tel:" + phoneNumber));

    context.startActivity(intent);
  }

  private static void sendEmail(String email, Activity context) {
    // The address goes into the EXTRA_EMAIL array, and the message/rfc822 type targets mail apps.
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
    emailIntent.setType("message/rfc822");
    context.startActivity(emailIntent);
  }
}
