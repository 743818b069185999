/*
 * Builds a dialog whose style and layout are looked up by name at runtime, so the host app must
 * supply CustomProgressDialog and webprogressdialog; getIdentifier returns 0 for one it lacks.
 */
package com.dorvafen.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;

public class WebProgressDialog extends Dialog {

	public WebProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static WebProgressDialog createDialog(Context context) {
		Resources resource = context.getResources();
		String pkgName = context.getPackageName();
		WebProgressDialog dialog = new WebProgressDialog(context,
				resource.getIdentifier("CustomProgressDialog", "style", pkgName));
		dialog.setContentView(resource.getIdentifier("webprogressdialog", "layout", pkgName));
		return dialog;
	}
}
