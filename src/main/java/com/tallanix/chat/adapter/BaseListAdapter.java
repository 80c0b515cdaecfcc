/*
 * Holds its own list of items, which subclasses render in getView. setDatas replaces the contents
 * and addAll appends; each then tells the attached list to redraw.
 */
package com.tallanix.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items; subclasses make the rows.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
	protected Context ctx;
	protected LayoutInflater inflater;
	private List<T> datas = new ArrayList<T>();

	public BaseListAdapter(Context ctx) {
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
	}

	public void setDatas(List<T> datas) {
		// Clearing and copying, rather than keeping the caller's list, means later changes to that
		// list do not reach the adapter.
		this.datas.clear();
		this.datas.addAll(datas);
		notifyDataSetChanged();
	}

	public void addAll(List<T> subDatas) {
		datas.addAll(subDatas);
		notifyDataSetChanged();
	}

	public List<T> getDatas() {
		return datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
