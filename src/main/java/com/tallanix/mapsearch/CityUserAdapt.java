/*
 * Turns each WTUser in this adapter into one row of the given layout, showing sex icons, a display
 * name, the location text and an avatar.
 */
package com.tallanix.mapsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.R;
import com.tallanix.cloudobjects.WTUser;

public class CityUserAdapt extends ArrayAdapter{

	private int mResource;
	private Context mContext;
	
	public CityUserAdapt(Context context, int resource) {
		super(context, resource);
		mResource=resource;
		mContext=context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WTUser wtUser=(WTUser) getItem(position);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A new row is inflated from mResource on every call, with no parent attached.
		View view=inflater.inflate(mResource, null);
		TextView nickname=(TextView) view.findViewById(R.id.user_item_textview1);
		ImageView headimageView=(ImageView) view.findViewById(R.id.user_item_imageview);
		TextView location=(TextView) view.findViewById(R.id.user_item_locationtext);
		ImageView sexImageView=(ImageView) view.findViewById(R.id.user_item_seximageview);
		ImageView imageView=(ImageView) view.findViewById(R.id.user_item_imageview1);
		// SEX_MALE shows the male icons; any other value shows the female ones.
		if(wtUser.getSex()==WTUser.SEX_MALE)
		{
			imageView.setImageResource(R.drawable.male);
			sexImageView.setBackgroundResource(R.drawable.distance_location_boy);
			}else {
			imageView.setImageResource(R.drawable.female);
			sexImageView.setBackgroundResource(R.drawable.distance_location_gile);
			}
		// A null or empty nickname shows the username instead.
		if(null!=wtUser.getNickname())
		{
			if(wtUser.getNickname().equals(""))
			{   
				nickname.setText(wtUser.getUsername());
			}else {
				nickname.setText(wtUser.getNickname());
			}
			
		}else {
			nickname.setText(wtUser.getUsername());
		}
		// All spaces are removed from the location, so "Siming District" shows as
		// "SimingDistrict".
		String lo=wtUser.getLocationDescription().replace(" ", "");
		location.setText(lo);
		// Without an avatar file the default drawable is shown; otherwise Universal Image Loader
		// loads the file's URL into the view asynchronously.
		if(null==wtUser.getAvatarFile())
		{
			headimageView.setImageResource(R.drawable.default_avatar);
		}else {
			String url=wtUser.getAvatarFile().getUrl();
			
			ImageLoader.getInstance().displayImage(url, headimageView);
		}
		
		return view;
	}
		
	
	
}
