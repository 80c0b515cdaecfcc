/*
 * Compound view for one person's rating: it inflates rating_layout_parts into itself and shows an
 * avatar, nickname, comment text and a RatingView. Each constructor routes to initialize, which
 * sets the editable state from the optional XML attribute. After that, setEditable switches it at
 * runtime. The rating value is stored by the inner RatingView, and setRating and getRating pass
 * straight through to it.
 */
package com.tallanix.ratingactivity;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.R;
import com.tallanix.mapactivity.RatingView;

public class RatingLayout extends FrameLayout {

    private ImageView mAvatarImageView;
    private TextView mCommentTextView;
    private TextView mNicknameTextView;
    private RatingView mRatingView;

    private boolean mEditable;

    public RatingLayout(Context context) {
        super(context);
        initialize(null, 0);
    }

    public RatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs, 0);
    }

    public RatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs, defStyle);
    }

    private void initialize(AttributeSet attrs, int defStyle) {
        // Inflating with this frame as the parent attaches the parts as children, which is what
        // lets the findViewById calls below find them.
        inflate(getContext(), R.layout.rating_layout_parts, this);

        mAvatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        mCommentTextView = (TextView) findViewById(R.id.commentTextView);
        mNicknameTextView = (TextView) findViewById(R.id.nicknameTextView);
        mRatingView = (RatingView) findViewById(R.id.ratingView);
        mRatingView.displayTextView();

        // The editable flag defaults to false. Without attributes the view starts read-only.
        if (attrs != null) {
            // The XML value of the editable attribute is read through the RatingLayout styleable
            // with defStyle, and recycle is called as soon as the boolean has been read.
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.RatingLayout, defStyle, 0);
            boolean editable = a.getBoolean(R.styleable.RatingLayout_editable, false);
            a.recycle();

            setEditable(editable);
            mEditable = editable;
        } else {
            setEditable(false);
            mEditable = false;
        }
    }

    public void setEditable(boolean editable) {
        // Editable means the stars accept input and the comment text reacts to clicks; read-only
        // turns off both.
        mRatingView.setEditable(editable);
        mCommentTextView.setClickable(editable);
        mEditable = editable;
    }

    public void setComment(String comment) {
        mCommentTextView.setText(comment);
    }

    public void setRating(double rating) {
        mRatingView.setRating(rating);
    }

    public double getRating() {
        return mRatingView.getRating();
    }

    public void setAvatarUrl(String url) {
        // A null or empty URL shows the bundled default avatar. Any other URL is handed to
        // ImageLoader, which loads it into the view.
        if (TextUtils.isEmpty(url)) {
            mAvatarImageView.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(url, mAvatarImageView);
        }
    }

    public void setNickname(String data) {
        mNicknameTextView.setText(data);
    }
}
