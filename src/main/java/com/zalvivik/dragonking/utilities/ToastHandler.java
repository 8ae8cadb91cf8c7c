/*
 * Shows a message as a long-duration Toast.
 */
package com.zalvivik.dragonking.utilities;

import android.content.Context;
import android.widget.Toast;

public class ToastHandler {

	public static void showToast(Context ctx, String message){
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}

}
