/*
 * Adapter for a grouped settings-style list built from parallel per-row arrays that the caller
 * fills in. setLayoutResources must run first: it flattens groups of layout ids into one layout
 * per row, marks the first row of each group to show a separator and works out the view types.
 * setTitles and setDatas then supply each row's title and data. bindContent turns each data item
 * into text plus a tag object and binds them according to whether the content view is an
 * ImageView, a TextView or a RatingView. Tapping an image row opens ImageActivity with a snapshot
 * of the view and its tag.
 */
package com.tallanix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.mapactivity.RatingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<?> mDatas;
	private String[] mTitles;
	private int[] mLayoutResources;
	private int mViewTypeCount;
	private int[] mItemViewType;
	private boolean mUserLoggedIn = false;
	/**
	 * One flag per row; only the first row of each group is true.
	 */
	private boolean[] mUseSeperator;
	
	private static class ViewHolder{
		public TextView title;
		public View content;
		/**
		 * May be null when a row layout has no separator view, so it is null-checked before use.
		 */
		public View seperator;
	}
	
	public UserInfoAdapter(Context context){
		mContext=context;
		mLayoutInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return mDatas==null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas==null ? null : mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if(convertView==null){
			// A recycled convertView always comes from the same layout, because getItemViewType
			// gives rows with equal layout ids the same type.
			view = mLayoutInflater.inflate(mLayoutResources[position], parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(android.R.id.title);
			holder.content = view.findViewById(android.R.id.content);
			holder.seperator = view.findViewById(R.id.seperator);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// If there are fewer titles than rows, the extra rows get an empty title.
		if(mTitles!=null && position < mTitles.length){
			holder.title.setText(mTitles[position]);
		}else{
			holder.title.setText(null);
		}
		
		if(mDatas!=null && position < mDatas.size()){
			bindContent(holder.content, mDatas.get(position));
		}else{
			bindContent(holder.content, null);
		}
		
		if(mUseSeperator[position]){
			if(holder.seperator!=null)
				holder.seperator.setVisibility(View.VISIBLE);	
		}else{
			if(holder.seperator!=null)
				holder.seperator.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@SuppressWarnings("unchecked")
	private void bindContent(View content, Object data){
		String text;
		Object object = null;
		if(data instanceof Map){
			Map<String, Object> map = (Map<String, Object>) data;
			// When the user is logged in, a "loginText" entry replaces "text", and a null value
			// shows as an empty string.
			if(mUserLoggedIn && map.containsKey("loginText")){
				Object loginText = map.get("loginText");
				if(loginText==null){
					text = "";
				}else{
					text = loginText.toString();
				}
			}else{
				// Maps used without loginText must hold a non-null "text" value.
				text = map.get("text").toString();
			}
			// the map itself is kept as the view's tag object
			object = data;
		}else if(data instanceof String[]){
			// A String[] row is a pair: element 0 is displayed and element 1 becomes the tag
			// object, so it needs at least two elements.
			String[] arr = (String[]) data;
			text = arr[0];
			object = arr[1];
		}else if(data == null){
			text = "";
		}else{
			text = data.toString();
		}
		// ImageView is tested before TextView, and any other kind of view throws.
		if(content instanceof ImageView){
			setViewImage((ImageView) content, text, object);
		}else if(content instanceof TextView){
			setViewText( (TextView) content, text, object);
		}else if(content instanceof RatingView){
			setViewRating((RatingView) content, text, object);
		}else{
			throw new IllegalStateException(content.getClass().getName() + " cannot bind with " + object.getClass().getName());
		}
	}

	private void setViewRating(RatingView ratingView, String text,
			Object object) {
		try{
			// The text is parsed as a double, for example "4.5" gives 4.5. Unparsable text sets 0
			// and skips displayTextView.
			ratingView.setRating(Double.valueOf(text));
			ratingView.displayTextView();
		}catch(NumberFormatException ex){
			ex.printStackTrace();
			ratingView.setRating(0);
		}
		ratingView.setRatingVisible(true);
		ratingView.setTag(R.string.object, object);
		
	}

	private void setViewImage(ImageView imageView, String avatarUrl, Object object){
		try{
			// A numeric string is used as a drawable resource id; any other string is handed to
			// ImageLoader as an image URL.
			imageView.setImageResource(Integer.valueOf(avatarUrl));
		}catch(NumberFormatException ex){
			ImageLoader.getInstance().displayImage(avatarUrl, imageView);
		}
		imageView.setTag(R.string.object,object);
		imageView.setOnClickListener(this);
	}
	
	private void setViewText(TextView textView, String text, Object object){
		textView.setText(text);
		textView.setTag(R.string.object,object);
	}
	
	public void setTitles(int[] titleRes){
		// Resource ids are resolved to strings in order, so titles line up with row positions.
		String[] titles = new String[titleRes.length];
		int i=0;
		for(int res : titleRes){
			titles[i++] = mContext.getString(res);
		}
		mTitles = titles;
		notifyDataSetChanged();
	}
	
	public void setDatas(List<?> datas){
		mDatas = datas;
		notifyDataSetChanged();
	}
	
	/**
	 * For example {{a,b},{c}} gives the layouts [a,b,c] and the separator flags [true,false,true].
	 */
	public void setLayoutResources(int[][] resources){
		int count = 0;
		for(int[] array : resources){
			count += array.length;
		}
		mLayoutResources = new int[count];
		int index = 0;
		for(int[] array : resources){
			System.arraycopy(array, 0, mLayoutResources, index, array.length);
			index += array.length;
		}
		
		mUseSeperator = new boolean[count];
		index = 0;
		for(int[] array : resources){
			for(int i=0;i<array.length;i++){
				if( i == 0){
					mUseSeperator[index++] = true;
				}else{
					mUseSeperator[index++] = false;
				}
			}
		}
		
		updateViewTypeMembers();
		notifyDataSetChanged();
	}

	@SuppressLint("UseSparseArrays")
	private void updateViewTypeMembers() {
		HashMap<Integer, ArrayList<Integer>> hashMap = new HashMap<Integer, ArrayList<Integer>>();
		for(int i=0;i<mLayoutResources.length;i++){
			if(!hashMap.containsKey(mLayoutResources[i])){
				hashMap.put(mLayoutResources[i], new ArrayList<Integer>());
			}
			hashMap.get(mLayoutResources[i]).add(i);
		}
		mViewTypeCount = hashMap.size();
		mItemViewType = new int[mLayoutResources.length];
		int count=0;
		for(Map.Entry<Integer, ArrayList<Integer>> entry : hashMap.entrySet()){
			for(Integer index : entry.getValue()){
				mItemViewType[index] = count;
			}
			count++;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// Stays 0 until setLayoutResources runs, and ListView rejects a view type count below 1
		// when the adapter is set.
		return mViewTypeCount;
	}
	
	@Override
	public int getItemViewType(int position) {
		return mItemViewType[position];
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(mContext, ImageActivity.class);
		// Draws the view into a new ARGB bitmap with the drawing cache turned off for a moment,
		// then restores the view's previous cache setting.
		Bitmap b=Bitmap.createBitmap(v.getWidth(), v.getHeight(),  
				Bitmap.Config.ARGB_8888);  
        Canvas c = new Canvas(b);
        boolean enabled = v.isDrawingCacheEnabled();
        v.setDrawingCacheEnabled(false);
        v.draw(c);
        v.setDrawingCacheEnabled(enabled);
        intent.putExtra("bitmap", b);
		// The view's tag object must be non-null, because it is sent as a string.
		intent.putExtra("object", v.getTag(R.string.object).toString());
		mContext.startActivity(intent);
	}
	
	public void setUserLoggedIn(boolean loggedIn){
		// Only a real change of login state triggers a redraw.
		if(mUserLoggedIn!=loggedIn){
			mUserLoggedIn = loggedIn;
			notifyDataSetChanged();
		}
	}
}
