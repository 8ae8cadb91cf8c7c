/*
 * Lists the crew configurations of one race and opens the edit screen for the one tapped. onCreate
 * reads raceId from the intent, starts getData, and then attaches a ListViewAdapter over raceData.
 * Volley answers later on the main thread, so the adapter is in place by the time parseData
 * refills it. parseData empties the adapter, adds one CrewConfig per JSON element straight into
 * raceData, which backs the adapter, and then notifies the list; taps look the item up by position
 * and pass its config id on.
 */
package com.zalvivik.dragonking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.CrewConfig;
import com.zalvivik.dragonking.utilities.DKGlobal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrewConfigs extends AppCompatActivity{

    ProgressBar mProgressView;
    ListView raceList;
    ListViewAdapter racelistAdapter;
    /**
     * The adapter's backing list: clearing the adapter empties it, and items added to it appear
     * after notifyDataSetChanged.
     */
    List<CrewConfig> raceData;
    String raceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_races_list);

        raceList = (ListView)findViewById(R.id.race_list_view);
        mProgressView = (ProgressBar)findViewById(R.id.progress);

        raceData = new ArrayList<CrewConfig>();
        // The raceId extra is required; it fills the request URL and is stored in every
        // CrewConfig.
        raceId = getIntent().getExtras().getString("raceId");

        getData();

        racelistAdapter = new ListViewAdapter(this,raceData);
        raceList.setAdapter(racelistAdapter);

        AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Assumes the row root is a LinearLayout whose second child is the id TextView;
                // the toast shows that id.
                LinearLayout ll = (LinearLayout) v;
                TextView idText = (TextView) ll.getChildAt(1);
                Toast.makeText(getBaseContext(), idText.getText().toString(), Toast.LENGTH_SHORT).show();

                // The item comes from the adapter by position rather than from the row's text.
                CrewConfig clickedItem = ((ListViewAdapter) raceList.getAdapter()).getItem(position);


                Intent i = new Intent(CrewConfigs.this,BoatConfigarationEdit.class);
                i.putExtra("crew_config_id",clickedItem.getConfigId());
                startActivity(i);
            }
        };

        raceList.setOnItemClickListener(mMessageClickedHandler);
    }

    private void getData(){
        mProgressView.setVisibility(View.VISIBLE);
        String url = DKGlobal.CREW_LIST_URL;
        // The race id replaces each # in the list URL, and the access token is appended directly,
        // so the URL template must end where the token value belongs.
        url = url.replace("#",raceId);
        SharedPreferences sharedPreferences = getSharedPreferences("DKPrefsFile",MODE_PRIVATE);
        String accesstokenid = sharedPreferences.getString("access_token","");

        String URL = url + accesstokenid;
        JsonArrayRequest jsonRequest = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                Log.d("DK", response.toString());
                parseData(response);
                mProgressView.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("DK", "Error: " + error.getMessage());
                mProgressView.setVisibility(View.GONE);
                AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");

                try {
                    // A 401 or 404 sends the user to the login screen, cancelling pending Login
                    // requests first unless a login is flagged as in progress. When the error has
                    // no network response, reading its status throws, the exception is caught, and
                    // nothing opens.
                    if(error.networkResponse.statusCode == 401  || error.networkResponse.statusCode == 404){
                        if(!DKGlobal.LOGIN_IN_PROGRESS){
                            AppController.getInstance().cancelPendingRequests("Login");
                        }
                        Intent loginPage = new Intent(getApplicationContext(),LoginActivity.class);
                        startActivity(loginPage);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(jsonRequest, "Get_Members");
    }

    /**
     * Rebuilds the list from the array in order, element i going to index i; for three elements
     * the list holds indices 0 to 2. A missing key stops the loop, but the rows parsed so far stay
     * and the list is still notified.
     */
    private void parseData(JSONArray response){
        try{
            ((ListViewAdapter) raceList.getAdapter()).clear();
            JSONObject jsonObject = null;
            for(int i=0;i<response.length();i++){
                jsonObject = response.getJSONObject(i);
                String crewConfigName = jsonObject.getString("crewconfigurationname");
                String crewConfigId = jsonObject.getString("crewconfigurationid");
                String teamId = jsonObject.getString("teamid");

                CrewConfig crewConfig = new CrewConfig(crewConfigId,crewConfigName,teamId,raceId);

                raceData.add(i,crewConfig);
            }
            ((ListViewAdapter) raceList.getAdapter()).notifyDataSetChanged();
        }catch(Exception ex){
            ex.printStackTrace();
            ((ListViewAdapter) raceList.getAdapter()).notifyDataSetChanged();
        }
    }

    private class ListViewAdapter extends ArrayAdapter<CrewConfig> {

        public ListViewAdapter(Context context, List<CrewConfig> raceDatas){
            super(context, R.layout.race_list_cell, raceDatas);
        }

        private class ViewHolder {
            TextView raceTitle;
            TextView raceId;
        }

        /**
         * Inflates a row only when no recycled view is given and keeps its two TextViews in a tag
         * so recycled rows skip the lookups. Text and colour are set on every call because a
         * recycled row still shows the previous item's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.race_list_cell, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.raceTitle = (TextView) convertView.findViewById(R.id.race_name);
                viewHolder.raceId = (TextView) convertView.findViewById(R.id.race_id);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            CrewConfig crewConfig = getItem(position);

            viewHolder.raceTitle.setText(crewConfig.getConfigName());
            viewHolder.raceId.setText(crewConfig.getConfigId());
            viewHolder.raceTitle.setTextColor(getResources().getColor(R.color.dark_black));

            return convertView;
        }
    }
}
