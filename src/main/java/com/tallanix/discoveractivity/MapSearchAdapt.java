/*
 * Adapts a list of POIs for a ListView, one text row per item showing its title. setData swaps in
 * a new list and redraws.
 */
package com.tallanix.discoveractivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.tallanix.R;

import java.util.ArrayList;

/**
 * 地点列表：每行显示地点名称（edit_item_text）
 */
public class MapSearchAdapt extends BaseAdapter {

	private ArrayList<PoiItem> mPoiItems;
	private Context mContext;

	public MapSearchAdapt(ArrayList<PoiItem> poiItems, Context context) {
		mPoiItems = poiItems;
		mContext = context;
	}

	public void setData(ArrayList<PoiItem> poiItems) {
		// The caller's list is kept by reference, not copied.
		mPoiItems = poiItems;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no row is requested from it.
		return mPoiItems == null ? 0 : mPoiItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mPoiItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused when one is given, so only the title text is set here.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mapsearch_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.edit_item_text)).setText(mPoiItems.get(position).getTitle());
		return convertView;
	}
}
