package com.tallanix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Full-size picture viewer. "object" is an image URL or, as UserInfoAdapter.setViewImage uses it,
 * the decimal id of a drawable; an optional "bitmap" is shown until the picture is loaded. A tap
 * closes the viewer.
 */
public class ImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);

		Bitmap bitmap = getIntent().getParcelableExtra("bitmap");
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		String object = getIntent().getStringExtra("object");
		if (object != null) {
			try {
				imageView.setImageResource(Integer.valueOf(object));
			} catch (NumberFormatException ex) {
				ImageLoader.getInstance().displayImage(object, imageView);
			}
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
