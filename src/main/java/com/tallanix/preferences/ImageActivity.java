/*
 * Picks an image for the caller: a dialog offers gallery or camera, and the returned image goes
 * through a square crop. The cropped result is decoded, written to internal storage and returned
 * as a file URI in the result data. onClick starts the picker or camera, and onActivityResult
 * routes each return by request code to handleImage or handleCrop. The capture URI and
 * mSourceChosen are saved in the instance state, so a recreated screen neither loses the photo
 * location nor reopens the dialog. Cancelling the dialog or any launched screen finishes with
 * RESULT_CANCELED.
 */
package com.tallanix.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.avos.avoscloud.AVAnalytics;
import com.soundcloud.android.crop.Crop;
import com.sromku.simple.storage.SimpleStorage;
import com.tallanix.Defines;
import com.tallanix.R;
import com.tallanix.utils.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * 选择图片
 * 
 */
public class ImageActivity extends SherlockActivity implements Runnable,
		android.content.DialogInterface.OnClickListener,
		android.content.DialogInterface.OnCancelListener {
	private static final int DELAY_MILLIS = 150;
	private static final String ACTION_CAPTURE = "android.media.action.IMAGE_CAPTURE";
	private static final String ACTION_PICK = "android.intent.action.PICK";

	/**
	 * handleImage takes the captured photo from this URI, not from the returned intent.
	 */
	private Uri mCaptureImageOutputUri;
	/**
	 * Once true, onStart skips the dialog; it is never reset, so the dialog shows at most once per
	 * activity, recreation included.
	 */
	private boolean mSourceChosen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in case the screen is recreated while the picker or the camera is open.
		if (savedInstanceState != null) {
			mCaptureImageOutputUri = savedInstanceState.getParcelable("captureImageOutputUri");
			mSourceChosen = savedInstanceState.getBoolean("sourceChosen");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("captureImageOutputUri", mCaptureImageOutputUri);
		outState.putBoolean("sourceChosen", mSourceChosen);
	}

	/**
	 * Offers gallery (item 0) or camera (item 1) until one is chosen; a return from the picker,
	 * camera or cropper starts this screen again. The chosen image is cropped square, saved to
	 * internal storage, and its file URI is returned as the result data.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (mSourceChosen) {
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] imageSourceList = new String[] {
				getString(R.string.select_image_text),
				getString(R.string.take_photo_text) };
		// -1 leaves no item checked, so tapping either item fires onClick; cancelling the dialog
		// fires onCancel.
		builder.setSingleChoiceItems(imageSourceList, -1, this)
				.setOnCancelListener(this).create().show();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {

		// Checked before the request code, so a non-OK return from the picker, camera or cropper
		// finishes this screen as cancelled.
		if (RESULT_OK != resultCode) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		switch (requestCode) {
		case Defines.IntentRequestCode.PICK_IMAGE:
		case Defines.IntentRequestCode.CAPTURE_IMAGE:
			handleImage(requestCode, data);
			break;

		case Crop.REQUEST_CROP:
			handleCrop(resultCode, data);
			break;
		}
	}

	private void beginCrop(final Uri source) {
		// Every crop writes to the same cache file, replacing the previous one.
		final Uri outputUri = Uri.fromFile(new File(getCacheDir(),
				"tallanix.cropped.png"));
		new Crop(source).output(outputUri).asSquare().start(this);
	}

	private File saveAvatarToCache(Bitmap avatar, String fileName)
			throws IOException {
		String dir = getCacheDir().getName();
		SimpleStorage.getInternalStorage(this).createFile(dir, fileName, avatar);
		return SimpleStorage.getInternalStorage(this).getFile(dir, fileName);
	}

	private void handleCrop(int resultCode, final Intent result) {

		if (resultCode == RESULT_OK) {
			try {
				Bitmap image = BitmapUtils.decodeUri(Crop.getOutput(result),
						512, this);

				// Names come from the current time in milliseconds, so each saved crop gets a new
				// file.
				File cache = saveAvatarToCache(image, new Date().getTime()
						+ ".png");
				// The bitmap is released once written and must not be used after this.
				image.recycle();
				Uri resultUrl = Uri.fromFile(cache);
				setResult(RESULT_OK, new Intent().setData(resultUrl));
				finish();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			setResult(RESULT_OK,
					new Intent().setData(Crop.getOutput(result)));
			finish();
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void handleImage(int requestCode, final Intent result) {

		Uri imagePath = null;

		if (requestCode == Defines.IntentRequestCode.PICK_IMAGE) {
			imagePath = result.getData();
		} else {
			imagePath = mCaptureImageOutputUri;
		}

		beginCrop(imagePath);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		mSourceChosen = true;

		// which is the list index: 0 is the gallery, and any other value is the camera.
		if (0 == which) {
			Intent pickImageIntent = new Intent(ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickImageIntent,
					Defines.IntentRequestCode.PICK_IMAGE);

		} else {

			final Intent captureImageIntent = new Intent(ACTION_CAPTURE);
			
			// The camera is told to write to this fixed external file, and the same URI is kept
			// for handleImage.
			File outputFile = SimpleStorage.getExternalStorage().getFile("tallanix.captured.jpg");
			captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(outputFile));

			mCaptureImageOutputUri = Uri.fromFile(outputFile);

			startActivityForResult(captureImageIntent,
					Defines.IntentRequestCode.CAPTURE_IMAGE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Finishing is posted through run() DELAY_MILLIS (150 ms) later instead of happening
		// inside the cancel callback.
		getWindow().getDecorView().postDelayed(this, DELAY_MILLIS);
	}

	@Override
	public void run() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

}
