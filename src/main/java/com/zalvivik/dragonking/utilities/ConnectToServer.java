/*
 * Loads an image from a URL into an ImageView through Picasso, logging the URL first.
 */
package com.zalvivik.dragonking.utilities;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ConnectToServer {
	
	public static void loadImage(Context context, ImageView iv, String url){
		
		Log.d("LOADING IMAGE ",url);
		
		Picasso.with(context)
		  .load(url)
		  .into(iv);
	}

}
