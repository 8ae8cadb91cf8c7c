/*
 * Gathers unrelated static UI helpers: screen-size classification and measurement, a check for
 * null or placeholder strings, decoding a seat position code into flags, a loading dialog returned
 * already showing, and keyboard dismissal. No method keeps state between calls.
 */
package com.zalvivik.dragonking.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zalvivik.dragonking.R;

import java.util.Arrays;

public class Utilities {

	public static boolean isTablet(Context cntx) {

	   // Both large and xlarge screens count as tablets.
	   boolean xlarge = ((cntx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    // Masking with SCREENLAYOUT_SIZE_MASK isolates the size bits from the other layout flags
	    // before comparing.
	    boolean large = ((cntx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	  	}
	
	
	/**
	 * Returns true only for a non-null string that is neither empty nor the literal text "null".
	 * For example, "null" gives false and " " gives true.
	 */
	public static boolean checkForNull(String value) {

		return !(value == null || value.equals("")
				|| value.equals(null) || value.equals("null"));
		// return true if value is not null..
	}

	/**
	 * Decodes a position tag into four flags: index 0 left, 1 right, 2 drummer, 3 sweep. Tag 7
	 * yields [true, true, false, true], and any tag outside 0 to 10 yields all false.
	 */
	public static boolean[] memberposition(int tag) {
		boolean [] positions = new  boolean[4];
		 Arrays.fill(positions, Boolean.FALSE);
		
		
		switch (tag) {
		case 0: // Left(DK_MOBILE)
			positions[0] = true;
			break;
			
		case 1: // right(DK_MOBILE)
			positions[1] = true;
			break;
		case 2: // Left_right(DK_MOBILE)
			positions[0] = true;
			positions[1] = true;
			break;
		case 3: // Sweep(DK_MOBILE)
			positions[3] = true;
			break;
		case 4: // Drummer(DK_MOBILE)
			positions[2] = true;
			break;
		case 5: // Left_Sweep(DK_MOBILE)
			positions[0] = true;
			positions[3] = true;
			break;
		case 6: // Right_Sweep(DK_MOBILE)
			positions[1] = true;
			positions[3] = true;
			break;
		case 7: // Left_Right_Sweep(DK_MOBILE)
			positions[0] = true;
			positions[1] = true;
			positions[3] = true;
			break;
		case 8: // Left_drummer(DK_MOBILE)
			positions[0] = true;
			positions[2] = true;
			break;
		case 9: // Right_drummer(DK_MOBILE)
			positions[1] = true;
			positions[2] = true;
			break;
		case 10: // Left_Right_drummer(DK_MOBILE)
			positions[0] = true;
			positions[1] = true;
			positions[2] = true;
			break;
		
		default:
			Arrays.fill(positions, Boolean.FALSE);
			break;
		}

		return positions;
	}

	/**
	 * Reads the default display's size in pixels through the activity's WindowManager.
	 */
	public static int getScreenWidth(Activity act){
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;

		return width;
	}
	public static int getScreenHeight(Activity act){
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;

		return height;
	}

	/**
	 * Returns a dialog that is already showing, so the caller only has to dismiss it.
	 */
	public static ProgressDialog createProgressDialog(final Context mContext) {
		ProgressDialog dialog = new ProgressDialog(mContext);
		try {
			// show() runs first so that the dialog builds its own layout before setContentView
			// replaces it. A BadTokenException from a context with no valid window is swallowed,
			// and setup continues.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {

		}
		dialog.setCancelable(true);
		// A color of 0 is fully transparent, so only the p_dialog layout is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.p_dialog);
		return dialog;
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focused = activity.getCurrentFocus();
		// nothing focused means there is no keyboard to hide
		if (focused != null) {
			// A flags value of 0 requests the plain hide with no special conditions.
			inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}
}
