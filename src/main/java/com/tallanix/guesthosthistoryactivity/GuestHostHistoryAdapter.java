/*
 * Binds history rows to list items, showing for each row either the guest side or the host side of
 * a visit, as chosen by the flag passed with the data. getView inflates a new row or reuses an old
 * one, then five setters each fill one view from the chosen side's fields.
 */
package com.tallanix.guesthosthistoryactivity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.R;
import com.tallanix.basictypes.HistoryComment;
import com.tallanix.mapactivity.RatingView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class GuestHostHistoryAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private boolean mLookerIsGuest;
    private List<HistoryComment.ItemData> mDatas;

    /**
     * Keeps the caller's list itself rather than a copy, so later additions to that list show
     * after the next notifyDataSetChanged. The flag applies to every row.
     */
    public void setDatas(List<HistoryComment.ItemData> groups, boolean lookerIsGuest) {
        mLookerIsGuest = lookerIsGuest;
        mDatas = groups;
        notifyDataSetChanged();
    }

    public GuestHostHistoryAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }    

    @Override
    public int getCount() {
        // mDatas stays null until the first setDatas, and the list shows no rows before then.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because the rows carry no stable key here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ViewHolder holder;
        // Only a newly inflated row looks up its child views; a reused row takes them from the
        // ViewHolder stored in its tag.
        if(convertView == null){
            row = mLayoutInflater.inflate(R.layout.guest_host_history_item_layout, parent, false);

            holder = new ViewHolder();
            holder.comment = (TextView)row.findViewById(R.id.commentTextView);
            holder.date = (TextView)row.findViewById(R.id.dateTextView);
            holder.nickname = (TextView)row.findViewById(R.id.nicknameTextView);
            holder.avatar = (ImageView)row.findViewById(R.id.avatarImageView);
            holder.rating = (RatingView)row.findViewById(R.id.ratingView);
            row.setTag(holder);
        }else{
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        HistoryComment.ItemData data = mDatas.get(position);
        
        setComment(holder, data);
        setDate(holder, data);
        setNickname(holder, data);
        setRating(holder, data);
        setAvatar(holder, data);

        return row;
    }

    private void setAvatar(ViewHolder holder, HistoryComment.ItemData data) {
        // && binds tighter than ||, so this tests whether the chosen side's avatar URL is null or
        // empty. In that case the default image is shown; otherwise ImageLoader loads that URL
        // into the view.
        if(mLookerIsGuest && TextUtils.isEmpty(data.guestAvatarUrl) ||
           !mLookerIsGuest && TextUtils.isEmpty(data.hostAvatarUrl)){
            /* set a default avatar */
            holder.avatar.setImageResource(R.drawable.default_avatar);
        }else{
            ImageLoader.getInstance().
            displayImage(mLookerIsGuest ? data.guestAvatarUrl : data.hostAvatarUrl, holder.avatar);
        }            
    }

    private void setRating(ViewHolder holder, HistoryComment.ItemData data) {
        holder.rating.setRating(
                Double.valueOf(mLookerIsGuest ? data.guestRating : data.hostRating));        
    }

    private void setComment(ViewHolder holder, HistoryComment.ItemData data) {
        holder.comment.setText(mLookerIsGuest ? data.guestComment : data.hostComment);
    }

    private void setDate(ViewHolder holder, HistoryComment.ItemData data) {
        // The pattern pads the month and the day to two digits and separates the parts with dots.
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
        holder.date.setText(df.format(data.startedAt));
    }

    private void setNickname(ViewHolder holder, HistoryComment.ItemData data) {
        String nickname;
        if(mLookerIsGuest){
            // Falls back to the username when the nickname is null or empty; the host branch below
            // does the same.
            nickname =  TextUtils.isEmpty(data.guestNickname) ? data.guestUsername: data.guestNickname;
        }else{
            nickname =  TextUtils.isEmpty(data.hostNickname) ? data.hostUsername: data.hostNickname;
        }
        holder.nickname.setText(nickname);
    }
    
    /**
     * Holds one row's child views, so findViewById runs once for each inflated row and not on
     * every bind.
     */
    private static final class ViewHolder{
        TextView comment;
        TextView date;
        TextView nickname;
        ImageView avatar;
        RatingView rating;
    }


}
