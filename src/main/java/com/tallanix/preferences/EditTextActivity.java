/*
 * A one-field text editor started for a result. It shows the "text" extra, can relabel its confirm
 * item with "confirmText", and applies singleLine, maxLength and inputType from an optional
 * "editTextStyle" style resource. Confirm returns the field's content as "text" with RESULT_OK;
 * home cancels.
 */
package com.tallanix.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.tallanix.R;

@SuppressWarnings("deprecation")
public class EditTextActivity extends SherlockActivity {
	/**
	 * Label for the confirm item; null or empty keeps the menu's own title.
	 */
	private String mConfirmText;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_text_layout);

		EditText editText = (EditText) findViewById(R.id.editText);

		// 这里只处理了几个简单的属性
		final int styleRes = getIntent().getIntExtra("editTextStyle", 0);
		if (styleRes != 0) {
			// Values are read by their position in this array, so index 0 is singleLine, 1 is
			// maxLength and 2 is inputType.
			TypedArray attrs = getTheme().obtainStyledAttributes(
					styleRes,
					new int[] { android.R.attr.singleLine,
							android.R.attr.maxLength, android.R.attr.inputType,
							android.R.attr.maxLines });

			// If the style omits singleLine, false is applied, overriding whatever the layout set.
			boolean singleLine = attrs.getBoolean(0, false);
			// If the style sets no android:maxLength, there is no limit; if it sets no
			// android:inputType, the field keeps its own.
			int maxLength = attrs.getInteger(1, Integer.MAX_VALUE);
			int inputType = attrs.getInteger(2, editText.getInputType());

			attrs.recycle();

			editText.setSingleLine(singleLine);
			InputFilter[] filters = editText.getFilters();
			// The length limit is appended after the field's existing filters rather than
			// replacing them; one existing filter gives a two-element array with the LengthFilter
			// last.
			InputFilter[] newFilters = new InputFilter[filters.length + 1];
			System.arraycopy(filters, 0, newFilters, 0, filters.length);
			newFilters[newFilters.length - 1] = new InputFilter.LengthFilter(
					maxLength);
			editText.setFilters(newFilters);
			editText.setInputType(inputType);
		}

		// A missing "text" extra gives null, which leaves the field empty.
		editText.setText(getIntent().getStringExtra("text"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mConfirmText = getIntent().getStringExtra(
				"confirmText");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.confirm_on_right, menu);
		if (!TextUtils.isEmpty(mConfirmText)) {
			menu.findItem(R.id.confirm).setTitle(mConfirmText);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
			
		case R.id.confirm:
			final Intent data = new Intent();
			// The text is returned as typed; unlike the location editor, an empty string is
			// accepted.
			data.putExtra(
					"text",
					((EditText) findViewById(R.id.editText))
							.getText().toString());
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}

		return true;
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
