/*
 * Backs a photo grid with one extra leading tile, so every grid position is the list index plus
 * one. getCount, getItem, remove and getView all shift by one. Each add or remove calls
 * notifyDataSetChanged so the grid redraws, and recycled ImageViews are reset for whichever role
 * they take next.
 */
package com.tallanix.poststatusactivity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.luminous.pick.CustomGallery;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid of PostStatusActivity: position 0 is the "add" tile, the chosen photos follow.
 */
public class PostStatusAdapter extends BaseAdapter {
	private Context mContext;
	private ImageLoader mImageLoader;
	private List<CustomGallery> mList = new ArrayList<CustomGallery>();

	public PostStatusAdapter(Context context, ImageLoader imageLoader) {
		mContext = context;
		mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return mList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the add tile and has no item, while position 3 maps to mList index 2.
		return position == 0 ? null : mList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void add(CustomGallery item) {
		mList.add(item);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		// Takes a grid position rather than a list index, so callers pass 1 or more.
		mList.remove(position - 1);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			// Converts 80 dp to pixels, so at density 2.0 a tile is 160 px tall.
			int size = (int) (80 * mContext.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		if (position == 0) {
			// A recycled view may still have a photo load pending. Cancelling it keeps that load
			// from later replacing the add icon.
			mImageLoader.cancelDisplayTask(imageView);
			imageView.setImageResource(android.R.drawable.ic_input_add);
			imageView.setBackgroundColor(0xFFDDDDDD);
		} else {
			// Clears the gray backdrop this recycled view may carry from having been the add tile.
			imageView.setBackgroundColor(0);
			mImageLoader.displayImage("file://" + mList.get(position - 1).sdcardPath, imageView);
		}
		return imageView;
	}
}
