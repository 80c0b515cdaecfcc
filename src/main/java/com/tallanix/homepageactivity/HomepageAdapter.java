/*
 * Binds a list of album posts to list rows: each row shows the author's avatar, sex icon,
 * nickname, time, text, location, like and comment counts, and up to three thumbnails loaded
 * asynchronously through the shared ImageLoader. Rows are recycled with a ViewHolder kept in the
 * view's tag, so getView overwrites every view it touches for each post. Tapping the avatar opens
 * a request screen for that author through HomepageActivity, and tapping a thumbnail opens
 * ImageActivity with the URL kept in the thumbnail's tag. Callers fill the list with addAll or
 * update, while removeStatus and updateStatusItem find a post by its status object id and refresh
 * the list.
 */
package com.tallanix.homepageactivity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.ImageActivity;
import com.tallanix.R;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.services.AlbumData;
import com.tallanix.services.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class HomepageAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<AlbumData> mList = new ArrayList<AlbumData>();
    private ImageLoader imageLoader;

    /**
     * Number of thumbnail slots walked in getView; it must not exceed the three-element
     * ViewHolder.imgView array or the length of each post's mImgUrl array.
     */
    private int DISPLAY_IMAGES_COUNT=3;

    public HomepageAdapter(Context context) {
        mContext = context;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Converts density-independent pixels to whole pixels, adding 0.5 so truncation rounds to
     * nearest: at density 1.5, 81 dp gives 121.5 + 0.5 = 122.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so the view lookups below run
        // only when a new row is inflated.
        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();
        else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_album, parent, false);
            holder = new ViewHolder();
            holder.avatarView = (CircleImageView) convertView
                    .findViewById(R.id.avatarImageView);
            holder.sexView = (ImageView) convertView.findViewById(R.id.sexImageView);
            holder.imgView[0]= (ImageView) convertView.findViewById(R.id.image1);
            holder.imgView[1]= (ImageView) convertView.findViewById(R.id.image2);
            holder.imgView[2]= (ImageView) convertView.findViewById(R.id.image3);
            holder.nicknameView = (TextView) convertView
                    .findViewById(R.id.nicknameTextView);
            holder.datetimeView = (TextView) convertView
                    .findViewById(R.id.datetextView);
            holder.contentView = (TextView) convertView
                    .findViewById(R.id.contenttextView);
            holder.locationView = (TextView) convertView.
                    findViewById(R.id.locationTextView);
            holder.likeCountView = (TextView) convertView
                    .findViewById(R.id.likeTextView);
            holder.contentCountView = (TextView) convertView
                    .findViewById(R.id.commentTextView);
            holder.likeView = (ImageView) convertView.findViewById(R.id.likeView);
            convertView.setTag(holder);
        }

        // Everything below runs for both new and recycled rows and replaces what the previous post
        // left in the row.
        AlbumData data = mList.get(position);

        holder.sexView.setImageResource(data.mSex == WTUser.SEX_MALE ? R.drawable.male : R.drawable.female);
        holder.nicknameView.setText(data.mNickName);
        holder.datetimeView.setText(data.mDateTime);
        holder.contentView.setText(data.mContent);
        holder.locationView.setText(data.mLocation);
        holder.likeCountView.setText(String.valueOf(data.mLikeCount));
        holder.likeView.setImageResource(data.isLiked? R.drawable.like_press:R.drawable.like);
        holder.contentCountView.setText(String.valueOf(data.mContentCount));

        loadAvatarImage(data.mAvatarUrl, holder.avatarView);
        // The item is looked up again from mList when the avatar is clicked.
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HomepageActivity
                        .startSendRequestAvtivity(mContext,
                                mList.get(position).mNickName, mList.get(position).mUsername);
            }
        });

        //calculate some values needed for layout...
        int count=0;		//stores the number of actual images that will be displayed
        // Before the thumbnails are bound, the first slot is reset to the fixed 106 by 81 dp size,
        // undoing the wrap-content size a recycled single-image row may have left.
        ViewGroup.LayoutParams lp=holder.imgView[0].getLayoutParams();
        int height=dip2px(mContext,81);
        int width=dip2px(mContext,106);

            //set the image layout accordingly...
        lp.width = width;	lp.height = height;
        holder.imgView[0].setLayoutParams(lp);

        // Each slot is hidden first and shown only if the post has a URL at that index, so a post
        // with two images leaves the third slot gone; count records how many were shown.
        for (int i=0;i<DISPLAY_IMAGES_COUNT;i++) {

            holder.imgView[i].setVisibility(View.GONE);	//hide by default...
            if (data.mImgUrl[i]!=null) {	//has an image...
                imageLoader.displayImage(data.mImgUrl[i], holder.imgView[i]);	//display
                holder.imgView[i].setScaleType(ImageView.ScaleType.CENTER_CROP);		//scale resize the image
                holder.imgView[i].setVisibility(View.VISIBLE);				//show ImageView
                // onClick reads this tag to know which full image to open.
                holder.imgView[i].setTag(data.mImgUrl[i]);    //set tag value with the URL
                holder.imgView[i].setOnClickListener(HomepageAdapter.this);
                count++;
            }

        }


        //special case for single image...
            if (count==1) {

                // With exactly one image, the first slot wraps its content instead, capped at half
                // the screen, e.g. 540 by 960 pixels on a 1080 by 1920 display.
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                int halfWidth=wm.getDefaultDisplay().getWidth() / 2;
                int halfHeight=wm.getDefaultDisplay().getHeight() / 2;

                lp = holder.imgView[0].getLayoutParams();

                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                holder.imgView[0].setLayoutParams(lp);

                holder.imgView[0].setMaxWidth(halfWidth);
                holder.imgView[0].setMaxHeight(halfHeight);
            }


        return convertView;
    }

    /**
     * Loads the avatar from its URL, or sets the bundled default avatar when the URL is null or
     * empty.
     */
    private void loadAvatarImage(String avatarUrl, ImageView avatarImageView) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.getInstance().displayImage(avatarUrl, avatarImageView);
        } else {
            avatarImageView.setImageResource(R.drawable.default_avatar);
        }
    }


    /**
     * Holds a row's child views so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView avatarView;
        ImageView sexView;
        ImageView likeView;
        ImageView[] imgView=new ImageView[3];	//support for maximum of 3 images...
        TextView nicknameView;
        TextView contentView;
        TextView datetimeView;
        TextView locationView;
        TextView likeCountView;
        TextView contentCountView;
    }

    @Override
    public void onClick(View v) {
        //start a new intent to view the image in a bigger size...
        Intent intent = new Intent(mContext,ImageActivity.class);
        // Only thumbnails get this listener, each right after its URL is set as tag, so the tag
        // read here is that URL and is passed in the "object" extra.
        intent.putExtra("object", v.getTag().toString());
        mContext.startActivity(intent);
    }

    /**
     * Appends without notifying the list; the caller has to call notifyDataSetChanged for the new
     * rows to appear.
     */
    public boolean addAll(List<AlbumData> listData) {
        return mList.addAll(listData);
    }

    /**
     * Replaces all posts with the given ones, also without notifying the list.
     */
    public void update(List<AlbumData> listData) {
        mList.clear();
        mList.addAll(listData);
    }

    /**
     * Removes the first post whose status object id matches; the loop breaks right after remove,
     * so the iterator never advances over the changed list, which would throw
     * ConcurrentModificationException. With no match nothing is removed but the list still
     * refreshes.
     */
    public void removeStatus(String statusObjId) {
        for (AlbumData status : mList) {
            if (status.mStatusObjId.equals(statusObjId)) {
                mList.remove(status);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Writes the new counts and liked flag into the first matching post and refreshes, so getView
     * redraws the like icon and the like and comment counts from the updated fields.
     */
    public void updateStatusItem(long commetnCount, long likeCount, String statusObjId, boolean isLiked) {
        for (AlbumData status : mList) {
            if (status.mStatusObjId.equals(statusObjId)) {
                status.mLikeCount = likeCount;
                status.mContentCount = commetnCount;
                status.isLiked = isLiked;
                break;
            }
        }
        this.notifyDataSetChanged();
    }

}
