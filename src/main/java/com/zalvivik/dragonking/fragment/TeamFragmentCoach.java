/*
 * Shows the list of teams for one of three tabs and reloads it from the server when needed. The
 * tab is chosen by the section number in the fragment arguments. onCreateView builds the ListView
 * over teamData and fetches once. onResume fetches again only when AppController reports a new
 * first crew, or an added team, whose gender maps to this tab. getData picks a request from the
 * stored role_id and sends every successful response to parseData, which refills teamData and
 * switches between the list and the no-team message; pDialog is shared by getData, its callbacks
 * and parseData.
 */
package com.zalvivik.dragonking.fragment;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.android.volley.Request;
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

/**
 * A fragment containing a simple view similar to the Team Fragment but
 * has some Different Functions interacting with the user
 * This fragment is Being used to shows teams to coaches.
 */
public class TeamFragmentCoach extends FilterFragment {

    /**
     * The fragment argument representing the section number for the
     * same Fragment Class
     * Using this code two/three instances of the Same Class can be
     * Created on the Same Activity.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Backing list for lvAdapter; parseData inserts each team at its response index, so rows keep
     * the server's order starting at position 0.
     */
    List<Team> teamData;
    FilterFragment.ListViewAdapter lvAdapter;
    /**
     * Created by each getData call and dismissed by whichever callback or parseData gets there
     * first; parseData dereferences it, so parseData may only run after getData has created it.
     */
    ProgressDialog pDialog;
    /**
     * Shown in place of the list when the server returns an empty team array.
     */
    TextView noTeam;

    /**
     * The system needs this empty public constructor to recreate the fragment, which is why the
     * section number travels in the arguments Bundle set by newInstance rather than through a
     * constructor.
     */
    public TeamFragmentCoach() {
    }

    /**
     * Returns a new team fragment for the given section
     * number.
     */
    public static Fragment newInstance(int sectionNumber) {
        TeamFragmentCoach fragment = new TeamFragmentCoach();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_team, container, false);
        teamList = (ListView) rootView.findViewById(R.id.team_list_view);

        teamData = new ArrayList<>();

        // The adapter is built over teamData, so the rows parseData adds become visible once it
        // calls notifyDataSetChanged.
        lvAdapter = new ListViewAdapter(getActivity(), teamData);

        teamList = (ListView) rootView.findViewById(R.id.team_list_view);
        noTeam = (TextView) rootView.findViewById(R.id.no_team);

        teamList.setAdapter(lvAdapter);

        teamList.setOnItemClickListener(TeamFragmentCoach.this);
        teamList.setOnItemLongClickListener(TeamFragmentCoach.this);

