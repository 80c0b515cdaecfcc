/*
 * Stores the image Uri returned by a picking activity as this preference's string and shows it in
 * the row's image view. Only an OK result carrying a Uri is persisted; anything else keeps the
 * previous value. notifyChanged makes the row rebind so onBindView shows the new picture.
 */
package com.tallanix.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.R;

/**
 * The avatar, picked and cropped in preferences.ImageActivity; keeps the returned file Uri.
 */
public class AvatarPreference extends IntentPreference {

	public AvatarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.avatar_preference_layout);
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			persistString(data.getData().toString());
			notifyChanged();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ImageView imageView = (ImageView) view.findViewById(R.id.avatarImageView);
		Uri uri = Uri.parse(getPersistedString(""));
		// http URLs go through ImageLoader; local files and resources are set directly.
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			// Remote images load asynchronously through the shared ImageLoader singleton.
			ImageLoader.getInstance().displayImage(uri.toString(), imageView);
		} else {
			// Other schemes, including file and content Uris, are handed to the view to decode.
			imageView.setImageURI(uri);
		}
	}
}
