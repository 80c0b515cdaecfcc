/*
 * Full-screen dialog with a translucent background and no title bar, showing only the circular
 * progress mask layout.
 */
package com.tallanix;

import android.app.Dialog;
import android.content.Context;

public class ProgressDialog extends Dialog
{

	public ProgressDialog(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.circular_progress_mask_layout);
	}

}
