/*
 * Shows the teams of one age-category tab, picked by the section number that newInstance stores in
 * the fragment arguments, and lets the user open a team or toggle its favourite star. onCreateView
 * sets up the list and starts the first load, and onResume reloads only when AppController flags
 * say a first crew was created or a team was added to this tab's category. getData picks the
 * request by the stored role: a coach POSTs a JSON body, a member or any other role sends a GET.
 * Every successful response goes to parseData, which refills teamData, the list behind the
 * adapter. Tapping a row opens TeamMemberListActivity with that team's fields as extras.
 */
package com.zalvivik.dragonking.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvivik.dragonking.R;
import com.zalvivik.dragonking.TeamMemberListActivity;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Team;
import com.zalvivik.dragonking.utilities.DKGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamAgeFilterFragment extends FilterFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Shown instead of the list when the server returns an empty team array.
     */
    TextView noTeam;
    ListViewAdapter lvAdapter;
    /**
     * The backing list handed to lvAdapter in onCreateView, so parseData can add to it and then
     * tell the adapter.
     */
    List<Team> teamData;
    /**
     * A new dialog is made on each getData call, and every callback and parseData check isShowing
     * before dismissing it, so dismissing twice does no harm.
     */
    ProgressDialog pDialog;
    /**
     * Argument key for the age category; getData and onResume read it back, so the fragment must
     * be built through newInstance or getArguments() is null.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    public TeamAgeFilterFragment() {
    }

    /**
     * Returns a new instance of {@link TeamAgeFilterFragment} for the given section number.
     */
    public static Fragment newInstance(int sectionNumber) {
        // For example, newInstance(3) makes a tab whose loads request age category 3.
        TeamAgeFilterFragment fragment = new TeamAgeFilterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_team, container, false);


        // teamList is not declared here; it is assigned before the adapter and both click
        // listeners are attached to it.
        teamList = (ListView) rootView.findViewById(R.id.team_list_view);
        noTeam = (TextView) rootView.findViewById(R.id.no_team);

        teamData = new ArrayList<Team>();
        lvAdapter = new ListViewAdapter(getActivity(), teamData);
        teamList.setAdapter(lvAdapter);
        teamList.setOnItemClickListener(this);
        teamList.setOnItemLongClickListener(this);

        // Clear any pending added team or first crew before the first load so that the onResume
        // which follows does not start a second load for the same tab.
        AppController.setAddedTeam(null);
        AppController.setFirstCrewCreated(false);

        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext()))
            getData(getArguments().getInt(ARG_SECTION_NUMBER));
        else
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");

        return rootView;
    }

    @Override
    public void onResume() {
        // The tab's category is compared with the added team's category below, so that only the
        // matching tab reloads.
        int ageCategory = getArguments().getInt(ARG_SECTION_NUMBER);

        // These two flags are cleared on every resume, whether or not a reload follows.
        AppController.setUpdatedTeamMember(false);
        AppController.setProfileUpdatedfromProfileforteamlist(false);

        Team addedTeam = AppController.getAddedTeam();
        // A created first crew reloads whichever tab resumes, and the flag is cleared first so the
        // next resume does not load again.
        if (AppController.getFirstCrewCreated()) {
            AppController.setFirstCrewCreated(false);
            getData(ageCategory);
        } else {
            // raceagecategory must be a numeric string, or parseInt throws here. Example: a team
            // added with "4" reloads only the tab built with section number 4, and the flag is
            // cleared so other tabs skip it.
            if (addedTeam != null && Integer.parseInt(addedTeam.raceagecategory) == ageCategory) {
                AppController.setAddedTeam(null);
                getData(ageCategory);
            }

        }
        super.onResume();
    }

    /**
     * Loads the team list for one category, or shows a toast and leaves the list as it is when
     * offline.
     */
    private void getData(int ageCategory) {
        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {

            pDialog = new ProgressDialog(getActivity());
            // Showing progress dialog before making http request
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

            SharedPreferences prefrs = getActivity()
                    .getSharedPreferences("DKPrefsFile",
                            Activity.MODE_PRIVATE);

            // A missing role_id reads as "" and so goes to the else branch below, never to the
            // coach path.
            if (prefrs.getString("role_id", "").equals("2")) {
                // On the coach path the access token is appended to the URL itself rather than
                // sent as an Authorization header.
                String url = DKGlobal.TEAM_LIST_URL_COACH + getActivity().getSharedPreferences("DKPrefsFile",
                        Activity.MODE_PRIVATE).getString("access_token", "");
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", getActivity().getSharedPreferences("DKPrefsFile",
                        Activity.MODE_PRIVATE).getString("user_id", ""));
                // Categories 1 to 6 send the same digits as strings, and any other value sends the
                // body without raceagecategory, filtered only by userid.
                switch (ageCategory) {
                    case 1:
                        params.put("raceagecategory", "1");
                        break;
                    case 2:
                        params.put("raceagecategory", "2");
                        break;
                    case 3:
                        params.put("raceagecategory", "3");
                        break;
                    case 4:
                        params.put("raceagecategory", "4");
                        break;
                    case 5:
                        params.put("raceagecategory", "5");
                        break;
                    case 6:
                        params.put("raceagecategory", "6");
                        break;
                }
                // The coach endpoint wraps the teams in an object under "data". A JSONException is
                // only printed, so the list keeps its old rows and no toast appears.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {

                    boolean favAdded = false;

                    @Override
                    public void onResponse(JSONObject response) {
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        JSONArray jsonArray;
                        try {
                            jsonArray = response.getJSONArray("data");
                            parseData(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.d("coach team ", response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        AppController.showToastFromAppcontroller("Error Occured Please Try Again");
                    }
                }) {
                    // Only the content type is set here, since the token already travels in the
                    // URL.
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> header = new HashMap<String, String>();
                        header.put("Content-Type", "application/json; charset=utf-8");
                        return header;
                    }
                };

                // make a new API call
                jsonObjectRequest
                        .setRetryPolicy(new DefaultRetryPolicy(
                                DKGlobal.RETRY_POLICY_TIMEOUT,
                                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The request is tagged with this string when queued, and the member and division
                // path below uses its own tag.
                AppController.getInstance().addToRequestQueue(jsonObjectRequest,
                        "Post_Create_Member");

            } else {
                String url = "";
                // Role "3" asks for the teams of the signed-in user, and that URL carries no age
                // category. Every other role asks for the club's division list for this tab.
                if (prefrs.getString("role_id", "").equals("3")) {

                    url = DKGlobal.TEAM_LIST_URL_MEMBER
                            .replace("@",
                                    prefrs.getString(
                                            "user_id", ""));

                } else {
                    // String.replace swaps every "@" for the club id and every "#" for the
                    // category. Example: category 2 turns each "#" in the template into "2".
                    url = DKGlobal.TEAM_DIVISION_LIST_URL
                            .replace("@", prefrs.getString("club_id", ""));
                    url = url.replace("#", Integer.toString(ageCategory));
                }
                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                Log.d("DK", response.toString());
                                // parseData dismisses the dialog itself, so the check after it
                                // usually finds the dialog already closed.
                                parseData(response);
                                if (pDialog.isShowing())
                                    pDialog.dismiss();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                                AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> header = new HashMap<String, String>();
                        header.put("Content-Type", "application/json; charset=utf-8");
                        // Unlike the coach path, these roles send the access token as a bearer
                        // Authorization header.
                        header.put("Authorization", "Bearer "
                                + getActivity()
                                .getSharedPreferences(
                                        "DKPrefsFile",
                                        Activity.MODE_PRIVATE)
                                .getString(
                                        "access_token",
                                        ""));
                        return header;
                    }
                };
                // make a new API call
                AppController.getInstance().addToRequestQueue(jsonArrayRequest,
                        "Get_Team");
            }
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    /**
     * Rebuilds the list from a JSON array of team objects, and is shared by both request paths.
     */
    private void parseData(JSONArray response) {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }

        JSONObject obj;
        String t_name;
        String t_title_name1;
        String t_title_name2;
        String t_h_coach;
        String t_id;
        String t_creator;
        String t_club_id;
        String t_genderID;
        int t_boat_size;
        String t_config_id;
        Boolean t_fav_Enable;
        String t_fav_id;

        try {

            // An empty array only swaps visibility: old rows stay in the adapter but are hidden
            // behind noTeam.
            if (response.length() > 0) {
                teamList.setVisibility(View.VISIBLE);
                noTeam.setVisibility(View.GONE);
                ListViewAdapter teamAdapter = (ListViewAdapter) teamList
                        .getAdapter();
                // Clearing the adapter empties teamData, the list it was built on, so add(i, ...)
                // below fills positions 0, 1, 2 in order.
                teamAdapter.clear();
                for (int i = 0; i < response.length(); i++) {
                    // A missing or mistyped field throws and lands in the catch below. Teams
                    // parsed before that field stay in teamData, and the catch tells the
                    // adapter.
                    obj = response.getJSONObject(i);

                    // Every key is read with a strict getter, so a missing key or a non-numeric
                    // raceBoatSize or non-boolean favorite throws.
                    t_name = obj.getString("teamName");
                    t_title_name1 = obj.getString("teamNameTitle1");
                    t_title_name2 = obj.getString("teamNameTitle2");
                    t_h_coach = obj.getString("headCoach");
                    t_id = obj.getString("teamGuid");
                    t_club_id = obj.getString("clubGuid");
                    t_creator = obj.getString("teamCreator");
                    t_genderID = obj.getString("raceCategory");
                    t_boat_size = obj.getInt("raceBoatSize");
                    t_config_id = obj.getString("crewConfigurationId");
                    t_fav_Enable = obj.getBoolean("favorite");
                    t_fav_id = "";


                    // Only the listed fields come from JSON; the favourite id always starts empty.
                    teamData.add(i, new Team(t_h_coach, t_genderID, t_creator, t_club_id, t_name, t_id, t_boat_size, 0, t_fav_Enable, t_fav_id, t_config_id, t_title_name1, t_title_name2));


                }
                ((ListViewAdapter) teamList.getAdapter()).notifyDataSetChanged();
            } else {
                teamList.setVisibility(View.GONE);
                noTeam.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
            e.printStackTrace();
            ((ListViewAdapter) teamList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Offline taps do nothing but show a toast, so the member screen is never opened without a
        // connection.
        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {

            // The position indexes straight into the adapter, which is the same list that
            // parseData filled.
            Team team = ((ListViewAdapter) teamList.getAdapter())
                    .getItem(position);
            Intent i = new Intent(getActivity(),
                    TeamMemberListActivity.class);
            // These extra keys mix naming styles, and the opened activity must read them under
            // exactly these names. boatSize goes in as an int.
            i.putExtra("team_id", team.teamId);
            i.putExtra("TEAM_NAME", team.teamName);
            i.putExtra("TEAM_GENDER", team.genderId);
            i.putExtra("boatSize", team.boatSize);
            i.putExtra("HEAD_COACH", team.coach);
            i.putExtra("teamCreator", team.teamCreator);
            i.putExtra("crew_config_id", team.configId);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.left_to_right_dest,
                    R.anim.left_to_right_source);

        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }

    }

    /**
     * Binds each Team to a row with two title lines and a star that toggles its favourite state.
     */
    private class ListViewAdapter extends ArrayAdapter<Team> {

        public ListViewAdapter(Context context, List<Team> categoryList) {
            super(context, R.layout.activity_list_item, categoryList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated once and their views cached in a ViewHolder tag, and recycled
            // rows reuse that holder.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.activity_list_item, parent,
                        false);

                holder = new ViewHolder();

                holder.favIcon = (ImageView) convertView
                        .findViewById(R.id.favicon);

                holder.teamTitleName = (TextView) convertView
                        .findViewById(R.id.team_list_title1);

                holder.teamNameSubTitle = (TextView) convertView
                        .findViewById(R.id.team_list_title2);

                holder.teamListLayout = (LinearLayout) convertView
                        .findViewById(R.id.teamlist_layout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The click listener below is set again on every bind, so a recycled row's star always
            // acts on the team now at this position.
            final Team team = getItem(position);

            final ImageView favouriteEnabled = holder.favIcon;

            // The role is read again on each bind, and here a missing role defaults to "1", so the
            // star shows for roles 1 and 2 and for an unset role.
            String role = getActivity().getSharedPreferences("DKPrefsFile", Activity.MODE_PRIVATE).getString("role_id", "1");
            if (role.equals("1") || role.equals("2"))
                holder.favIcon.setVisibility(View.VISIBLE);

            else
                holder.favIcon.setVisibility(View.INVISIBLE);
            holder.favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
                        try {
                            // The team's current fav value picks the call. Afterwards the adapter
                            // is notified and the views redrawn so the star image follows.
                            if (team.fav) {
                                removeFavorite(team, favouriteEnabled);
                            } else {
                                makeFavourite(team, favouriteEnabled);
                            }
                            lvAdapter.notifyDataSetChanged();
                            teamList.invalidateViews();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
                    }
                }
            });
            holder.teamTitleName.setText(team.teamnametitle1);
            holder.teamNameSubTitle.setText(team.teamnametitle2);

            // The star image always follows team.fav, which matters because a recycled view may
            // still show the last team's star.
            if (team.fav) {
                holder.favIcon.setImageResource(R.drawable.rated_star);
            } else {
                holder.favIcon.setImageResource(R.drawable.unrated_star);
            }

            // A row named "No Data" never shows a star, even for roles that would otherwise see
            // one.
            if (team.teamName.equals("No Data")) {
                holder.favIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the row's child views so getView avoids findViewById on recycled rows.
         * teamListLayout is filled in but not read here.
         */
        private class ViewHolder {
            TextView teamTitleName;
            TextView teamNameSubTitle;
            LinearLayout teamListLayout;
            ImageView favIcon;
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Only asks the runtime to collect garbage after the fragment pauses; the runtime may
        // ignore it.
        System.gc();
    }


    /**
     * Only logs the query. Returning false leaves the SearchView to handle the submit itself, so
     * nothing in the list is filtered.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("DK", "Search string = " + query);
        return false;
    }

    /**
     * Returns false without filtering, so typing has no effect on the team list.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
