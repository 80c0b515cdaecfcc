/*
 * Shows a zero-to-five rating both as five star images (full, half or empty) and as one-decimal
 * text, inside a ViewFlipper whose child 0 holds the stars and child 1 the text. setRating is the
 * one path that updates both displays. Once setEditable(true) makes the view its own touch
 * listener, onTouch turns each touch's x position into a half-step rating through calculateRating
 * and passes it to setRating. setRatingVisible and isRatingVisible switch and query which child is
 * shown.
 */
package com.tallanix.mapactivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tallanix.R;

public class RatingView extends ViewFlipper implements View.OnTouchListener {

    private double mRating;

    private ImageView[] mImageViews;
    private TextView mTextView;

    private static final int INDEX_RATING_VIEW = 0;
    private static final int INDEX_TEXT_VIEW = 1;

    public RatingView(Context context) {
        super(context);
        initialize();
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        // Each inflate adds its layout as a child in call order, so the star layout becomes child
        // 0 and the text layout child 1, matching INDEX_RATING_VIEW and INDEX_TEXT_VIEW.
        inflate(getContext(), R.layout.rating_view, this);
        inflate(getContext(), R.layout.rating_invisible_text_layout, this);
        mImageViews = new ImageView[] { (ImageView) findViewById(R.id.imageView1), (ImageView) findViewById(R.id.imageView2), (ImageView) findViewById(R.id.imageView3), (ImageView) findViewById(R.id.imageView4), (ImageView) findViewById(R.id.imageView5), };
        mTextView = (TextView) findViewById(R.id.textView1);

    }

    public double getRating() {
        return mRating;
    }

    public void setRating(double rating) {
        // Out-of-range values are clamped by recursing once with 0 or 5, so -2 is drawn as 0 and 7
        // as 5.
        if (rating < 0) {
            setRating(0);
        } else if (rating > 5) {
            setRating(5);
        } else {

            this.mRating = rating;

            double lscore = Math.floor(rating);// 取整
            double d = rating - lscore;

            // The fraction picks the drawing: below 0.25 rounds down, 0.25 up to 0.75 puts a half
            // star at index lscore, and 0.75 or more rounds up; e.g. 2.6 gives two full, one half
            // and two empty stars, while 2.8 gives three full and two empty.
            if (d >= 0 && d < 0.25) {
                for (int i = 1; i <= lscore; i++) {
                    mImageViews[i - 1].setImageResource(R.drawable.star_one);
                }

                for (int i = (int) lscore; i < 5; i++) {
                    mImageViews[i].setImageResource(R.drawable.star_zero);
                }
            } else if (d >= 0.25 && d < 0.75) {
                for (int i = 1; i <= lscore; i++) {
                    mImageViews[i - 1].setImageResource(R.drawable.star_one);
                }

                mImageViews[(int) lscore].setImageResource(R.drawable.star_half);

                for (int i = (int) lscore + 1; i < 5; i++) {
                    mImageViews[i].setImageResource(R.drawable.star_zero);
                }
            } else if (d >= 0.75 && d < 1) {
                for (int i = 1; i <= (int) lscore + 1; i++) {
                    mImageViews[i - 1].setImageResource(R.drawable.star_one);
                }
                for (int i = (int) lscore + 1; i < 5; i++) {
                    mImageViews[i].setImageResource(R.drawable.star_zero);
                }

            }

            mTextView.setText(String.format("%1.1f", rating));

        }
    }

    public void displayTextView() {
        mTextView.setVisibility(VISIBLE);

    }

    public void setEditable(boolean editable) {
        if (!editable) {
            this.setOnTouchListener(null);
        } else {
            this.setOnTouchListener(this);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private double calculateRating(double x) {
        // The first star's width is the unit, so x divided by it counts stars; doubling,
        // truncating and halving rounds down to a half step, e.g. width 40 and x 90 give 2.25,
        // then 4.5, then 4, then 2.0.
        double width = mImageViews[0].getWidth();
        double rating = x / width;
        return (int) (rating * 2) / 2F;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.setRating(calculateRating(event.getX()));
            // Stops a scrolling parent from taking over the gesture once a drag on the stars has
            // begun.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;

        case MotionEvent.ACTION_MOVE:
            this.setRating(calculateRating(event.getX()));
            break;
        case MotionEvent.ACTION_UP:

            v.performClick();
            break;
        }

        // Returning true consumes ACTION_DOWN, which keeps the later MOVE and UP events coming to
        // this listener.
        return true;
    }

    public void setRatingVisible(boolean visible) {
        this.setDisplayedChild(visible ? INDEX_RATING_VIEW : INDEX_TEXT_VIEW);
    }

    public boolean isRatingVisible() {
        return this.getDisplayedChild() == INDEX_RATING_VIEW;
    }
}
