/*
 * Shows one tab of teams, choosing the request and its gender filter from the stored role_id and
 * the tab's section number. onCreateView builds the list over teamData, clears AppController's
 * pending added-team and first-crew flags, and calls getData. getData sends either a POST with a
 * user and gender id (role_id "2") or a GET with a bearer header, and passes the returned array to
 * parseData. onResume reloads only the tab whose section matches the gender of a first crew or
 * added team that is still pending, and clears that pending value. The pDialog field is shared by
 * each load and its callbacks.
 */
package com.zalvivik.dragonking.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvivik.dragonking.R;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Team;
import com.zalvivik.dragonking.utilities.DKGlobal;
import com.zalvivik.dragonking.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamFragment extends FilterFragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    List<Team> teamData;
    TextView noTeam;
    ListViewAdapter lvAdapter;
    ProgressDialog pDialog;

    public static Fragment newInstance(int sectionNumber) {
        TeamFragment fragment = new TeamFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_team, container, false);
        teamList = (ListView) rootView.findViewById(R.id.team_list_view);
        // teamData becomes lvAdapter's backing list, so parseData fills it directly and then
        // notifies the adapter.
        teamData = new ArrayList<Team>();
        lvAdapter = new ListViewAdapter(getActivity(), teamData);
        teamList = (ListView) rootView.findViewById(R.id.team_list_view);
        noTeam = (TextView) rootView.findViewById(R.id.no_team);
        teamList.setAdapter(lvAdapter);
        teamList.setOnItemClickListener(this);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DKPrefsFile", 0);
        // Long-press handling is attached only when role_id is not "3". A missing role_id reads as
        // "1" here, so it keeps long-press.
        if (!sharedPreferences.getString("role_id", "1").equals("3"))
            teamList.setOnItemLongClickListener(this);
        // onResume below reloads a tab while an added team or a first crew is pending, and
        // creating this view clears both, so onResume does not start a second load over this one.
        AppController.setAddedTeam(null);
        AppController.setFirstCrewCreated(false);

        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext()))
            getData(getArguments().getInt(ARG_SECTION_NUMBER));
        else
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");

        return rootView;
    }

    private void getData(final int sectionNumber) {
        // The connection is checked again here because onResume calls getData directly.
        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {

            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            String urlJsonArray = "";

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DKPrefsFile", 0);

            // role_id "2" takes the POST path; every other value, including a missing one read as
            // "", takes the GET path below.
            if (sharedPreferences.getString("role_id", "").equals("2")) {

                String url = DKGlobal.TEAM_LIST_URL_COACH;
                // The access token is appended straight onto TEAM_LIST_URL_COACH, and this request
                // sends no Authorization header.
                url += getActivity().getSharedPreferences("DKPrefsFile", 0).getString(
                        "access_token", "");
                Map<String, String> postParam = new HashMap<String, String>();
                JSONObject jsonObject = null;
                postParam.put("userid", getActivity().getSharedPreferences("DKPrefsFile", 0)
                        .getString(
                                "user_id", ""));

                // Maps the tab to a gender id: tab 1 to "2", tab 2 to "1", tab 3 to "3", the
                // mapping that onResume inverts. Example: section 1 posts {"userid": user_id,
                // "genderid": "2"}. Any other section sends only userid.
                switch (sectionNumber) {
                    case 1:
                        postParam.put("genderid", "2");
                        break;
                    case 2:
                        postParam.put("genderid", "1");
                        break;
                    case 3:
                        postParam.put("genderid", "3");
                        break;
                }

                jsonObject = new JSONObject(postParam);

                // Creating volley request obj
                JsonObjectRequest jsonObjectReq = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject,
                        new Response.Listener<JSONObject>() {
                            boolean favAdded = false;

                            @Override
                            public void onResponse(JSONObject response) {
                                // The dialog is closed before parsing; parseData checks isShowing,
                                // so it does not dismiss a second time.
                                if (pDialog.isShowing())
                                    pDialog.dismiss();
                                // The reply is an object whose "data" key holds the team array. If
                                // that key is missing the error is only printed, and the list
                                // keeps its old rows.
                                try {
                                    JSONArray teamArray = response.getJSONArray("data");
                                    parseData(teamArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.d("coach team ", response.toString());

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        AppController.showToastFromAppcontroller("Error Occured Please Try Again");
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {

                        HashMap<String, String> headers = new HashMap<String, String>();

                        headers.put("Content-Type", "application/json; charset=utf-8");
                        return headers;
                    }
                };
                // Allows one retry after the first attempt fails, with
                // DKGlobal.RETRY_POLICY_TIMEOUT as the first timeout.
                jsonObjectReq.setRetryPolicy(new DefaultRetryPolicy(DKGlobal.RETRY_POLICY_TIMEOUT,
                        1,
                        1.0F));
                AppController.getInstance().addToRequestQueue(jsonObjectReq, "Post_Create_Member");
            } else {

                // role_id "3" uses TEAM_LIST_URL_MEMBER with user_id in place of "@" and ignores
                // the section, so each tab requests the same list for that role.
                if (sharedPreferences.getString("role_id", "").equals("3")) {
                    urlJsonArray = DKGlobal.TEAM_LIST_URL_MEMBER;
                    urlJsonArray = urlJsonArray.replace("@",
                            sharedPreferences.getString("user_id", ""));

                } else {
                    // Other roles put club_id in place of "@" and the tab's gender id in place of
                    // "#", with the same tab mapping as the POST path. Example: club_id "c1" on
                    // section 2 fills in "c1" and "1".
                    switch (sectionNumber) {
                        case 1:

                            urlJsonArray = DKGlobal.TEAM_LIST_URL;
                            urlJsonArray = urlJsonArray.replace("@",
                                    sharedPreferences.getString("club_id", ""));
                            urlJsonArray = urlJsonArray.replace("#",
                                    "2");
                            break;
                        case 2:

                            urlJsonArray = DKGlobal.TEAM_LIST_URL;
                            urlJsonArray = urlJsonArray.replace("@",
                                    sharedPreferences.getString("club_id", ""));
                            urlJsonArray = urlJsonArray.replace("#",
                                    "1");
                            break;
                        case 3:
                            urlJsonArray = DKGlobal.TEAM_LIST_URL;
                            urlJsonArray = urlJsonArray.replace("@",
                                    sharedPreferences.getString("club_id", ""));
                            urlJsonArray = urlJsonArray.replace("#",
                                    "3");
                            break;
                    }
                }

                // Creating volley request obj
                JsonArrayRequest jsonArrayReq = new JsonArrayRequest(urlJsonArray,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                if (pDialog.isShowing())
                                    pDialog.dismiss();
                                parseData(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed GET only closes the dialog and shows a toast; the list keeps
                        // its previous rows.
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");

                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {

                        // Volley reads these headers when it sends the request, so the current
                        // access_token is used; a missing one gives "Bearer " alone.
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        SharedPreferences sharedPreferencess = getActivity().getSharedPreferences("DKPrefsFile", 0);
                        headers.put("Authorization", "Bearer " + sharedPreferencess.getString("access_token", ""));
                        return headers;
                    }
                };

                AppController.getInstance().addToRequestQueue(jsonArrayReq,
                        "Get_Team");

            }
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    /**
     * Parsing matches the favourites list.
     * Clearing the adapter empties teamData, the adapter's own list, so add(i) inserts at the loop
     * index from 0. A missing key or wrong type ends in the catch with a toast, and rows added
     * before it stay in the list.
     */
    private void parseData(JSONArray response) {
        if (pDialog.isShowing())
            pDialog.dismiss();
        try {
            // Only a non-empty array clears and refills the list; an empty one keeps teamData and
            // only shows the no-team label.
            if (response.length() > 0) {

                ((ListViewAdapter) teamList.getAdapter()).clear();
                for (int i = 0; i < response.length(); i++) {

                    JSONObject jsonObject = response.getJSONObject(i);
                    String teamName = jsonObject.getString("teamName");
                    String teamNameTitle1 = jsonObject.getString("teamNameTitle1");
                    String teamNameTitle2 = jsonObject.getString("teamNameTitle2");
                    String coach = jsonObject.getString("headCoach");
                    String teamId = jsonObject.getString("teamGuid");
                    String clubID = jsonObject.getString("clubGuid");
                    String teamCreator = jsonObject.getString("teamCreator");
                    String gender = jsonObject.getString("raceCategory");
                    Boolean favourite = jsonObject.getBoolean("favorite");
                    int boatSize = jsonObject.getInt("raceBoatSize");
                    String crewConfigId = jsonObject.getString("crewConfigurationId");

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DKPrefsFile", 0);

                    Team data;
                    data = new Team(coach, gender, teamCreator, clubID, teamName, teamId,
                            boatSize, 0, favourite, "", crewConfigId, teamNameTitle1, teamNameTitle2);
                    teamData.add(i, data);

                }
                ((ListViewAdapter) teamList.getAdapter())
                        .notifyDataSetChanged();
                // The list is shown and the label hidden only after at least one row was added and
                // the adapter notified.
                this.teamList.setVisibility(View.VISIBLE);
                this.noTeam.setVisibility(View.GONE);
            } else {
                this.teamList.setVisibility(View.GONE);
                this.noTeam.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            if (pDialog.isShowing())
                pDialog.dismiss();
            AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
            e.printStackTrace();
            ((ListViewAdapter) teamList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Runs at most one reload per resume, and only in the tab whose section matches the pending
     * gender, so tabs resuming together do not all reload. Example: firstCrewGender "1" gives
     * genderTab 2, so only section 2 clears the flags and calls getData; sections 1 and 3 leave
     * them set for that tab. A pending first crew is handled before a pending added team, and the
     * added team waits for a later resume.
     */
    @Override
    public void onResume() {
        int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        AppController.setUpdatedTeamMember(false);
        AppController.setProfileUpdatedfromProfileforteamlist(false);
        Boolean firstCrewCreated = AppController.getFirstCrewCreated();
        String firstCrewGender = AppController.getFirstCrewGender();
        Team addedTeam = AppController.getAddedTeam();
        // Tab for a gender id: 1 -> tab 2, 2 -> tab 1, anything else -> tab 3
        int genderTab = 3;
        // This branch is taken only when the flag is set and Utilities.checkForNull accepts the
        // stored gender string; otherwise a pending added team is checked.
        if (firstCrewCreated && Utilities.checkForNull(firstCrewGender)) {
            int genderId = Integer.parseInt(firstCrewGender);

            if (genderId == 1)
                genderTab = 2;
            else if (genderId == 2)
                genderTab = 1;

            // Both first-crew values are cleared before getData, so a later resume of this tab
            // does not load again.
            if (sectionNumber == genderTab) {
                AppController.setFirstCrewCreated(false);
                AppController.setFirstCrewGender(null);
                getData(sectionNumber);
            }

        } else if (addedTeam != null) {
            int genderId = Integer.parseInt(addedTeam.genderId);

            if (genderId == 1)
                genderTab = 2;
            else if (genderId == 2)
                genderTab = 1;

            if (sectionNumber == genderTab) {
                // Only the added team is cleared in this branch; the first-crew values are left as
                // they are.
                AppController.setAddedTeam(null);
                getData(sectionNumber);
            }
        }
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // System.gc only asks the runtime to collect; the runtime may ignore it.
        System.gc();
    }
}
