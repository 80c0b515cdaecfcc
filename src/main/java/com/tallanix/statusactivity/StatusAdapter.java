/*
 * Feeds the comment list under a status and keeps its own copy of the rows, which setDate and
 * addAll append to. Each row shows the author's avatar, a colored "name: text" or "name reply
 * nickname: text" line, and the date. A tap on the avatar opens a friend request and a tap on the
 * row opens the reply popup, both through StatusActivity, so mContext must be one.
 */
package com.tallanix.statusactivity;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.R;
import com.tallanix.chat.util.RespondPopupWnd;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.services.AlbumData;
import com.tallanix.services.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class StatusAdapter extends BaseAdapter {
	private List<CommentRow> mList;
	private Context mContext;
	private WTUser mUser;
	AlbumData mAlbumData;
	
	public StatusAdapter(Context context, List<CommentRow> list,WTUser user,AlbumData albumData) {
		mContext = context;
		// A copy, so the caller's list and this one change independently.
		mList = new ArrayList<CommentRow>(list);
		mUser=user;
		mAlbumData=albumData;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	private void loadAvatarImage(String avatarUrl, ImageView avatarImageView) {
		if (!TextUtils.isEmpty(avatarUrl)) {
			ImageLoader.getInstance().displayImage(avatarUrl, avatarImageView);
		} else {
			avatarImageView.setImageResource(R.drawable.default_avatar);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// Inflates a new view and stores a holder in its tag only when no view is recycled;
		// otherwise the holder comes back from the tag.
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.talk_about_item, parent, false);
			holder = new ViewHolder();
			view.setTag(holder);
			holder.imageView = (CircleImageView) view.findViewById(R.id.talk_about_imageView);
			holder.textView = (TextView) view.findViewById(R.id.talk_about_textview);
			holder.dateTextView = (TextView) view.findViewById(R.id.dateTextView);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// Avatar, listeners and text are set only for rows that have a user. A row without one is
		// cleared, since a recycled view still holds another row's.
		if (mList.get(position).mUser!=null) {
			loadAvatarImage(mList.get(position).mUser.getAvatarUrl(), holder.imageView);
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((StatusActivity)mContext).startSendRequestActivity(mList.get(position).mUser.getNickname(),mList.get(position).mUser.getUsername());
				}
			});
			// A tap on the row replies to this comment's author after a login check.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (((StatusActivity)mContext).determineLogin()) {
						CommentRow row=mList.get(position);
						RespondPopupWnd customHuiFu = new RespondPopupWnd(mContext,mAlbumData.mStatusObjId,true,nameOf(row.mUser));
						customHuiFu.showAtLocation(((StatusActivity) mContext).findViewById(R.id.layout),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}
			});
			holder.textView.setText(getHtml(position));
			holder.dateTextView.setText(mList.get(position).mDate);
		} else {
			holder.imageView.setImageResource(R.drawable.default_avatar);
			holder.imageView.setOnClickListener(null);
			view.setOnClickListener(null);
			holder.textView.setText(null);
			holder.dateTextView.setText(null);
		}
		return view;
	}
	private CharSequence getHtml(int position){
		CommentRow reply = mList.get(position);
		CharSequence html;
		if (AVUser.getCurrentUser()!=null) {
			
		}
		String name=nameOf(reply.mUser);
		// mIsReply picks the format. For example, Ann replying to Bob renders "Ann", the reply
		// string, "Bob: " and then the text.
		if ( !reply.mIsReply) {
			html = Html.fromHtml("<font color=\"#54b7dc\">"+htmlEncode(name)+": </font><font color=\"#6c7379\">"+htmlEncode(reply.mText)+"</font>");
		}else {
			html =Html.fromHtml("<font color=\"#54b7dc\">"+htmlEncode(name)+" "+mContext.getString(R.string.reply)+" </font><font color=\"#54b7dc\">"+htmlEncode(reply.mNickname)+"</font>: <font color=\"#6c7379\">"+htmlEncode(reply.mText)+"</font>");
		}
		return html;
	}
	/**
	 * Returns the nickname, or the username when the nickname is null or empty; user must not be
	 * null.
	 */
	private static String nameOf(WTUser user){
		if (user.getNickname()==null||user.getNickname().equals("")) {
			return user.getUsername();
		}
		return user.getNickname();
	}
	/**
	 * Escapes markup so that comment text shows literally inside fromHtml, while null passes
	 * through unchanged.
	 */
	private static String htmlEncode(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	/**
	 * Rows with null text are dropped without a refresh.
	 */
	public void setDate(CommentRow row) {
		if (row.mText != null) {
			mList.add(row);
			notifyDataSetChanged();
		}
	}
	public static class ViewHolder {
		TextView dateTextView;
		CircleImageView imageView;
		TextView textView;
	}
	public void addAll(ArrayList<CommentRow> replyArrayList) {
		mList.addAll(replyArrayList);
		notifyDataSetChanged();
	}
}
