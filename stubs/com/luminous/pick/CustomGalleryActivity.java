// Stands in for the gallery screen of the MultipleImagePick library (not served). It answers
// "luminous.ACTION_PICK" (a tap returns "single_path") and "luminous.ACTION_MULTIPLE_PICK" (taps
// toggle up to "maxSelection" images, OK returns "all_path"), listing the device's images from
// MediaStore, newest first.
package com.luminous.pick;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CustomGalleryActivity extends Activity {
	private final List<String> mPaths = new ArrayList<String>();
	private final List<String> mSelected = new ArrayList<String>();
	private boolean mMultiple;
	private int mMax;
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMultiple = "luminous.ACTION_MULTIPLE_PICK".equals(getIntent().getAction());
		mMax = getIntent().getIntExtra("maxSelection", Integer.MAX_VALUE);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		if (mMultiple) {
			Button ok = new Button(this);
			ok.setText(android.R.string.ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK, new Intent().putExtra("all_path", mSelected.toArray(new String[0])));
					finish();
				}
			});
			root.addView(ok);
		}
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mPaths.size();
			}

			@Override
			public Object getItem(int position) {
				return mPaths.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = (ImageView) convertView;
				if (view == null) {
					view = new ImageView(CustomGalleryActivity.this);
					int size = getResources().getDisplayMetrics().widthPixels / 3;
					view.setLayoutParams(new AbsListView.LayoutParams(size, size));
					view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					view.setPadding(4, 4, 4, 4);
				}
				String path = mPaths.get(position);
				view.setBackgroundColor(mSelected.contains(path) ? Color.rgb(0x54, 0xb7, 0xdc) : Color.TRANSPARENT);
				ImageLoader.getInstance().displayImage("file://" + path, view);
				return view;
			}
		};
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = mPaths.get(position);
				if (!mMultiple) {
					setResult(RESULT_OK, new Intent().putExtra("single_path", path));
					finish();
				} else if (mSelected.contains(path)) {
					mSelected.remove(path);
				} else if (mSelected.size() < mMax) {
					mSelected.add(path);
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			loadImages();
		} else {
			requestPermissions(new String[] { permission }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadImages();
		}
	}

	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mPaths.add(cursor.getString(0));
			}
			cursor.close();
		}
		mAdapter.notifyDataSetChanged();
	}
}
