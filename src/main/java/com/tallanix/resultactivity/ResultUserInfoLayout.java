/*
 * Builds a frame that shows user-info rows in a list, with a footer under the rows that holds a
 * message, a hint and a flipper of extra buttons. All three constructors run the same inflation,
 * so the views are ready before any setter is called. Callers then supply the adapter, fill the
 * footer texts and choose which button group is shown. getListView exposes the list so callers can
 * attach their own listeners.
 */
package com.tallanix.resultactivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tallanix.R;
import com.tallanix.UserInfoAdapter;

public class ResultUserInfoLayout extends FrameLayout {

  /**
   * Child indexes in the footer ViewFlipper. Index 0 is never selected here, so the case with no
   * buttons is handled by hiding the flipper instead.
   */
  private static final int EXT_BUTTONS_INDEX_ACCEPT_REJECT = 1;
  private static final int EXT_BUTTONS_INDEX_RATE = 2;

  private ListView mListView;
  private View mFooterView;
  private ViewFlipper mExtraButtons;

  public ResultUserInfoLayout(Context context) {
    super(context);
    initialize();
  }

  public ResultUserInfoLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public ResultUserInfoLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  private void initialize() {
    inflate(getContext(), R.layout.user_info_layout, this);
    mListView = (ListView) findViewById(R.id.listView);
    // Inflated without a parent so that addFooterView can attach it below the list rows.
    mFooterView = inflate(getContext(), R.layout.result_footer_layout, null);
    mExtraButtons = (ViewFlipper) findViewById(R.id.footerControl);
    mListView.addFooterView(mFooterView);
  }

  public void setUserInfoAdapter(UserInfoAdapter adapter) {
    mListView.setAdapter(adapter);
  }

  public void setFooterMessage(String message) {
    ((TextView) mFooterView.findViewById(R.id.messageContentTextView)).setText(message);
  }

  public void setFooterHint(String hint) {
    ((TextView) mFooterView.findViewById(R.id.hintTextView)).setText(hint);
  }

  /**
   * At most one of the two flags may be true, and passing both throws. For example, (false, true,
   * text) shows child 2 and makes the flipper visible. The rate button's text is set in every
   * case, including when the flipper is hidden.
   */
  public void setDisplayOptions(boolean displayAcceptRejectButtons, boolean displayRateButton,
      String rateText) {
    if (displayAcceptRejectButtons && displayRateButton) {
      throw new IllegalArgumentException("bad arguements");
    }

    if (!displayAcceptRejectButtons && !displayRateButton) {
      mExtraButtons.setVisibility(View.GONE);
    } else if (displayAcceptRejectButtons) {
      mExtraButtons.setDisplayedChild(EXT_BUTTONS_INDEX_ACCEPT_REJECT);
      mExtraButtons.setVisibility(View.VISIBLE);
    } else if (displayRateButton) {
      mExtraButtons.setDisplayedChild(EXT_BUTTONS_INDEX_RATE);
      mExtraButtons.setVisibility(View.VISIBLE);
    }
    final Button rateButton = (Button) mExtraButtons.findViewById(R.id.rateButton);
    rateButton.setText(rateText);
  }

  public ListView getListView() {
    return mListView;
  }
}
