/*
 * Keeps a place as one combined string that LocationUtils builds and splits. getIntent passes the
 * stored parts to the editor as extras, but only when a longitude is stored. onActivityResult
 * combines the returned extras back into the string, and onBindView shows only the description
 * part.
 */
package com.tallanix.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tallanix.R;
import com.tallanix.utils.LocationUtils;

/**
 * A place picked in EditLocationActivity, kept as LocationUtils' "description;longitude;latitude".
 */
public class LocationPreference extends IntentPreference {

	public LocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.edit_text_preference_layout);
	}

	@Override
	public Intent getIntent() {
		Intent intent = super.getIntent();
		String[] value = LocationUtils.parseCombinedValue(getPersistedString(null));
		// An empty longitude part means no place is stored yet, so the editor gets no extras.
		// Otherwise the stored text parts are parsed back into doubles.
		if (intent != null && value[LocationUtils.LONGITUDE_INDEX].length() > 0) {
			intent.putExtra("description", value[LocationUtils.DESCRIPTION_INDEX]);
			intent.putExtra("longitude", Double.valueOf(value[LocationUtils.LONGITUDE_INDEX]));
			intent.putExtra("latitude", Double.valueOf(value[LocationUtils.LATITUDE_INDEX]));
		}
		return intent;
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			// Coordinates missing from the result default to 0.
			persistString(LocationUtils.combineValue(data.getStringExtra("description"),
					data.getDoubleExtra("longitude", 0), data.getDoubleExtra("latitude", 0)));
			// Makes the row rebind so the new description shows.
			notifyChanged();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((TextView) view.findViewById(R.id.text)).setText(
				LocationUtils.parseCombinedValue(getPersistedString(null))[LocationUtils.DESCRIPTION_INDEX]);
	}
}
