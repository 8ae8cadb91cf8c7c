/*
 * Collects a new race's name, distance, age category and boat size for a team passed in through
 * the intent. It posts them as JSON to the races endpoint and, on success, opens the boat
 * configuration screen for the race the server created. onCreate fills the distance spinner from
 * setListData, keeps the chosen distance id in distanceId through the selection listener, and
 * wires the save button to creatRace. creatRace builds its body from getRaceParams, which reads
 * the current form state together with the team fields taken from the intent.
 */
package com.zalvivik.dragonking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvivik.dragonking.adapter.DistanceSpinnerAdapter;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.RaceDistanceModel;
import com.zalvivik.dragonking.utilities.DKGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreateRaceCrew extends AppCompatActivity {


    /**
     * Backing list for the distance spinner; setListData fills it before the adapter is built on
     * it.
     */
    public ArrayList<RaceDistanceModel> CustomListViewValuesArr = new ArrayList();
    EditText compName;
    Spinner raceDistance,ageCategory,raceBoatSize,genderCategory;

    TextView output = null;
    DistanceSpinnerAdapter adapter;
    /**
     * distanceId is set by the distance listener; the three team fields come from the launching
     * intent and are sent with the race or passed on to the next screen.
     */
    String distanceId,teamName,teamId,teamGender;
    View mProgressView;
    CreateRaceCrew activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_race_crew);
        activity = this;

        // The launching screen must supply the team_id, TEAM_NAME and TEAM_GENDER extras; they are
        // read once here and reused in the request and in the intent built on success.
        teamId = getIntent().getExtras().getString("team_id");
        teamName = getIntent().getExtras().getString("TEAM_NAME");
        teamGender = getIntent().getExtras().getString("TEAM_GENDER");

        Button button = (Button)findViewById(R.id.save_crew_config);
        mProgressView = findViewById(R.id.progress);
        compName = (EditText)findViewById(R.id.comp_name);
        raceDistance = (Spinner)findViewById(R.id.race_distance);
        ageCategory = (Spinner)findViewById(R.id.age_category);
        raceBoatSize = (Spinner)findViewById(R.id.boat_size);

        // The list must be filled before the adapter is created so the spinner opens with the four
        // distances.
        setListData();
        adapter = new DistanceSpinnerAdapter(this, R.layout.spinner_race_distance, CustomListViewValuesArr);
        raceDistance.setAdapter(adapter);

        raceDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View selectedItemView, int position, long id) {
                TextView tv_distanceId = (TextView)selectedItemView.findViewById(R.id.distance_id);
                TextView tv_distance = (TextView)selectedItemView.findViewById(R.id.distance);
                distanceId = tv_distanceId.getText().toString();
                String distanceValue = tv_distance.getText().toString();
                raceDistance.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                raceDistance.setSelection(0);
            }
        });

        // Reads the distance id from the selected row's own views, so the row layout used by the
        // adapter must contain TextViews with the distance_id and distance ids.
        raceDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View selectedItemView, int position, long id) {
                TextView tv_distanceId = (TextView)selectedItemView.findViewById(R.id.distance_id);
                TextView tv_distance = (TextView)selectedItemView.findViewById(R.id.distance);
                String selectedDistanceId = tv_distanceId.getText().toString();
                String distanceValue = tv_distance.getText().toString();

                // distanceId stays null until a selection event fires, and getRaceParams sends
                // whatever it holds.
                distanceId = selectedDistanceId;
                raceDistance.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // When nothing is selected the spinner is moved back to its first entry, the 1000
                // distance.
                raceDistance.setSelection(0);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A blank name stops the request and shows an error on the field; any non-empty
                // text, even only spaces, goes through.
                if(!compName.getText().toString().equals(""))
                    creatRace();
                else
                    compName.setError("Please Enter Race Name");
            }
        });

    }

    /**
     * Builds the six-field request body from the form. Age category is the spinner position plus
     * one, so position 0 gives "1" and position 2 gives "3". Boat size is "20" for position 0 and
     * "22" for any other position. Every key is put unconditionally, so the map always has six
     * entries.
     */
    private HashMap getRaceParams() {

        // Clears a name error left by an earlier blank submit.
        compName.setError(null);
        String name = compName.getText().toString();
        String raceAgecategory = Integer.toString(ageCategory.getSelectedItemPosition()+1);

        String boatSize = ((raceBoatSize.getSelectedItemPosition() == 0)) ? "20" : "22";

        HashMap finalSet = new HashMap();

        finalSet.put("racename",name);
        finalSet.put("racedistance",distanceId);
        finalSet.put("racegender",teamGender);
        finalSet.put("team",teamId);
        finalSet.put("raceboatsize",boatSize);
        finalSet.put("raceagecategory",raceAgecategory);
        return finalSet;
    }

    private void creatRace(){

        Log.d("upload file path ", "");

        HashMap params = getRaceParams();
        // getRaceParams always returns six entries, so this test always passes.
        if (params.size()>0){

            mProgressView.setVisibility(View.VISIBLE);

            // The token is read from the DKPrefsFile preferences and appended as a query
            // parameter; with no stored token an empty value is sent.
            String postURl = DKGlobal.RACES_URL + "?access_token=";

            SharedPreferences sharedPreferences = getSharedPreferences("DKPrefsFile",MODE_PRIVATE);
            String accesstokenid = sharedPreferences.getString("access_token","");

            String URL = postURl + accesstokenid;

            // The params map becomes the JSON body; the response is expected to carry raceid,
            // racename and an integer raceboatsize.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, URL, new JSONObject(params), new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Response",response.toString());
                            // If any of those keys is missing or raceboatsize is not a number, the
                            // JSONException is caught and printed, no new screen opens, and the
                            // progress view is still hidden below.
                            try{
                                Intent boatConfig = new Intent(getApplicationContext(),BoatConfigaration.class);
                                boatConfig.putExtra("raceId",response.getString("raceid"));
                                boatConfig.putExtra("team_id",CreateRaceCrew.this.teamId);
                                boatConfig.putExtra("boatSize",response.getInt("raceboatsize"));
                                boatConfig.putExtra("raceName",response.getString("racename"));
                                boatConfig.putExtra("TEAM_NAME",CreateRaceCrew.this.teamName);
                                startActivity(boatConfig);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            mProgressView.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            try{
                                VolleyLog.d("DK", "Error: " + error.getMessage());

                                if(error.networkResponse != null){
                                    int responseStatus = error.networkResponse.statusCode;
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }

                            // Errors hide the progress view and say so; the form stays open.
                            mProgressView.setVisibility(View.GONE);
                            AppController.showToastFromAppcontroller("Error. Please Try Again..");
                        }
                    }
            ){ public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers; } };

            // Uses the app's timeout with Volley's default retry count and backoff multiplier.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DKGlobal.RETRY_POLICY_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Queued on the shared request queue under the tag Post_Create_Race.
            AppController.getInstance().addToRequestQueue(jsObjRequest, "Post_Create_Race");
        }
    }

    /**
     * Fills the spinner list with four fixed entries, each pairing an id with a distance value.
     * They are added in ascending distance order, 1000, 4000, 5000 and 8000 with ids 32, 37, 5 and
     * 38, so position 0 is 1000. Calling it a second time would append the same four again.
     */
    public void setListData()
    {

        final RaceDistanceModel sched = new RaceDistanceModel();
        sched.setId(5);
        sched.setValue("5000");

        final RaceDistanceModel sched1 = new RaceDistanceModel();
        sched1.setId(32);
        sched1.setValue("1000");

        final RaceDistanceModel sched2 = new RaceDistanceModel();
        sched2.setId(37);
        sched2.setValue("4000");

        final RaceDistanceModel sched3 = new RaceDistanceModel();
        sched3.setId(38);
        sched3.setValue("8000");

        CustomListViewValuesArr.add(sched1);
        CustomListViewValuesArr.add(sched2);
        CustomListViewValuesArr.add(sched);
        CustomListViewValuesArr.add(sched3);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_race_crew, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled but nothing else is done.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
