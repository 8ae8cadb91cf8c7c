package com.zalvivik.dragonking.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {

	  /**
	   * Using reflection to override default typeface
	   * NOTICE: DO NOT FORGET TO SET TYPEFACE FOR APP THEME AS DEFAULT TYPEFACE WHICH WILL BE OVERRIDDEN
	   * @param context to work with assets
	   * @param defaultFontNameToOverride for example "monospace"
	   * @param customFontFileNameInAssets file name of the font from assets
	   */
	  public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
	      try {
	          final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
	          // The name must match a declared Typeface field exactly, case included. set(null,
	          // ...) works only because the field is static.
	          final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
	          defaultFontTypefaceField.setAccessible(true);
	          defaultFontTypefaceField.set(null, customFontTypeface);
	      }
	      catch (Exception e) {
	          Log.e("error", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride+e.getMessage());
	      }
	  }
	  
	  
	  /**
	   * Returns null if the asset cannot be loaded, so callers must handle null.
	   */
	  public static Typeface getFontFor(Context context, String fontPath) {
	      Typeface tf = null;
	      try {
	          tf = Typeface.createFromAsset(context.getAssets(), fontPath);
	      } catch (Exception e) {
	      }

	      return tf;
	  }

	  public static final String REGULAR = "fonts/Roboto-Regular.ttf";
	  public static final String MEDIUM = "fonts/Roboto-Medium.ttf";
}
