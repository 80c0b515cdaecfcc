/*
 * Lists cities in the given order. A row shows its index letter only when it is the first row
 * whose title starts with that letter, so the list should be sorted by title.
 */
package com.tallanix.mapsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallanix.R;

import java.util.List;

/**
 * 城市列表：每组首个城市的行上显示其索引字母。
 */
public class SearchMapAdapt extends BaseAdapter {

	private Context mContext;
	private List<CityModel> mList;

	public SearchMapAdapt(Context context, List<CityModel> list) {
		mContext = context;
		mList = list;
	}

	public void updateListView(List<CityModel> list) {
		mList = list;
		notifyDataSetChanged();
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

	/**
	 * 索引字母（如 'B'）第一次出现的位置，没有则为 -1
	 */
	public int getSectionForPosition(int section) {
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getNameTitle().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mapsearch_city_item, parent, false);
		}
		CityModel city = mList.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.city_item_title);
		TextView name = (TextView) convertView.findViewById(R.id.city_item_name);
		// For example, with titles B, B, C, rows 0 and 2 are the first with their letter and show
		// it, and row 1 hides it.
		boolean first = getSectionForPosition(city.getNameTitle().charAt(0)) == position;
		title.setVisibility(first ? View.VISIBLE : View.GONE);
		title.setText(city.getNameTitle());
		name.setText(city.getCityName());
		return convertView;
	}
}
