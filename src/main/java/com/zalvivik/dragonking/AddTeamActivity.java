/*
 * Builds a new team description from a form and hands it to TeamAddMemberActivity. onCreate fills
 * the distance spinner from setListData and fetches the club's members with role id 2 into a coach
 * spinner. It keeps coacheData and coachesList aligned, so spinner position p maps to coacheData
 * entry p - 1. createTeam validates the name and coach, composes the team name and two title lines
 * from the age, gender, boat-size and distance selections, and passes a Team object in an Intent.
 * onResume closes the screen once AppController reports the first team created, and parseResponse
 * turns a team JSON object into AppController's added team.
 */
package com.zalvivik.dragonking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zalvivik.dragonking.adapter.DistanceSpinnerAdapter;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.model.RaceDistanceModel;
import com.zalvivik.dragonking.model.Team;
import com.zalvivik.dragonking.utilities.DKGlobal;
import com.zalvivik.dragonking.utilities.ToastHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTeamActivity extends AppCompatActivity {

    /**
     * Spinners whose selected positions createTeam turns into team fields.
     */
    Spinner ageCategory, raceBoatSize, genderCategory, raceDistance;
    /**
     * Coaches accepted from the member list, in spinner order without the leading placeholder.
     */
    final ArrayList<Member> coacheData = new ArrayList<Member>();
    public DistanceSpinnerAdapter adapter;
    /**
     * Distance rows shown by the race distance spinner; setListData fills this list before the
     * adapter is built.
     */
    public ArrayList<RaceDistanceModel> CustomListViewValuesArr = new ArrayList<RaceDistanceModel>();

    /**
     * Both values are set from the selected row's TextViews. distance goes into the composed team
     * names and the Team object.
     */
    public String distanceId;
    public String distance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        bar.setTitle("Create Team");
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setElevation(0);
        // Resets AppController's new-team flag each time this screen is created.
        AppController.setCreatedNewTeam(false);

        setContentView(R.layout.activity_add_team);

        final ArrayList<String> coachesList = new ArrayList<String>();

        final AutoCompleteTextView teamName = (AutoCompleteTextView) findViewById(R.id.view_team_name);
        teamName.setBackgroundColor(getResources().getColor(R.color.create_team_title));

        final Spinner TeamType = (Spinner) findViewById(R.id.team_type);
        final Spinner coach_Spinner = (Spinner) findViewById(R.id.spinner_coaches);
        raceDistance = (Spinner) findViewById(R.id.race_distance);
        ageCategory = (Spinner) findViewById(R.id.age_category);

        raceBoatSize = (Spinner) findViewById(R.id.boat_size);
        // This must run before the DistanceSpinnerAdapter is created below, because the adapter is
        // given this same list.
        setListData();


        SharedPreferences settings;
        int mode = Activity.MODE_PRIVATE;
        settings = getSharedPreferences("DKPrefsFile", mode);

        String ClubId = settings.getString("club_id", "");

        // "#" is the club id, "@" the role id of the members to list
        final String coachesUrl = DKGlobal.MEMBER_LIST_URL;
        String newURl = coachesUrl.replace("#", ClubId).replace("@", "2");


        // Any editor action on the team name hides the keyboard. Returning false keeps the default
        // action as well.
        teamName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });

        // Without a connection no request is sent and the coach spinner gets no adapter.
        // createTeam then finds no selected row and shows the "Select Coach" toast.
        if (DKGlobal.isConnectingToInternet(getApplicationContext())) {
            final ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage("Loading...");
            pDialog.show();


            JsonArrayRequest req = new JsonArrayRequest(newURl,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.d("DK", response.toString());
                            pDialog.dismiss();
                            try {
                                // The placeholder at index 0 shifts every coach by one, which is
                                // why createTeam subtracts 1 from the spinner position.
                                coachesList.add("Select Coach");
                                for (int j = 0; j < response.length(); j++) {
                                    JSONObject jsonObject = response.getJSONObject(j);
                                    String fname = jsonObject.getString("firstName");
                                    String lname = jsonObject.getString("lastName");
                                    String id = jsonObject.getString("userId");
                                    String status = jsonObject.getString("status");
                                    String memPhoto = jsonObject.getString("photo");
                                    String memName = fname + " " + lname;
                                    // Only members whose status text is "true", "1" or "null" are
                                    // listed. Any other member is skipped in both lists, which
                                    // keeps the two lists aligned.
                                    if (status.equals("true") || status.equals("1") || status.equals("null")) {
                                        Member member = new Member(memPhoto, memName, id, status);
                                        coacheData.add(member);
                                        coachesList.add(memName);

                                    }
                                }
                                // A size of 1 means only the placeholder was added, so no member
                                // passed the status check.
                                if (coachesList.size() == 1)
                                    Toast.makeText(AddTeamActivity.this.getApplicationContext(), "No active coaches", Toast.LENGTH_LONG).show();

                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddTeamActivity.this,
                                        android.R.layout.simple_spinner_dropdown_item, coachesList);
                                coach_Spinner.setAdapter(adapter);

                            } catch (Exception e) {
                                Log.d("ddd", e.toString());
                                AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pDialog.dismiss();
                    AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // As in the invite screen, the bearer token is read from preferences when
                    // Volley sends the request.
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("Authorization", "Bearer " + getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("access_token", ""));
                    return headers;
                }
            };
            AppController.getInstance().addToRequestQueue(req, "Get_Members");
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }

        // TeamType is the spinner that createTeam reads as the gender spinner.
        TeamType.setSelection(0);

        Button addNewTeam = (Button) findViewById(R.id.btn_create_team);
        addNewTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from createTeam are only printed, and the screen stays as it is.
                try {
                    createTeam(teamName, coach_Spinner, TeamType);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        adapter = new DistanceSpinnerAdapter(this, R.layout.spinner_race_distance, CustomListViewValuesArr);
        raceDistance.setAdapter(adapter);
        raceDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // The values come from the distance_id and distance TextViews in the selected row
                // view, not from the adapter's list.
                TextView tv = (TextView) view.findViewById(R.id.distance_id);
                distanceId = tv.getText().toString();
                TextView tv2 = (TextView) view.findViewById(R.id.distance);
                distance = tv2.getText().toString();
                raceDistance.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // When nothing is selected, the first distance row is selected again.
                raceDistance.setSelection(0);
            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up goes through onBackPressed so it gets the same exit animation.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds five distances, 200, 500, 1000, 2000 and 5000, with ids 1 to 5. The order of the add
     * calls, not the order of construction, sets the spinner order, so 1000 (id 3) is third.
     */
    public void setListData() {
        RaceDistanceModel distance1K = new RaceDistanceModel();

        distance1K.setId(3);
        distance1K.setValue("1000");

        RaceDistanceModel distance200 = new RaceDistanceModel();

        distance200.setId(1);
        distance200.setValue("200");

        RaceDistanceModel distance500 = new RaceDistanceModel();

        distance500.setId(2);
        distance500.setValue("500");

        RaceDistanceModel distance2K = new RaceDistanceModel();

        distance2K.setId(4);
        distance2K.setValue("2000");

        RaceDistanceModel distance5K = new RaceDistanceModel();

        distance5K.setId(5);
        distance5K.setValue("5000");

        CustomListViewValuesArr.add(distance200);
        CustomListViewValuesArr.add(distance500);
        CustomListViewValuesArr.add(distance1K);
        CustomListViewValuesArr.add(distance2K);
        CustomListViewValuesArr.add(distance5K);

    }


    /**
     * Validates the form, then composes the team. The genderSpinner argument is the TeamType
     * spinner from onCreate. Both checks run before the decision, and if both fail, focus goes to
     * the coach spinner, the last one checked.
     */
    private void createTeam(AutoCompleteTextView teamName, Spinner coach, Spinner genderSpinner) {
        // Reset errors.
        teamName.setError(null);

        String mteamName = teamName.getText().toString();
        String coachName = "";
        Team newTeam;

        boolean cancel = false;
        View focusView = null;
        // Position 0 is the placeholder, and -1 means there is no selection or no adapter. Both
        // leave coachName empty, which fails the check below.
        if (coach.getSelectedItemPosition() > 0) {
            coachName = coacheData.get(coach.getSelectedItemPosition() - 1).id;
        }

        if (TextUtils.isEmpty(mteamName)) {
            teamName.setError("Specify Team Name");
            focusView = teamName;
            cancel = true;
        }


        if (TextUtils.isEmpty(coachName)) {
            // Spinner has no setError of its own, so the error goes on the TextView of the
            // selected row; without a coach list there is no row, and a toast tells it.
            TextView errorText = (TextView) coach.getSelectedView();
            if (errorText != null)
                errorText.setError("Select Coach");
            else
                ToastHandler.showToast(getApplicationContext(), "Select Coach");
            focusView = coach;
            cancel = true;
        }
        // Boat-size position 0 gives 12 ("small 12"); any other position gives 22 ("large 22").
        String boatSize = "22";
        String boatSizeName = "large 22";
        if (raceBoatSize.getSelectedItemPosition() == 0) {
            boatSizeName = "small 12";
            boatSize = "12";
        }


        if (cancel) {
            focusView.requestFocus();
        } else {
            if (DKGlobal.isConnectingToInternet(getApplicationContext())) {

                // The gender id is position + 1: 1 names Women, 2 names Open, and anything else
                // names Mixed.
                int gender = genderSpinner.getSelectedItemPosition() + 1;
                SharedPreferences settings;
                int mode = Activity.MODE_PRIVATE;
                settings = getSharedPreferences("DKPrefsFile", mode);

                String urlJsonObj = DKGlobal.CREATE_TEAM_URL;

                String GenderName;

                // Age category id is position + 1 as text. "1" to "6" name the six categories; any
                // other value leaves ageNameFormat empty.
                String ageCategoryId = Integer.toString(ageCategory.getSelectedItemPosition() + 1);
                String ageNameFormat = "";
                switch (ageCategoryId) {
                    case "1":
                        ageNameFormat = "Junior";
                        break;
                    case "2":
                        ageNameFormat = "Under 24";
                        break;
                    case "3":
                        ageNameFormat = "Premier";
                        break;
                    case "4":
                        ageNameFormat = "Masters(SenA)";
                        break;
                    case "5":
                        ageNameFormat = "Grand Masters(SenB)";
                        break;
                    case "6":
                        ageNameFormat = "Great Grand Dragons(SecC)";
                        break;
                }
                if (gender == 1)
                    GenderName = "Women";
                else if (gender == 2)
                    GenderName = "Open";
                else
                    GenderName = "Mixed";

                // Example: name "Dragons", distance "500", age position 2 (Premier), gender
                // position 0 (Women) and boat position 0 give the team name "Dragons  500M Premier
                // Women (12)". Title 1 is "Dragons, 500 metre" and title 2 is "Premier, Women
                // (small 12)". Note the two spaces after the name.
                String finalTeamName = mteamName;
                String fdinalTeamNameTitle = mteamName + ", " + distance + " metre";
                String finalTeamNameTitle2 = ageNameFormat + ", " + GenderName + " (" + boatSizeName + ")";
                finalTeamName = finalTeamName + "  " + distance + "M " + ageNameFormat + " " + GenderName + " (" + boatSize + ")";

                // Holds just the head coach's id and is passed as the MEMBER_PRESENT extra.
                ArrayList<String> memberPresent = new ArrayList<String>();

                int selectedGenderId = genderSpinner.getSelectedItemPosition() + 1;

                Map<String, String> params = new HashMap();
                memberPresent.add(coachName);


                params.put("teamname", finalTeamName);
                params.put("teamnametitle1", fdinalTeamNameTitle);
                params.put("teamnametitle2", finalTeamNameTitle2);
                params.put("headcoach", coachName);
                params.put("genderid", Integer.toString(selectedGenderId));
                params.put("clubid", getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("club_id", ""));
                params.put("teamcreator", getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("user_id", ""));
                params.put("racedistance", distance);
                params.put("raceboatsize", boatSize);
                params.put("raceagecategory", ageCategoryId);


                // The Team object carries the composed names, coach, gender, club, creator,
                // distance, boat size and age category to TeamAddMemberActivity in the Intent
                // extra.
                newTeam = new Team();
                newTeam.setTeamName(finalTeamName);
                newTeam.setTeamnametitle1(fdinalTeamNameTitle);
                newTeam.setTeamnametitle2(finalTeamNameTitle2);
                newTeam.setCoach(coachName);
                newTeam.setGenderId(Integer.toString(selectedGenderId));
                newTeam.setClubId(getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("club_id", ""));
                newTeam.setTeamCreator(getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("user_id", ""));
                newTeam.setRacedistance(distance);
                newTeam.setRaceboatSize(boatSize);
                newTeam.setRaceagecategory(ageCategoryId);


                // Starts the next screen without finishing this one; onResume closes this screen
                // later once the first-team flag is set.
                Intent i = new Intent(getApplicationContext(), TeamAddMemberActivity.class);
                i.putStringArrayListExtra("MEMBER_PRESENT", memberPresent);
                i.putExtra("HEAD_COACH", coachName);
                i.putExtra("fromAdd", true);
                i.putExtra("createdTeamfromAdd", newTeam);
                i.putExtra("TEAM_GENDER", String.valueOf(selectedGenderId));
                startActivity(i);
                overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);

            } else {
                ToastHandler.showToast(getApplicationContext(), "No Internet Connection, Please Try Later");
            }

        }
    }


    /**
     * An empty object is ignored. Otherwise all five keys must be present, or the JSONException is
     * printed and no team is stored. The Team is built with the boolean false.
     */
    public void parseResponse(JSONObject response) {
        if (response.length() > 0) {
            try {
                String name = response.getString("teamname");
                String genderId = response.getString("genderid");
                String raceDistance = response.getString("racedistance");
                String raceAgeCategory = response.getString("raceagecategory");
                String raceBoatSize = response.getString("raceboatsize");

                AppController.setAddedTeam(new Team(name, genderId, raceDistance, raceAgeCategory, raceBoatSize, false));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* close this screen once the first team has been created */
        if (AppController.getIsFirstTeamCreated()) {
            AppController.setIsFirstTeamCreated(false);
            this.finish();

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
    }


}
