/*
 * Extends a list preference so that the stored value "false" also disables dependents, dependents
 * are re-notified on each setValue, and the custom layout's text view shows the chosen entry's
 * label, refreshed after every successful save. The choice dialog has no title or cancel button.
 */
package com.tallanix.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tallanix.R;

public class DependableListPreference extends ListPreference {

	public DependableListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.edit_text_preference_layout);
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		notifyDependencyChange(shouldDisableDependents());
	}

	@Override
	protected boolean persistString(String value) {
		if (super.persistString(value)) {
			// notifyChanged makes the view rebind, so onBindView shows the label for the new
			// value.
			notifyChanged();
			return true;
		}
		return false;
	}

	@Override
	public boolean shouldDisableDependents() {
		return super.shouldDisableDependents()
				|| "false".equals(getValue());
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setTitle(null);
		builder.setNegativeButton(null, null);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(getEntry());
	}

}
