/*
 * List adapter for host points stored as Location objects, each carrying a HostPointInfo in its
 * extras under "hostPointInfo". getView reuses rows through a ViewHolder and fills each row with a
 * name, a distance and an avatar. The name is the location's provider string. The distance is
 * turned into a coarse text band measured from the current position. The avatar is loaded by
 * ImageLoader or falls back to a default drawable, and the row also shows a rating. setData,
 * addData, remove and setMyLocation change the shared state and then call notifyDataSetChanged so
 * the list redraws.
 */
package com.tallanix;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.mapactivity.RatingView;

import java.util.ArrayList;
import java.util.List;

public class HostPointAdapter
	extends BaseAdapter{
	
	/**
	 * Caches the child views of an inflated row so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder{
		TextView nameTextView;
		TextView distanceTextView;
		ImageView avatarImageView;
		RatingView ratingView;
	}
	
	private Context mContext;
	
	/**
	 * Null until setData or addData is called; getCount then reports 0 rows.
	 */
	private List<Location> mLocations;
	
	private LayoutInflater mLayoutInflater;
	
	private Location mMyLocation;
	
	public HostPointAdapter(Context context){
		mContext = context;
	}
	
	@Override
	public int getCount(){
		return mLocations == null ? 0 : mLocations.size();
	}

	@Override
	public Object getItem(int position){
		return mLocations == null ? null : mLocations.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view;
		ViewHolder holder;
		if(convertView != null){
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}else{
			// The inflater is created lazily, the first time a new row has to be built.
			if(mLayoutInflater == null){
				mLayoutInflater = LayoutInflater.from(mContext);
			}
			view = mLayoutInflater.inflate(R.layout.host_point_item_layout,
				parent, false);
			holder = new ViewHolder();
			holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
			holder.distanceTextView = (TextView) view.findViewById(R.id.distanceTextView);
			holder.avatarImageView = (ImageView) view.findViewById(R.id.avatarImageView);
			holder.ratingView = (RatingView) view.findViewById(R.id.ratingView);
			view.setTag(holder);
		}
		Location location = mLocations.get(position);
		// Precondition: every Location must have extras holding a HostPointInfo under this key.
		HostPointInfo info = ((HostPointInfo) location.getExtras().get(
			"hostPointInfo")).clone();
		
		holder.nameTextView.setText( location.getProvider());
		
		if (mMyLocation == null){
				holder.distanceTextView.setText(mContext
					.getString(R.string.unknown_distance));
		}else {
			// distanceTo gives the distance in metres, which getDistanceString turns into a text
			// band.
			double distance = mMyLocation.distanceTo(location);
			holder.distanceTextView.setText(getDistanceString(distance, mContext));
		}
		 
		String avatarUrl = info.getAvatarUrl();
		
		//加载头像
		if (!TextUtils.isEmpty(avatarUrl)){
			ImageLoader.getInstance().displayImage(avatarUrl,
				holder.avatarImageView);
		}else {
			holder.avatarImageView
			.setImageResource(R.drawable.default_avatar);
		}
		
		holder.ratingView.setRating(info.getRate());
		return view;
	}
	
	/**
	 * Bands are checked from the smallest upward. For example, 750 fails <100 and <500 but passes
	 * <1000, giving less_than_1km, and exactly 5000 falls through to more_than_5km.
	 */
	private String getDistanceString(double distance, Context context){
		return distance < 100 ? context.getString(R.string.less_than_100m)
			: distance < 500 ? context.getString(R.string.less_than_500m)
				: distance < 1000 ? context
					.getString(R.string.less_than_1km)
					: distance < 5000 ? context
						.getString(R.string.less_than_5km) : context
						.getString(R.string.more_than_5km);
	}
	
	public final void setData(List<Location> locations){
		// The caller's list object is stored as is, so later addData and remove calls change that
		// same list.
		mLocations = locations;
		notifyDataSetChanged();
	}
	
	/**
	 * With no list yet, it creates an empty ArrayList and calls itself once. That second call
	 * takes the else branch, appends the items and notifies the list.
	 */
	public final void addData(List<Location> locations){
		if (mLocations == null){
			mLocations = new ArrayList<Location>();
			addData(locations);
		}else {
			mLocations.addAll(locations);
			notifyDataSetChanged();
		}
	}
	
	public void setMyLocation(Location location){
		mMyLocation = location;
		notifyDataSetChanged();
	}
	
	public void remove(int position){
		// Requires data to be set and the position to be in range.
		mLocations.remove(position);
		notifyDataSetChanged();
	}

}
