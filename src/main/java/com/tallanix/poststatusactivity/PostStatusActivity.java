/*
 * Composes and publishes a public status made of text, a capped number of images and, when known,
 * the device location. Slot 0 of the image grid is the add button: clicking it offers the camera
 * or a multiple-pick gallery, whose results come back through onActivityResult into the adapter.
 * Long-pressing any other slot removes that image. The location arrives asynchronously as a
 * LocationEvent over EventBus after GetLocation is started. postStatus uploads each image as an
 * AVFile on a worker thread, then sends an AVStatus that refers to them.
 */
package com.tallanix.poststatusactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.location.AMapLocation;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.luminous.pick.CustomGallery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.R;
import com.tallanix.discoveractivity.GetLocation;
import com.tallanix.discoveractivity.LocationEvent;
import com.tallanix.utils.BitmapUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostStatusActivity extends SherlockActivity {
	GridView gridGallery;
	private ImageLoader imageLoader;
	private PostStatusAdapter adapter;
	private EditText mEditText;
	/**
	 * Request codes that tell the two onActivityResult sources apart.
	 */
	private int MULTIPLE_PICK_REQ_CODE = 200;
	private int REQUEST_IMAGE_CAPTURE = 201;
	/**
	 * The file the camera is told to write to; it is kept in a field because the result intent is
	 * not used to find the photo.
	 */
	private Uri mOutPutFileUri;
	private ProgressDialog mProgressDialog;
	private TextView mLocTextView;
	/**
	 * Null until the first LocationEvent arrives; postStatus leaves out the location fields while
	 * it is null.
	 */
	AMapLocation mapLocation;
	
	/**
	 * Limit on chosen images; adapter counts include slot 0, so a count of 10 means nine images.
	 */
	private int IMAGES_MAX_COUNT = 9;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_status);
		// The camera may outlive this activity, which then gets the photo's uri back from its saved state.
		if (savedInstanceState != null) {
			mOutPutFileUri = savedInstanceState.getParcelable("outPutFileUri");
		}
		
		//位置
		mLocTextView = (TextView)findViewById(R.id.LocationTV);
		mEditText = (EditText) findViewById(R.id.editText);
		//事件注册
		EventBus.getDefault().register(this);

		getSupportActionBar().setTitle(R.string.cancle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		imageLoader = ImageLoader.getInstance();
		adapter = new PostStatusAdapter(this, imageLoader);

		gridGallery = (GridView) findViewById(R.id.imgGridView);
		gridGallery.setAdapter(adapter);
		gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only slot 0 reacts to a click. With nine images the count is 10, which exceeds
				// the limit and blocks further picking.
				if (position == 0) {
					if (adapter.getCount() > IMAGES_MAX_COUNT) {
						Toast.makeText(
								PostStatusActivity.this,
								getString(R.string.cant_over_than_nine),
								Toast.LENGTH_SHORT).show();
					} else {
						pickImages();
					}

				}
			}
		});
		
		gridGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Slot 0 is the add button and cannot be removed.
				if (position != 0) {
					adapter.remove(position);
				}
				return true;
			}
		});
		new GetLocation(this);
	}
	protected void pickImages() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new CharSequence[] {
				getString(R.string.take_photo_text),
				getString(R.string.select_image_text) },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							saveFullImage();
						} else if (which == 1) {
							Intent i = new Intent(
									"luminous.ACTION_MULTIPLE_PICK");

							// Remaining capacity, counting slot 0: with three images chosen the
							// count is 4, so 9 - 4 + 1 = 6 more may be picked.
							i.putExtra("maxSelection", IMAGES_MAX_COUNT
									- adapter.getCount() + 1);
							startActivityForResult(i, MULTIPLE_PICK_REQ_CODE);
						}
					}
				});

		builder.show();
	}

	private void saveFullImage() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Photos go into a sofatrip folder on external storage, created on first use, and each is
		// named by the current time in milliseconds.
		String path = Environment.getExternalStorageDirectory().toString()
				+ "/sofatrip";
		File parentDir = new File(path);
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}

		File mediaFile = new File(parentDir, System.currentTimeMillis() + ".jpg");
		mOutPutFileUri = Uri.fromFile(mediaFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutPutFileUri);
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("outPutFileUri", mOutPutFileUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MULTIPLE_PICK_REQ_CODE && resultCode == RESULT_OK) {
			String[] all_path = data.getStringArrayExtra("all_path");
			// A null entry ends processing, so any paths after it are not added.
			for (String string : all_path) {
				if (string == null) {
					return;
				}
				CustomGallery item = new CustomGallery();
				item.sdcardPath = string;
				adapter.add(item);
			}
		} else if (requestCode == REQUEST_IMAGE_CAPTURE
				&& resultCode == RESULT_OK) {
			// Empty title and message; the dialog only blocks the screen until the photo path has
			// been added.
			final ProgressDialog dialog = ProgressDialog.show(this, "", "");
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String path = mOutPutFileUri.getPath();
					// Adapter changes are made on the UI thread, so the worker hands the path back
					// to it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (path != null) {
								CustomGallery item = new CustomGallery();
								item.sdcardPath = path;
								adapter.add(item);
							}

							dialog.dismiss();
						}
					});
				}
			}).start();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_poststatus, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.post_status:
			postStatus();
			break;
		}
		return true;
	}

	private void postStatus() {
		// A count of 1 means only the add slot is present. Posting is refused only when there are
		// no images and the text is also blank after trimming.
		if (TextUtils.isEmpty(mEditText.getText().toString().trim())
				&& adapter.getCount() <= 1) {
			Toast.makeText(this, R.string.cant_post_empty_msg,
					Toast.LENGTH_LONG).show();
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.show();
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					Map<String, Object> data = new HashMap<String, Object>();
					List<AVObject> fileList = new ArrayList<AVObject>();
					// Starts at 1 to skip the add slot.
					for (int index = 1; index < adapter.getCount(); index++) {
						try {
							String path = ((CustomGallery) adapter.getItem(index)).sdcardPath;
							String fileName = getFileName(path);
							Bitmap bitmap = BitmapFactory.decodeFile(path);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();

							BitmapUtils.compressImage(bitmap, baos);							

							AVFile avFile = new AVFile(fileName,
									baos.toByteArray());
							// save() uploads synchronously, which is why this loop runs off the UI
							// thread. An AVException here skips only this image; the remaining
							// images are still tried.
							avFile.save();
							// The status stores pointers to _File objects by id, not the file data
							// itself.
							AVObject filobj = AVObject.createWithoutData(
									"_File", avFile.getObjectId());
							fileList.add(filobj);
						} catch (AVException e) {
							e.printStackTrace();
						}
					}
					data.put("text", mEditText.getText().toString());
					if(mapLocation!=null){
						data.put("longitude", mapLocation.getLongitude());
						data.put("latitude", mapLocation.getLatitude());
						// Province and city are joined with no separator, the same as in the
						// location label.
						data.put("locationText", mapLocation.getProvince()
								+ mapLocation.getCity());
					}
					data.put("images", fileList);
					AVStatus status = AVStatus.createStatusWithData(data);
					// The status is addressed through AVUser.getQuery() and sent to the inbox type
					// "public".
					status.setQuery(AVUser.getQuery());
					status.setInboxType("public");
					status.sendInBackgroundWithBlock(new SaveCallback() {

						@Override
						public void done(AVException e) {
							// As long as the progress dialog is still showing, the activity
							// finishes if e is null; otherwise it stays with the post and shows a toast.
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
								if (e != null) {
									Toast.makeText(PostStatusActivity.this, R.string.submit_fail, Toast.LENGTH_LONG).show();
									return;
								}
								finish();
							}
						}
					});

				}
			});
			thread.start();
		}

	}
	//此处定义了 onEvent 订阅方法，事件类型为通过 EventBus 发送的事件类型 
		 public void onEvent(LocationEvent  locationEvent) {
			 mapLocation = locationEvent.getmAMplocation();
			// Each event overwrites the stored location, so a post uses the latest one received.
			mLocTextView.setText(mapLocation.getProvince() + mapLocation.getCity());
		 }
		 
		

			@Override
			protected void onDestroy() {
				super.onDestroy();
				// Matches the register in onCreate, so EventBus stops delivering LocationEvents to
				// a destroyed activity.
				EventBus.getDefault().unregister(this);  
			}
	public String getFileName(String pathandname) {
		// Example: "/a/b/123.jpg" gives "123.jpg", while a path with no slash gives null.
		int start = pathandname.lastIndexOf("/");
		if (start != -1) {
			return pathandname.substring(start + 1, pathandname.length());
		} else
			return null;
	}

}
