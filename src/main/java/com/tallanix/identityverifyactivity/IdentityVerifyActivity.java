/*
 * Collects a real name, ID number, ID type and an ID photo, then submits them for identity
 * verification. The photo comes either from the camera, writing to a file whose Uri is chosen
 * before launch and kept across recreation, or from an external picker that returns a file path;
 * onActivityResult previews it and sets mUploadImg. submitIdentityVerify validates the fields,
 * wraps the photo as an AVFile and uploads it through saveDataAndFile; once the upload succeeds,
 * saveData calls the cloud function requestIdentVerif with the file's object id. One progress
 * dialog spans both steps, and whether it is still showing decides if either callback acts.
 */
package com.tallanix.identityverifyactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.cloudobjects.WTUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IdentityVerifyActivity extends SherlockActivity {

	Uri mImageUri;
	AVFile mFile;
	Spinner mSpinner;
	EditText mNameEditText,mIdNumEditText;
	String mName,mIdNum;
	/**
	 * Zero-based position of the chosen spinner entry, sent as certifType.
	 */
	int mIdType;
	/**
	 * Becomes true once any camera or picker result comes back not cancelled; submitting is
	 * refused until then.
	 */
	boolean mUploadImg=false;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identity_verify_layout);
		mSpinner= (Spinner) findViewById(R.id.idtypeSpinner);
		// The ID type starts on the first entry.
		mSpinner.setSelection(0);
		mNameEditText=(EditText) findViewById(R.id.nameEditText);
		mIdNumEditText=(EditText) findViewById(R.id.idnumEditText);
		getSupportActionBar().setTitle(R.string.id_verify);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The camera's output file, kept in case this screen is recreated while the camera is open.
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState.getParcelable("imageUri");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", mImageUri);
	}

	public void submitIdentityVerify(View view) {
		mName=mNameEditText.getText().toString();
		mIdNum=mIdNumEditText.getText().toString();
		mIdType=mSpinner.getSelectedItemPosition();

		//validate
		if (TextUtils.isEmpty(mName)||TextUtils.isEmpty(mIdNum)) {
			Toast.makeText(this, R.string.alter_idverity,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!mUploadImg) {
			Toast.makeText(this, R.string.alter_uploadimg,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Without a logged-in user the method ends here and shows no message.
		WTUser user=AVUser.getCurrentUser(WTUser.class);

		if (user!=null) {

			try {
				// The upload needs the photo as a local file: getPath gives its location and
				// getLastPathSegment its name, such as the millisecond-named jpg from
				// saveFullImage.
				mFile=
						AVFile.withAbsoluteLocalPath(
								mImageUri.getLastPathSegment(), mImageUri.getPath());
				saveDataAndFile(user);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showToast(R.string.submit_fail);
			} catch (IOException e) {

				e.printStackTrace();
				showToast(R.string.submit_fail);
			}

		}
	}

	/**
	 * Starts the upload behind a progress dialog and returns true, or returns false and does
	 * nothing when no AVFile was built.
	 */
	private boolean saveDataAndFile(final WTUser user) {

		if (mFile != null) {

			mProgressDialog = new ProgressDialog(IdentityVerifyActivity.this);
			mProgressDialog.show();

			mFile.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					// If the dialog was dismissed before the upload finished, the result is
					// ignored. On success the dialog stays up for saveData to reuse, so the cloud
					// call runs only after the file has an object id.
					if (mProgressDialog.isShowing()) {
						if (e == null) {
							if (!saveData(user)) {

								showToast(R.string.submit_success);
							}
						} else {
							mProgressDialog.dismiss();
							showToast(R.string.submit_fail);
						}
					}
				}
			});

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends the user name, typed name, ID number, ID type and the uploaded file's object id to
	 * requestIdentVerif, opening a progress dialog only if none is already showing.
	 */
	private boolean saveData(WTUser user) {

		if (user!=null) {

			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				mProgressDialog = new ProgressDialog(IdentityVerifyActivity.this);
				mProgressDialog.show();
			}

			Map<String,Object> params=new HashMap<String,Object>();
			params.put("username",user.getUsername());
			params.put("name",mName);
			params.put("certifCode",mIdNum);
			params.put("certifType",mIdType);
			params.put("certifImage",mFile.getObjectId());
			AVCloud.callFunctionInBackground(
					"requestIdentVerif",
					params,
					new FunctionCallback<Object>() {

						@Override
						public void done(Object object, AVException e) {

							// As with the upload, a result arriving after the dialog was dismissed
							// is dropped; a success closes the screen.
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
								if (e != null) {
									e.printStackTrace();
									showToast(R.string.submit_fail);
								} else {
									finish();	//exit...
									showToast(R.string.submit_success);
								}

							}
						}
					});

			return true;

		}else {
			return false;
		}
	}

	private void showToast(int ResId) {

		Toast.makeText(this, ResId, Toast.LENGTH_LONG).show();
	}

	public void pickImages(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new CharSequence[]{
						getString(R.string.take_photo_text),
						getString(R.string.select_image_text)},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(android.content.DialogInterface dialog,
										int which) {

						// Entry 0 takes a photo with the camera, entry 1 opens the external image
						// picker under its own request code.
						if (which == 0) {

							saveFullImage();
						} else if (which == 1) {

							Intent i = new Intent("luminous.ACTION_PICK");

							// The picker returns its path in the "single_path" extra.
							startActivityForResult(i, Defines.IntentRequestCode.IDVERIFY_PICKIMG_ACTIVITY);

						}

					}
				});

		builder.show();
	}

	private void saveFullImage() {
		// Creates a folder under external storage and a file named by the current time in
		// milliseconds, and passes its Uri as EXTRA_OUTPUT so the camera writes the full-size
		// photo there.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String sdcard = Environment.getExternalStorageDirectory().toString();
		File file = new File(sdcard + "/" + "sofatrip");
		if (!file.exists()) {

			file.mkdirs();
		}
		File cache = new File(file, System.currentTimeMillis() + ".jpg");
		// onActivityResult reads the camera photo from this Uri, and onSaveInstanceState keeps it.
		mImageUri = Uri.fromFile(cache);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		startActivityForResult(intent, Defines.IntentRequestCode.IDVERIFY_CAMERA_ACTIVITY);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Every menu item is reported as handled; only Up does anything.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the camera request, mImageUri was set before launch, so any non-cancelled
		// result counts as an image.
		if (resultCode != Activity.RESULT_CANCELED) {

		if (resultCode == Activity.RESULT_OK) {

			// Only a picker result replaces mImageUri; a camera result keeps the Uri set before
			// launch.
			if (requestCode == Defines.IntentRequestCode.IDVERIFY_PICKIMG_ACTIVITY && data != null) {

				File file=new File(data.getStringExtra("single_path"));

				mImageUri= Uri.fromFile(file);
			}
		}

		ImageView uploadImageView=(ImageView) findViewById(R.id.uploadImageBtn);
		// An http Uri is loaded through ImageLoader; any other Uri is set on the view directly.
		if (mImageUri!=null&&mImageUri.getScheme().equals("http")) {

			ImageLoader.getInstance().displayImage(mImageUri.toString(), uploadImageView);

		}else {

			uploadImageView.setImageURI(mImageUri);
		}

		mUploadImg=true;
		}
	}
}
