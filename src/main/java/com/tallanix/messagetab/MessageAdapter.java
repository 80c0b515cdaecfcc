/*
 * Binds visit message records (ItemData) to list rows and picks each row's text, avatar and action
 * controls by whether the logged-in AVUser is the row's host or its guest. getView reuses rows
 * through a ViewHolder tag and fills them with getMainText, getDateTimeText, bindAvatar and
 * setupStatusArea. Clicks on the rate, accept and reject controls go back to the owning
 * SofaRecordFragment. A Filter narrows the shown list to guest rows, host rows or all rows: mDatas
 * is the shown list, and mOrignalDatas keeps the unfiltered list once a filter has run. setDatas
 * replaces the data and drops the saved list, so any filter must be applied again after it.
 */
package com.tallanix.messagetab;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.Defines;
import com.tallanix.R;
import com.tallanix.services.MessageData;
import com.tallanix.services.MessageData.ItemData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends BaseAdapter implements Filterable, View.OnClickListener {
	/**
	 * Holds the row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		TextView mainText;
		TextView datetimeText;
		TextView statusText;
		View acceptRejectLayout;
		TextView rateText;
		TextView acceptText;
		TextView rejectText;
		ImageView avatar;
	}
	/**
	 * performFiltering runs on the Filter's worker thread and publishResults on the UI thread.
	 * Filtering always starts from the unfiltered list, so choosing "host" after "guest" does not
	 * filter a list that is already narrowed.
	 */
	private class MessageTypeFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<ItemData> values;
			// Copies the source list under the adapter lock, the same lock setDatas takes, so the
			// worker iterates its own copy rather than a list setDatas may replace.
			synchronized(MessageAdapter.this) {
			if(mOrignalDatas == null) {
				values = new ArrayList<MessageData.ItemData>(mDatas);
			} else {
				values = new ArrayList<MessageData.ItemData>(mOrignalDatas);
			}
		}
			FilterResults results = new FilterResults();
			List<ItemData> newValues = new ArrayList<MessageData.ItemData>();
			
			AVUser currentUser = AVUser.getCurrentUser();
			// With no logged-in user the name stays empty, so "guest" and "host" keep only rows
			// whose username equals the empty string.
			String currentUsername = "";
			if(currentUser != null) {
				currentUsername = currentUser.getUsername();
			}
			// Any constraint other than "guest", "host" or "all" yields an empty list.
			if(constraint.equals("guest")) {
				for(ItemData itemData : values) {
					if(itemData.guestUsername.equals(currentUsername)) {
						newValues.add(itemData);
					}
				}
			} else if(constraint.equals("host")) {
				for(ItemData itemData : values) {
					if(itemData.hostUsername.equals(currentUsername)) {
						newValues.add(itemData);
					}
				}
			} else if(constraint.equals("all")) {
				newValues.addAll(values);
			}
			results.count = newValues.size();
			results.values = newValues;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The first published result saves the unfiltered list before mDatas is replaced;
			// later results keep that saved list until setDatas clears it.
			if(mOrignalDatas == null) {
				mOrignalDatas = mDatas;
			}
			mDatas = (List<ItemData>)results.values;
			notifyDataSetChanged();;
		}
		
	}
	private Context mContext;
	private SofaRecordFragment mFragment;
	/**
	 * The rows shown, possibly filtered; null until setDatas runs, and getCount reports 0 in that
	 * case.
	 */
	private List<ItemData> mDatas;
	/**
	 * The unfiltered rows, saved by the first filter result and reset to null by setDatas.
	 */
	private List<ItemData> mOrignalDatas;
	
	private Filter mFilter;
	
	public MessageAdapter(Context context, SofaRecordFragment fragment) {
		mContext = context;
		mFragment = fragment;
	}
	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder vHolder;
		if(convertView != null) {
			vHolder = (ViewHolder)convertView.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.message_item_layout, parent, false);
			vHolder = new ViewHolder();
			vHolder.mainText = (TextView)convertView.findViewById(R.id.mainText);
			vHolder.datetimeText = (TextView)convertView.findViewById(R.id.datetimeText);
			vHolder.statusText = (TextView)convertView.findViewById(R.id.statusText);
			vHolder.acceptRejectLayout = convertView.findViewById(R.id.acceptRejectLayout);
			vHolder.rateText = (TextView)convertView.findViewById(R.id.rateText);
			vHolder.acceptText = (TextView)convertView.findViewById(R.id.acceptText);
			vHolder.rejectText = (TextView)convertView.findViewById(R.id.rejectText);
			vHolder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			convertView.setTag(vHolder);
		}
		
		ItemData itemData = mDatas.get(position);
		vHolder.mainText.setText(this.getMainText(itemData, parent.getContext()));
		vHolder.datetimeText.setText(this.getDateTimeText(itemData, parent.getContext()));
		bindAvatar(vHolder, itemData);
		setupStatusArea(vHolder, itemData);
		
		vHolder.rateText.setOnClickListener(MessageAdapter.this);
		vHolder.acceptText.setOnClickListener(MessageAdapter.this);
		vHolder.rejectText.setOnClickListener(MessageAdapter.this);
		
		return convertView;
	}
	/**
	 * Shows the other party's picture: a guest sees the host's avatar, while a host, or a row seen
	 * with no logged-in user, sees the guest's avatar. An empty URL falls back to the default
	 * drawable.
	 */
	private void bindAvatar(final ViewHolder vHolder,
			final ItemData itemData) {
		AVUser currentUser = AVUser.getCurrentUser();
		if(currentUser != null && currentUser.getUsername().equals(itemData.guestUsername)) {
			if(TextUtils.isEmpty(itemData.hostAvatarUrl)) {
				vHolder.avatar.setImageResource(R.drawable.default_avatar);
			} else {
				ImageLoader.getInstance().displayImage(itemData.hostAvatarUrl, vHolder.avatar);
			}
		} else {
			if(TextUtils.isEmpty(itemData.guestAvatarUrl)) {
				vHolder.avatar.setImageResource(R.drawable.default_avatar);
			} else {
				ImageLoader.getInstance().displayImage(itemData.guestAvatarUrl, vHolder.avatar);
			}
		}
	}
	/**
	 * Shows exactly one of three controls: the rate text for finished visits, the status text, or
	 * the accept/reject buttons. The buttons appear only when showStatus ends false, which happens
	 * for the host of a request still in MSG_SENT. Each branch below sets all three visibilities
	 * because a recycled row keeps the previous row's state; INVISIBLE keeps their space in the
	 * layout.
	 */
	private void setupStatusArea(final ViewHolder vHolder, ItemData itemData) {
		boolean showRateText = false;
		boolean showStatus = true;
		String statusString = null;
		String rateText = null;
		
		AVUser currentUser = AVUser.getCurrentUser();
		// With no logged-in user, or with a status no branch matches, showStatus stays true and
		// statusString stays null, so the status view shows no text.
		if(currentUser != null) {
			if(itemData.done) {
				showRateText = true;
				showStatus = false;
				
				String myComment;
				// A finished row offers to view the comment when the current user's own comment is
				// present, and otherwise offers to rate.
				if(isHostItem(itemData)) {
					myComment = itemData.hostComment;
				} else {
					myComment = itemData.guestComment;
				}
				if(!TextUtils.isEmpty(myComment)) {
					rateText = mContext.getString(R.string.look_comment);
				} else {
					rateText = mContext.getString(R.string.rate_text);
				}
			} else {
				showRateText = false;
				
				// A request with no answer yet: the host sees accept/reject buttons and the guest
				// sees a sent notice. Accepted and rejected are the values onAcceptClick and
				// onRejectClick send.
				if(itemData.reqStatus == Defines.ReqStatus.REQ_STATUS_MSG_SENT) {
					if(itemData.hostUsername.equals(currentUser.getUsername())) {
						showStatus = false;
					} else if(itemData.guestUsername.equals(currentUser.getUsername())) {
						showStatus = true;
						statusString = mContext.getString(R.string.message_sent_text);
					}
				} else if(itemData.reqStatus == Defines.ReqStatus.REQ_STATUS_ACCEPTED) {
					showStatus = true;
					statusString = mContext.getString(R.string.accepted_text);
				} else if(itemData.reqStatus == Defines.ReqStatus.REQ_STATUS_REJECTED) {
					showStatus = true;
					statusString = mContext.getString(isHostItem(itemData) ? R.string.you_have_rejected : R.string.you_are_rejected);
				}
				
			}
		}
		if(showRateText) {
			vHolder.rateText.setVisibility(View.VISIBLE);
			vHolder.rateText.setText(rateText);
			vHolder.acceptRejectLayout.setVisibility(View.INVISIBLE);
			vHolder.statusText.setVisibility(View.INVISIBLE);
		} else if(showStatus) {
			vHolder.rateText.setVisibility(View.INVISIBLE);
			vHolder.acceptRejectLayout.setVisibility(View.INVISIBLE);
			vHolder.statusText.setVisibility(View.VISIBLE);
			vHolder.statusText.setText(statusString);
		} else {
			vHolder.rateText.setVisibility(View.INVISIBLE);
			vHolder.acceptRejectLayout.setVisibility(View.VISIBLE);
			vHolder.statusText.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Precondition: a user must be logged in, because the current user is dereferenced directly.
	 * Both callers here check that first.
	 */
	private boolean isHostItem(ItemData itemData) {
		return itemData.hostUsername.equals(AVUser.getCurrentUser().getUsername());
	}
	/**
	 * Picks the largest whole unit that is at least one. For example, a message 90 minutes old
	 * gives minitues 90, hours 1 and days 0, so the hours text shows "1". A messageDate in the
	 * future makes every unit zero or negative and falls through to the within-one-minute text.
	 */
	private String getDateTimeText(ItemData itemData, Context context) {
		// messageDate is treated as epoch milliseconds to match Date.getTime.
		long diff = new Date().getTime() - itemData.messageDate;
		long minitues = diff / 1000 / 60;
		long hours = minitues / 60;
		long days = hours / 24;
		long weeks = days / 7;
		
		String text = "";
		if(weeks > 0) {
			// The number is filled in by replacing a literal "%s", not by String.format.
			text = context.getString(R.string.weeks_ago_text_format).replace("%s", Long.toString(weeks));
		} else if(days > 0) {
			text = context.getString(R.string.days_ago_text_format).replace("%s", Long.toString(days));
		} else if(hours > 0) {
			text = context.getString(R.string.hours_ago_text_format).replace("%s", Long.toString(hours));
		} else if(minitues > 0) {
			text = context.getString(R.string.minutes_ago_text_format).replace("%s", Long.toString(minitues));
		} else {
			text = context.getString(R.string.within_one_minute_text);
		}
		return text;
	}

	/**
	 * Row title naming the other party, preferring the nickname over the username. The text is
	 * empty when no user is logged in or the current user is neither host nor guest.
	 */
	private String getMainText(ItemData itemData, Context context) {
		String text = "";
		if(AVUser.getCurrentUser() == null) {
			return text;
		}
		if(isHostItem(itemData)) {
			String guest;
			if(TextUtils.isEmpty(itemData.guestNickname)) {
				guest = itemData.guestUsername;
			} else {
				guest = itemData.guestNickname;
			}
			text = context.getString(R.string.host_text_format).replace("%s", guest);
		} else if(itemData.guestUsername.equals(AVUser.getCurrentUser().getUsername())){
			String nickname;
			if(TextUtils.isEmpty(itemData.hostNickname)) {
				nickname = itemData.hostUsername;
			} else {
				nickname = itemData.hostNickname;
			}
			text = context.getString(R.string.guest_text_format).replace("%s", nickname);
		}
		return text;
	}
	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Replacing the data drops the saved unfiltered list, so the previous filter no longer applies
	 * until the caller filters again, as SofaRecordFragment.updateAdapterData does.
	 */
	public void setDatas(List<ItemData> datas) {
		synchronized(this) {
		mDatas = datas;
		mOrignalDatas = null;
		notifyDataSetChanged();
		}
	}
	
	/**
	 * position is an adapter index; the caller has already subtracted the list's header rows.
	 */
	public String getText(int position) {
		return this.getMainText(mDatas.get(position), mContext);
	}
	@Override
	public Filter getFilter() {
		// A single Filter is created lazily and reused.
		if(mFilter == null) {
			mFilter = new MessageTypeFilter();
		}
		return mFilter;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.rateText:
			mFragment.onRateClick(v);
			break;
			
		case R.id.acceptText:
			mFragment.onAcceptClick(v);
			break;
			
		case R.id.rejectText:
			mFragment.onRejectClick(v);
			break;
		}
	}
}
