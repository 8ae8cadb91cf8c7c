/*
 * Offers a factory for an empty JSONObject and OnResponce, a callback that pairs a JSON success
 * handler with a Volley error handler.
 */
package com.zalvivik.dragonking.http;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class WebService {

     public JSONObject getPost(){
	        return new JSONObject();
	 }
     
     public interface OnResponce {
    	 public void onResponse(JSONObject response);
    	 
    	 public void onErrorResponse(VolleyError error);
     }


}
