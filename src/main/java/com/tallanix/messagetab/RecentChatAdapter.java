/*
 * Fills each recent-chat row with the name of the conversation's other member, taken from the
 * room's member list.
 */
package com.tallanix.messagetab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.chat.adapter.BaseListAdapter;
import com.tallanix.chat.entity.Room;

import java.util.List;

/**
 * Rows of the recent chat list: the other member of each conversation.
 */
public class RecentChatAdapter extends BaseListAdapter<Room> {

	public RecentChatAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recentchat_item_layout, parent, false);
		}
		List<String> members = getItem(position).getConv().getMembers();
		// Shows the first member unless that member is the signed-in user and there is another
		// one. For example, members [guest1, host1] seen by guest1 show host1, while a one-member
		// list shows that member.
		String username = members.get(0);
		if (username.equals(AVUser.getCurrentUser().getUsername()) && members.size() > 1) {
			username = members.get(1);
		}
		((TextView) convertView.findViewById(R.id.recentchat_name)).setText(username);
		return convertView;
	}
}
