/*
 * Hands its stored text and the style from its XML attributes to the editor as the "text" and
 * "editTextStyle" extras. It persists the "text" extra of an OK result, and the row shows the
 * stored text, which is empty when none is stored.
 */
package com.tallanix.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tallanix.R;

/**
 * A text value edited in EditTextActivity. The preference's XML style, if any, is passed on as the
 * editor's "editTextStyle".
 */
public class TextPreference extends IntentPreference {
	private final int mEditTextStyle;

	public TextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once here; getStyleAttribute returns 0 when the XML sets no style.
		mEditTextStyle = attrs.getStyleAttribute();
		setLayoutResource(R.layout.edit_text_preference_layout);
	}

	@Override
	public Intent getIntent() {
		Intent intent = super.getIntent();
		if (intent != null) {
			intent.putExtra("text", getPersistedString(""));
			intent.putExtra("editTextStyle", mEditTextStyle);
		}
		return intent;
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			persistString(data.getStringExtra("text"));
			// Rebinds the row so it shows the new text.
			notifyChanged();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((TextView) view.findViewById(R.id.text)).setText(getPersistedString(""));
	}
}
