/*
 * Shows the user's recent chat rooms in a BaseListView and opens a chat when one is tapped. The
 * list's data factory ignores skip and limit and returns all rooms from ConvManager, so loading
 * more by pulling up is turned off. onActivityCreated builds the list and refreshes it, and
 * onResume refreshes it again without animation. The fragment registers itself as the IM
 * connection listener and clears that registration in onDestroy.
 */
package com.tallanix.messagetab;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.chat.entity.Room;
import com.tallanix.chat.service.CacheService;
import com.tallanix.chat.service.chat.ConvManager;
import com.tallanix.chat.service.chat.IM;
import com.tallanix.chat.ui.activity.ChatActivity;
import com.tallanix.chat.ui.view.BaseListView;

import java.util.List;

public class RecentChatFragment extends ItemFragement implements
		AdapterView.OnItemLongClickListener, IM.ConnectionListener {
	private ConvManager convManager;
	private IM im;

	BaseListView<Room> listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.recentchat_fragment_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		convManager = ConvManager.getInstance();

		im = IM.getInstance();
		im.setConnectionListener(RecentChatFragment.this);

		initView();
		onRefresh();
	}

	private void onRefresh() {
		listView.onRefresh();
	}

	private void initView() {
		listView = (BaseListView) getListView();
		listView.init(new BaseListView.DataFactory<Room>() {

			@Override
			public List<Room> getDatas(int skip, int limit,
					List<Room> currentDatas) throws Exception {
				
				return convManager.findAndCacheRooms();
			}
		}, new RecentChatAdapter(getActivity()));
		listView.setItemListener(new BaseListView.ItemListener<Room>() {

			@Override
			public void onItemSelected(Room item) {
				CacheService.registerConv(item.getConv());
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("convid", item.getConv().getConversationId());
				// Picks the other member of the conversation: member 1, unless that is the current
				// user, in which case member 0. For members [a, b] with b logged in, this passes
				// a.
				String username = item.getConv().getMembers().get(1);
				if (AVUser.getCurrentUser().getUsername()
						.equals(item.getConv().getMembers().get(1))) {
					username = item.getConv().getMembers().get(0);
				}
				intent.putExtra("username", username);
				getActivity().startActivity(intent);
			}
		});
		// No toast is shown when there are no rooms.
		listView.setToastIfEmpty(false);
		listView.setPullLoadEnable(false);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves the long press unconsumed.
		return false;
	}



	@Override
	public void onConnectionChanged(boolean connect) {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// listView is created in onActivityCreated, which runs before onResume.
		listView.refreshWithoutAnim();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		IM.getInstance().setConnectionListener(null);
	}
}
