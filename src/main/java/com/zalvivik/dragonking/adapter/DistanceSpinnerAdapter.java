/*
 * Turns a list of RaceDistanceModel entries into spinner rows, each showing a distance's id and
 * its value. The closed spinner and its open drop-down list both delegate to getCustomView, so
 * each position looks the same in both. The ArrayAdapter base is given the same list and handles
 * the item count.
 */
package com.zalvivik.dragonking.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvivik.dragonking.R;
import com.zalvivik.dragonking.model.RaceDistanceModel;

import java.util.ArrayList;

public class DistanceSpinnerAdapter extends ArrayAdapter<String> {
	
	private Activity activity;
	/**
	 * Raw list that must hold RaceDistanceModel items, because getCustomView casts each entry to
	 * that type.
	 */
	private ArrayList data;
	RaceDistanceModel tempValues = null;
	LayoutInflater inflater;
	
	/*************  DistanceSpinnerAdapter Constructor *****************/
    public DistanceSpinnerAdapter(final Activity activitySpinner, final int textViewResourceId,
			ArrayList objects) {
		super(activitySpinner, textViewResourceId, objects);
		
		/********** Take passed values **********/
        activity = activitySpinner;
        data = objects;

        /***********  Layout inflater for the row layout **********************/
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
    
    public View getDropDownView(final int position, final View convertView,final ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
    
    public View getView(final int position, final View convertView,final ViewGroup parent) {
 
        return getCustomView(position, convertView, parent);
    }
    
    public Resources res;
 
    public View getCustomView(final int position, final View convertView, final ViewGroup parent) {
 
        // A new row is inflated on every call and convertView is ignored. Passing parent with
        // attachToRoot false gives the row the parent's layout parameters without adding it to the
        // parent.
        final View row = inflater.inflate(R.layout.spinner_race_distance, parent, false);
        tempValues=null;
        tempValues = (RaceDistanceModel) data.get(position);
        final TextView id = (TextView) row.findViewById(R.id.distance_id);
        final TextView distance = (TextView)row.findViewById(R.id.distance);
        // Prefixing the id with an empty string turns it into a String, so setText shows it as
        // text.
        id.setText("" + tempValues.getId());
        distance.setText(tempValues.getValue());
       
        return row;
    }
}