        // Both reload flags are cleared before the first fetch; onResume runs right after
        // onCreateView in the fragment lifecycle, and with the flags cleared it does not request
        // the same tab a second time.
        AppController.setAddedTeam(null);
        AppController.setFirstCrewCreated(false);

        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext()))
            getData(getArguments().getInt(ARG_SECTION_NUMBER));
        else
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");

        return rootView;
    }

    /**
     * Reloads this tab only when another screen has flagged a change that belongs to it: either a
     * first crew was created (FirstCrewCreated with FirstCrewGender) or a team was added
     * (AddedTeam). Only the tab whose section matches the mapped gender clears the flag, so that
     * tab can still see it when it resumes.
     */
    @Override
    public void onResume() {
        int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        // Fallback tab, used when no gender id matches.
        int genderTab = 3;
        // These two update flags are reset on every resume, whichever branch runs below.
        AppController.setUpdatedTeamMember(false);
        AppController.setProfileUpdatedfromProfileforteamlist(false);
        Boolean first = AppController.getFirstCrewCreated();
        String firstCrewGender = AppController.getFirstCrewGender();

        // firstCrewGender must parse as an int, or parseInt throws NumberFormatException.
        if (first && (Utilities.checkForNull(firstCrewGender))) {

            int tgender = Integer.parseInt(firstCrewGender);

            // Maps a gender id to its tab by swapping 1 and 2, the reverse of the mapping in
            // getData. For example, gender "1" reloads section 2 and "2" reloads section 1. Any
            // value outside 1..3 leaves genderTab at 3.
            if (tgender == 1) {
                genderTab = 2;
            } else if (tgender == 2) {
                genderTab = 1;
            } else if (tgender == 3) {
                genderTab = 3;
            }

            if (sectionNumber == genderTab) {
                AppController.setFirstCrewCreated(false);
                AppController.setFirstCrewGender(null);
                getData(sectionNumber);
            }
        } else {
            // Without a first-crew flag, a team saved elsewhere is checked instead.
            Team team = AppController.getAddedTeam();

            if (team != null) {

                // The team's gender id is parsed and mapped with the same swap of 1 and 2 as
                // above; a non-numeric gender id throws NumberFormatException here.
                int addedGenderId = Integer.parseInt(team.getGenderId());
                if (addedGenderId == 1) {
                    genderTab = 2;
                } else if (addedGenderId == 2) {
                    genderTab = 1;
                } else if (addedGenderId == 3) {
                    genderTab = 3;
                }

                if (sectionNumber == genderTab) {
                    // Clearing the added team before fetching means the next resume finds null and
                    // does not fetch again.
                    AppController.setAddedTeam(null);
                    getData(sectionNumber);
                }
            }
        }

        super.onResume();
    }

    /**
     * Builds and queues one Volley request for the given section, showing a progress dialog until
     * a callback dismisses it. When there is no connection, only a toast is shown and the list
     * keeps its contents.
     */
    private void getData(int sectionNumber) {
        // Check for an internet connection before loading
        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {

            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the dialog blocks the screen until a callback or parseData
            // dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();

            String getUrl = "";
            SharedPreferences prefs = getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE);

            // role_id "2" takes the POST path: the access token goes on the URL, and the user and
            // gender ids go in the JSON body.
            if (prefs.getString("role_id", "").equals("2")) {

                String postUrl = DKGlobal.TEAM_LIST_URL_COACH + getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("access_token", "");

                Map<String, String> teamParams = new HashMap<>();
                teamParams.put("userid", getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("user_id", ""));
                // Sections 1 and 2 send the swapped gender ids "2" and "1", and section 3 sends
                // "3"; any other section sends no genderid at all.
                switch (sectionNumber) {
                    case 1:
                        teamParams.put("genderid", "2");
                        break;

                    case 2:
                        teamParams.put("genderid", "1");
                        break;
                    case 3:
                        teamParams.put("genderid", "3");
                        break;
                }

                // For example, section 1 with a stored user_id of "7" gives a body holding userid
                // "7" and genderid "2".
                JSONObject postParam = new JSONObject(teamParams);

                JsonObjectRequest postReq = new JsonObjectRequest(Request.Method.POST, postUrl, postParam,
                        new Response.Listener<JSONObject>() {
                            boolean favAdded = false;

                            @Override
                            public void onResponse(JSONObject response) {

                                // Dismissing before parsing frees the screen even when the body
                                // turns out to be malformed.
                                if (pDialog.isShowing())
                                    pDialog.dismiss();

                                try {
                                    // This path expects the team array under the "data" key; if
                                    // that key is missing, the JSONException is only printed and
                                    // the list keeps its previous rows.
                                    JSONArray response2 = response.getJSONArray("data");
                                    parseData(response2);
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

                        // On a failed or timed-out request the list keeps whatever it showed
                        // before.
                        AppController.showToastFromAppcontroller("Error Occured Please Try Again");

                    }
                }) {
                    // Overrides the request headers to declare the JSON body's content type.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json; charset=utf-8");
                        return params;
                    }
                };


                // Waits DKGlobal.RETRY_POLICY_TIMEOUT per attempt and retries once, so the POST is
                // sent at most twice.
                postReq.setRetryPolicy(new DefaultRetryPolicy(
                        DKGlobal.RETRY_POLICY_TIMEOUT,
                        1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                AppController.getInstance().addToRequestQueue(postReq, "Post_Create_Member");

            } else {
                // role_id "3" loads the same list for every section, since its URL carries no
                // gender id.
                if (prefs.getString("role_id", "").equals("3")) {
                    // "@" is replaced by the stored user_id, and the access token is sent as the
                    // access_token query value.
                    getUrl = DKGlobal.TEAM_LIST_URL_MEMBER.replace("@", prefs.getString("user_id", ""));
                    getUrl = getUrl + "?access_token=" + prefs.getString("access_token", "");
                } else {
                    // Any other role loads by club: "@" takes club_id and "#" takes the tab's
                    // gender id, with the same swap as the POST path, and the token is appended
                    // with "&" rather than "?". A section outside 1..3 leaves getUrl empty.
                    switch (sectionNumber) {
                        case 1:
                            getUrl = DKGlobal.TEAM_LIST_URL.replace("@", prefs.getString("club_id", ""));
                            getUrl = getUrl.replace("#", "2");
                            getUrl = getUrl + "&access_token=" + prefs.getString("access_token", "");
                            break;

                        case 2:
                            getUrl = DKGlobal.TEAM_LIST_URL.replace("@", prefs.getString("club_id", ""));
                            getUrl = getUrl.replace("#", "1");
                            getUrl = getUrl + "&access_token=" + prefs.getString("access_token", "");
                            break;
                        case 3:
                            getUrl = DKGlobal.TEAM_LIST_URL.replace("@", prefs.getString("club_id", ""));
                            getUrl = getUrl.replace("#", "3");
                            getUrl = getUrl + "&access_token=" + prefs.getString("access_token", "");
                            break;
                    }
                }

                // The GET response is itself the team array, so it goes to parseData unchanged.
                JsonArrayRequest getReq = new JsonArrayRequest(getUrl,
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
                        if (pDialog.isShowing())
                            pDialog.dismiss();

                        AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");


                    }
                });

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(getReq, "Get_Team");
            }
        } else
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");


    }

    /**
     * Rebuilds teamData from a team array and switches the view: a non-empty array shows the list,
     * and an empty one shows noTeam while leaving the existing rows untouched. Each object must
     * carry every key read below. A missing or mistyped key throws into the catch, which shows a
     * toast and still refreshes the adapter, so rows added before the failure stay visible.
     */
    private void parseData(JSONArray response) {

        // If pDialog Is Still Spin It'll Stop Here
        if (pDialog.isShowing())
            pDialog.dismiss();

        try {
            // Check If the Returned Data is Greater than 0 or Not
            if (response.length() > 0) {
                teamList.setVisibility(View.VISIBLE);
                noTeam.setVisibility(View.GONE);
                // if Yes then Continue and Empty the ListItem
                ((FilterFragment.ListViewAdapter) teamList.getAdapter()).clear();

                // Loop through all teams
                for (int index = 0; index < response.length(); index++) {
                    // get the team at this index
                    JSONObject post = response.getJSONObject(index);
                    // Find teamname
                    String teamname = post.getString("teamname");
                    String teamnametitle1 = post.getString("teamnametitle1");
                    String teamnametitle2 = post.getString("teamnametitle2");
                    // find headcoach
                    String headcoach = post.getString("headcoach");
                    // find teamId
                    String id = post.getString("teamid");
                    // find clubId
                    String clubid = post.getString("clubid");
                    // findTeamCreator
                    String teamcreator = post.getString("teamcreator");
                    // find genderId
                    String genderid = post.getString("genderid");

                    // raceboatsize is read with getInt, so a value that is neither a number nor
                    // numeric text throws JSONException.
                    int boatsize = post.getInt("raceboatsize");
                    //get configurationId
                    String configid = post.getString("crewconfigurationid");


                    Boolean fav = false;
                    String favCoachId = "";
                    // find fav & favId
                    int favid = 0;

                    // Checking For User
                    if (!getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("role_id", "").equals("3")) {
                        // For roles other than "3", every team must carry a DkFavourites array;
                        // the team counts as a favourite when an entry's userid equals the stored
                        // user_id.
                        JSONArray DKfav = post.getJSONArray("DkFavourites");
                        for (int z = 0; z < DKfav.length(); z++) {
                            // Look for a favourite entry of the current user
                            JSONObject favourite = (JSONObject) DKfav.get(z);
                            favCoachId = favourite.getString("userid");
                            String userId = getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("user_id", "");
                            // The first match sets favid from that entry's id and ends the loop.
                            // Without a match, favCoachId keeps the userid of the last entry
                            // checked, or "" when the array is empty.
                            if (Utilities.checkForNull(favCoachId) && favCoachId.equals(userId)) {
                                favid = favourite.getInt("id");
                                fav = true;
                                break;
                            }
                        }
                    }


                    // Both branches build the same Team and differ only in the fav flag they pass.
                    if (fav) {
                        Team tteam = new Team(headcoach, genderid, teamcreator, clubid, teamname, id, boatsize, favid, true, favCoachId, configid, teamnametitle1, teamnametitle2);
                        teamData.add(index, tteam);
                    } else {
                        teamData.add(
                                index,
                                new Team(
                                        headcoach,
                                        genderid,
                                        teamcreator,
                                        clubid,
                                        teamname,
                                        id,
                                        boatsize,
                                        favid,
                                        false,
                                        favCoachId,
                                        configid,
                                        teamnametitle1,
                                        teamnametitle2
                                )
                        );
                    }
                }

                ((FilterFragment.ListViewAdapter) teamList.getAdapter()).notifyDataSetChanged();
            } else {
                // An empty array hides the list without clearing teamData.
                teamList.setVisibility(View.GONE);
                noTeam.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            if (pDialog.isShowing())
                pDialog.dismiss();

            AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
            e.printStackTrace();
            ((FilterFragment.ListViewAdapter) teamList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests a garbage collection on every pause; the runtime is free to ignore the request.
        System.gc();
    }

}
