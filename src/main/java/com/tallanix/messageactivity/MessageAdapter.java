/*
 * Feeds MessageData items to the message list and draws each one from the current user's side: the
 * other party's name, elapsed time, avatar, and one of status text, accept/reject buttons or a
 * rate link. setDatas installs a new list. The filter copies the items off the UI thread and keeps
 * those matching "guest", "host" or "all". On publish it saves the unfiltered list in
 * mOrignalDatas, so every later filter starts from all items until setDatas replaces them. Rows
 * reuse inflated views through a ViewHolder.
 */
package com.tallanix.messageactivity;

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

public class MessageAdapter extends BaseAdapter implements Filterable {
	/**
	 * The list currently shown. After a filter runs it holds that filter's result.
	 */
	private List<MessageData.ItemData> mDatas;
	/**
	 * The unfiltered list, saved by the first publishResults after setDatas. Null means mDatas is
	 * itself unfiltered.
	 */
	private List<MessageData.ItemData> mOrignalDatas;
	private Context mContext;
	private Filter mFilter;

	public MessageAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Indexes the displayed list, so callers must pass adapter indexes with header views
		// already subtracted.
		return mDatas.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The id is just the position, so ids shift when the data or the filter changes.
		// hasStableIds reports this.
		return arg0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		// Recycled rows already carry their ViewHolder as the tag, which avoids repeated
		// findViewById calls.
		if (convertView != null) {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.message_item_layout, parent, false);
			holder = new ViewHolder();
			holder.mainText = (TextView) view.findViewById(R.id.mainText);
			holder.datetimeText = (TextView) view
					.findViewById(R.id.datetimeText);
			holder.statusText = (TextView) view.findViewById(R.id.statusText);
			holder.acceptRejectLayout = view
					.findViewById(R.id.acceptRejectLayout);
			holder.rateText = (TextView) view.findViewById(R.id.rateText);
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
			view.setTag(holder);
		}
		ItemData data = mDatas.get(position);
		holder.mainText.setText(getMainText(data, parent.getContext()));
		holder.datetimeText.setText(getDateTimeText(data, parent.getContext()));
		bindAvatar(holder, data);
		setupStatusArea(holder, data);
		return view;
	}

	private void bindAvatar(ViewHolder holder, ItemData data) {
		// The guest sees the host's avatar. Anyone else, including the host or no logged-in user,
		// sees the guest's. An empty URL shows the default image.
		AVUser currentUser = AVUser.getCurrentUser();
		if (currentUser != null
				&& currentUser.getUsername().equals(data.guestUsername)) {
			if (TextUtils.isEmpty(data.hostAvatarUrl)) {
				holder.avatar.setImageResource(R.drawable.default_avatar);
			} else {
				ImageLoader.getInstance().displayImage(data.hostAvatarUrl,
						holder.avatar);
			}
		} else {
			if (TextUtils.isEmpty(data.guestAvatarUrl)) {
				holder.avatar.setImageResource(R.drawable.default_avatar);
			} else {
				ImageLoader.getInstance().displayImage(data.guestAvatarUrl,
						holder.avatar);
			}
		}
	}

	private void setupStatusArea(ViewHolder holder, ItemData data) {
		// These flags make exactly one of the rate text, the status text and the accept/reject
		// layout visible.
		boolean showStatus = true;
		boolean showRate = false;
		String status = null;
		String ratingText = null;
		AVUser currentUser = AVUser.getCurrentUser();
		if (currentUser != null) {
			// A finished visit shows the rate link. It reads look_comment if this user's side
			// already has a comment and rate_text otherwise. For example, a host with a non-empty
			// hostComment sees look_comment.
			if (data.done) {
				showRate = true;
				showStatus = false;
				String comment;
				if (isHostItem(data)) {
					comment = data.hostComment;
				} else {
					comment = data.guestComment;
				}
				if (!TextUtils.isEmpty(comment)) {
					ratingText = mContext.getString(R.string.look_comment);
				} else {
					ratingText = mContext.getString(R.string.rate_text);
				}
			} else {
				showRate = false;
				// A pending request: the host gets accept/reject buttons and the guest sees
				// a sent notice. If the user is neither, the status text is shown empty.
				if (data.reqStatus == Defines.ReqStatus.REQ_STATUS_MSG_SENT) {
					if (data.hostUsername.equals(currentUser.getUsername())) {
						showStatus = false;
					} else if (data.guestUsername.equals(currentUser
							.getUsername())) {
						showStatus = true;
						status = mContext.getString(R.string.message_sent_text);
					}
				} else if (data.reqStatus == Defines.ReqStatus.REQ_STATUS_ACCEPTED) {
					// Accepted and rejected requests show text to both sides, and the rejected
					// wording depends on whether this user is the host. Any other reqStatus leaves
					// showStatus true with a null status, so the status text is empty.
					showStatus = true;
					status = mContext.getString(R.string.accepted_text);
				} else if (data.reqStatus == Defines.ReqStatus.REQ_STATUS_REJECTED) {
					showStatus = true;
					status = mContext.getString(isHostItem(data) ?
							R.string.you_have_rejected : R.string.you_are_rejected);
				}
			}
		}

		// Hidden views are made INVISIBLE rather than GONE, so every row keeps the same layout.
		if (showRate) {
			holder.rateText.setVisibility(View.VISIBLE);
			holder.rateText.setText(ratingText);
			holder.acceptRejectLayout.setVisibility(View.INVISIBLE);
			holder.statusText.setVisibility(View.INVISIBLE);
		} else {
			if (showStatus) {
				holder.rateText.setVisibility(View.INVISIBLE);
				holder.acceptRejectLayout.setVisibility(View.INVISIBLE);
				holder.statusText.setVisibility(View.VISIBLE);
				holder.statusText.setText(status);
			} else {
				holder.rateText.setVisibility(View.INVISIBLE);
				holder.acceptRejectLayout.setVisibility(View.VISIBLE);
				holder.statusText.setVisibility(View.INVISIBLE);
			}
		}
	}

	private boolean isHostItem(ItemData data) {
		// Needs a logged-in user. Each caller in this adapter checks getCurrentUser for null
		// first.
		return data.hostUsername.equals(AVUser.getCurrentUser().getUsername());
	}

	private String getDateTimeText(ItemData data, Context context) {
		long now = new Date().getTime();
		// Elapsed whole minutes, then truncated hours, days and weeks, and the largest nonzero
		// unit wins. For example, 90 minutes gives hour 1, and 20 days gives week 2. A future
		// messageDate makes delta negative and falls through to the within-one-minute text.
		long delta = (now - data.messageDate) / 1000 / 60;
		long hour = delta / 60;
		long day = hour / 24;
		long week = day / 7;

		if (week > 0) {
			// String.replace swaps only the literal %s placeholder, with no format parsing.
			return context.getString(R.string.weeks_ago_text_format).replace(
					"%s", Long.toString(week));
		} else if (day > 0) {
			return context.getString(R.string.days_ago_text_format).replace(
					"%s", Long.toString(day));
		} else if (hour > 0) {
			return context.getString(R.string.hours_ago_text_format).replace(
					"%s", Long.toString(hour));
		} else if (delta > 0) {
			return context.getString(R.string.minutes_ago_text_format).replace(
					"%s", Long.toString(delta));
		} else {
			return context.getString(R.string.within_one_minute_text);
		}
	}

	private String getMainText(ItemData data, Context context) {
		// Stays empty when no user is logged in or the current user is neither host nor guest of
		// the item.
		String text = "";
		if (AVUser.getCurrentUser() == null) {
			return text;
		}
		if (isHostItem(data)) {
			// Falls back to the username when the nickname is empty.
			String guest = TextUtils.isEmpty(data.guestNickname) ? data.guestUsername : data.guestNickname;
			text = context.getString(R.string.host_text_format).replace("%s", guest);
		} else if (data.guestUsername.equals(AVUser.getCurrentUser().getUsername())) {
			String host = TextUtils.isEmpty(data.hostNickname) ? data.hostUsername : data.hostNickname;
			text = context.getString(R.string.guest_text_format).replace("%s", host);
		}
		return text;
	}

	private static class ViewHolder {
		TextView mainText;
		TextView datetimeText;
		TextView statusText;
		View acceptRejectLayout;
		TextView rateText;
		ImageView avatar;
	}

	public void setDatas(List<ItemData> datas) {
		// Takes the same lock performFiltering uses when it copies the lists on its worker thread,
		// so it never reads a half-updated pair.
		synchronized (this) {
			mDatas = datas;
			// Clearing the saved original makes the next filter start from this new list.
			mOrignalDatas = null;
			notifyDataSetChanged();
		}
	}

	public String getText(int position) {
		// Indexes the displayed list, like getItem.
		return getMainText(mDatas.get(position), mContext);
	}

	private class MessageTypeFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<ItemData> values;
			synchronized (MessageAdapter.this) {
				// Copies under the lock because this runs on the filter's worker thread while
				// setDatas may swap the lists.
				if (mOrignalDatas == null) {
					values = new ArrayList<ItemData>(mDatas);
				} else {
					values = new ArrayList<ItemData>(mOrignalDatas);
				}
			}
			FilterResults results = new FilterResults();
			final List<ItemData> newValues = new ArrayList<ItemData>();
			AVUser user = AVUser.getCurrentUser();
			String username = "";
			if (user != null) {
				username = user.getUsername();
			}
			// Any constraint other than the three known ones yields an empty list.
			if (constraint.equals("guest")) {
				for (ItemData data : values) {
					if (data.guestUsername.equals(username)) {
						newValues.add(data);
					}
				}
			} else if (constraint.equals("host")) {
				for (ItemData data : values) {
					if (data.hostUsername.equals(username)) {
						newValues.add(data);
					}
				}
			} else if (constraint.equals("all")) {
				newValues.addAll(values);
			}
			results.count = newValues.size();
			results.values = newValues;
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Keep the unfiltered list so later filters start from all items
			if (mOrignalDatas == null) {
				mOrignalDatas = mDatas;
			}
			// The result replaces the displayed list. mOrignalDatas is set only once, so choosing
			// host and then guest both filter the full set.
			mDatas = (List<ItemData>) results.values;
			notifyDataSetChanged();
		}
	}

	@Override
	public Filter getFilter() {
		// One filter instance is created on first use and then reused.
		if (mFilter == null) {
			mFilter = new MessageTypeFilter();
		}
		return mFilter;
	}

}
