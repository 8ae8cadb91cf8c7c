/*
 * Shows the teams for one boat-size section, loaded from a server, and opens a team's member list
 * when a row is tapped. newInstance stores the section number, and onCreateView builds the list
 * over the teamData list and starts getData. getData picks a request based on the stored role and
 * passes the returned JSON array to parseData, which refills teamData and refreshes the adapter.
 * onResume reloads when AppController flags show that a first crew was created or that a team of
 * this section's boat size was added. Each row's star toggles the favourite by calling
 * removeFavorite or makeFavourite.
 */
package com.zalvivik.dragonking.fragment;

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

/**
 * teamList is used here but not declared in this class, so it comes from FilterFragment, and so
 * does the long-click listener interface that setOnItemLongClickListener(this) relies on.
 */
public class TeamBoatFragment extends FilterFragment
        implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Argument key for the section number; sections 1 and 2 match boat sizes 12 and 22 in onResume
     * and in the coach request body.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * A new dialog is created on each getData call, and the callbacks and parseData dismiss
     * whichever dialog this field holds at that moment.
     */
    ProgressDialog pDialog;
    /**
     * The same list object backs lvAdapter, so rows added here appear after notifyDataSetChanged.
     */
    List<Team> teamData;
    TeamBoatFragment.ListViewAdapter lvAdapter;
    TextView noTeam;

    /**
     * Create the fragment through this method so that getArguments() is non-null, because
     * onCreateView and onResume read the section from it without a check.
     */
    public static Fragment newInstance(int sectionNumber) {
        TeamBoatFragment fragment = new TeamBoatFragment();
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
        noTeam = (TextView) rootView.findViewById(R.id.no_team);
        // The list is created before the adapter and handed to it, so the adapter wraps this exact
        // instance.
        teamData = new ArrayList<Team>();
        lvAdapter = new TeamBoatFragment.ListViewAdapter(getActivity(), teamData);
        teamList.setAdapter(lvAdapter);
        teamList.setOnItemClickListener(this);
        teamList.setOnItemLongClickListener(this);
        // Any added team or first crew pending from before is dropped here, because this view
        // does its own full load below and onResume should not load a second time.
        AppController.setAddedTeam(null);
        AppController.setFirstCrewCreated(false);

        // When offline, only a toast is shown and the list stays empty until onResume finds a
        // reason to reload.
        boolean isNetworkAvailable = DKGlobal.isConnectingToInternet(getActivity().getApplicationContext());
        if(isNetworkAvailable) {
            getData(getArguments().getInt(ARG_SECTION_NUMBER));
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
        return rootView;
    }

    @Override
    public void onResume() {
        int section = getArguments().getInt(ARG_SECTION_NUMBER);
        int index = 0;
        // Both flags are reset on every resume and are not read anywhere in this class.
        AppController.setUpdatedTeamMember(false);
        AppController.setProfileUpdatedfromProfileforteamlist(false);

        Team addedTeam = AppController.getAddedTeam();

        // A first crew being created reloads this section whatever its boat size, and the flag is
        // cleared first so later resumes do not reload again.
        if(AppController.getFirstCrewCreated()) {
            AppController.setFirstCrewCreated(false);
            getData(section);
        } else {
            if (addedTeam != null) {
                // Map the added team's boat size to the section it belongs to
                String boatSize = addedTeam.raceboatSize;
                // raceboatSize must be a numeric string. Any size other than 12 or 22 leaves index
                // at 0, which matches no section, so nothing reloads and the added team stays set.
                switch (Integer.parseInt(boatSize)) {
                    case 12:
                        index = 1;
                        break;
                    case 22:
                        index = 2;
                        break;
                }
                // Only the fragment whose section matches clears the added team and reloads. For
                // example, "22" gives index 2, so the section 1 fragment leaves it for section 2.
                if (index == section) {
                    AppController.setAddedTeam(null);
                    getData(section);
                }
            }
        }
        super.onResume();
    }

    private void getData(int section) {
        // The network is checked again here because onResume calls this method directly, not only
        // onCreateView.
        boolean isNetworkAvailable = DKGlobal.isConnectingToInternet(getActivity().getApplicationContext());
        if(isNetworkAvailable) {
            // The dialog cannot be cancelled, so the user waits until the success or error
            // callback dismisses it.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            SharedPreferences pref = getActivity().getSharedPreferences("DKPrefsFile", getActivity().MODE_PRIVATE);

            final String url;
            // The request depends on role_id. Role "2" posts a JSON body. Role "3" sends a GET
            // with user_id in the path. Any other role, including a missing
            // one, queries by club_id with section passed straight as boatsizeid, so section 2
            // sends "boatsizeid=2".
            if(pref.getString("role_id", "").equals("2")) {
                // For the coach role, the access token is appended to the URL itself instead of
                // being sent as a header.
                url = DKGlobal.TEAM_LIST_URL_COACH +
                        getActivity().getSharedPreferences("DKPrefsFile",
                        getActivity().MODE_PRIVATE).getString("access_token", "");
            } else if(pref.getString("role_id", "").equals("3")) {
                url = DKGlobal.TEAM_LIST_URL_MEMBER.replace("@", pref.getString("user_id", ""));
            } else {
                url = DKGlobal.TEAM_BOATSIZE_LIST_URL
                        .replace("@", pref.getString("club_id", ""))
                        .replace("#", Integer.toString(section));
            }
            // Assigned only on the non-coach branch; the coach branch builds its own
            // JsonObjectRequest.
            JsonArrayRequest teamReq;

            if(pref.getString("role_id", "").equals("2")) {
                // Body fields are userid and raceboatsize. A section other than 1 or 2 sends no
                // raceboatsize at all.
                Map<String, String> jsonParams = new HashMap<String, String>();
                jsonParams.put("userid", getActivity().getSharedPreferences("DKPrefsFile",
                        getActivity().MODE_PRIVATE).getString("user_id", ""));
                switch(section) {
                    case 1:
                        jsonParams.put("raceboatsize", "12");
                        break;
                    case 2:
                        jsonParams.put("raceboatsize", "22");
                        break;
                }

                // The response must be an object with a "data" array. If it is missing, the
                // JSONException is printed and the list keeps its previous rows.
                JsonObjectRequest postTeamNameReq = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonParams),
                        new Response.Listener<JSONObject>() {
                            boolean favAdded = false;
                            @Override
                            public void onResponse(JSONObject response) {
                                if(pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                                try {
                                    JSONArray teamArry = response.getJSONArray("data");
                                    parseData(teamArry);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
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
                // Only this POST gets the DKGlobal timeout, with Volley's default retry count and
                // backoff multiplier; the GET below keeps the request's default policy.
                postTeamNameReq.setRetryPolicy(new DefaultRetryPolicy(DKGlobal.RETRY_POLICY_TIMEOUT,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The tag passed here identifies the request in the shared queue.
                AppController.getInstance().addToRequestQueue(postTeamNameReq, "Post_Create_Member");
            } else {
                teamReq = new JsonArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray teamArry) {
                                Log.d("DK", teamArry.toString());
                                // The dialog is dismissed inside parseData as well, so the check
                                // after it usually finds it already closed.
                                parseData(teamArry);
                                if (pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }

                            }
                        }, new Response.ErrorListener() {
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
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        // The stored access token is sent as a bearer header.
                        headers.put("Authorization", "Bearer " + getActivity().getSharedPreferences("DKPrefsFile",
                                getActivity().MODE_PRIVATE).getString("access_token", ""));
                        return headers;
                    }
                };
                AppController.getInstance().addToRequestQueue(teamReq, "Get_Team");
            }

        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    /**
     * On a non-empty array the adapter is cleared, which empties teamData because ArrayAdapter
     * works on the list it was given, and then the rows are rebuilt in order. On an empty array
     * only the visibility changes, and earlier rows stay in the adapter.
     */
    private void parseData(JSONArray aTeamArry) {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        try {
            if(aTeamArry.length() > 0) {
                teamList.setVisibility(View.VISIBLE);
                noTeam.setVisibility(View.GONE);
                ((ListViewAdapter)teamList.getAdapter()).clear();
                // The list was just cleared, so add(i, ...) places each team at the end in server
                // order.
                for (int i = 0; i < aTeamArry.length(); i++) {
                    JSONObject teamObj = aTeamArry.getJSONObject(i);
                    String teamName = teamObj.getString("teamName");
                    String teamTitle1 = teamObj.getString("teamNameTitle1");
                    String teamTitle2 = teamObj.getString("teamNameTitle2");
                    String coach = teamObj.getString("headCoach");
                    String teamGuid = teamObj.getString("teamGuid");
                    String clubGuid = teamObj.getString("clubGuid");
                    String teamCreator = teamObj.getString("teamCreator");
                    String raceCat = teamObj.getString("raceCategory");
                    int boat = teamObj.getInt("raceBoatSize");
                    String crew_config_id = teamObj.getString("crewConfigurationId");
                    Boolean fav = teamObj.getBoolean("favorite");

                    // The 0 and the empty string fill constructor slots that this JSON does not
                    // supply.
                    teamData.add(i, new Team(coach, raceCat, teamCreator, clubGuid, teamName, teamGuid, boat, 0, fav, "",
                            crew_config_id, teamTitle1, teamTitle2));
                }
                ((TeamBoatFragment.ListViewAdapter)teamList.getAdapter()).notifyDataSetChanged();
            } else {
                teamList.setVisibility(View.GONE);
                noTeam.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            ((ListViewAdapter) teamList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Tapping a row is ignored when offline, apart from a toast.
     */
    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int position, long id) {
        boolean isNetworkAvailable = DKGlobal.isConnectingToInternet(getActivity().getApplicationContext());
        if(isNetworkAvailable) {
            Team team = ((ListViewAdapter) teamList.getAdapter()).getItem(position);
            Intent intent = new Intent(getActivity(), TeamMemberListActivity.class);
            // These extra keys are what TeamMemberListActivity reads to show the chosen team.
            intent.putExtra("team_id", team.teamId);
            intent.putExtra("TEAM_NAME", team.teamName);
            intent.putExtra("TEAM_GENDER", team.genderId);
            intent.putExtra("boatSize", team.boatSize);
            intent.putExtra("HEAD_COACH", team.coach);
            intent.putExtra("teamCreator", team.teamCreator);
            intent.putExtra("crew_config_id", team.configId);
            startActivity(intent);
            // Applies the slide animation right after startActivity, so it runs on this
            // transition.
            getActivity().overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Asks the runtime for a garbage collection each time the fragment pauses.
        System.gc();
    }

    /**
     * Returning false reports the submit as not handled, so SearchView carries on with its default
     * action; the query is only logged.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        Log.d("DK", "Search string = " + s);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing does not filter this list.
        return false;
    }

    /**
     * Adapter that binds each Team to a row showing two title lines and a favourite star.
     */
    private class ListViewAdapter extends ArrayAdapter<Team> {
        public ListViewAdapter(Context context, List<Team> team) {
            super(context,
                    R.layout.activity_list_item, team);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final Team team;
            final ImageView favouriteEnabled;

            // A row view is inflated and looked up only once; recycled rows reuse the ViewHolder
            // stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.activity_list_item, parent, false);
                holder = new TeamBoatFragment.ListViewAdapter.ViewHolder();
                holder.favIcon = (ImageView) convertView.findViewById(R.id.favicon);
                holder.teamTitleName = (TextView) convertView.findViewById(R.id.team_list_title1);
                holder.teamNameSubTitle = (TextView) convertView.findViewById(R.id.team_list_title2);
                holder.teamListLayout = (LinearLayout) convertView.findViewById(R.id.teamlist_layout);
                convertView.setTag(holder);
            } else {
                holder = (TeamBoatFragment.ListViewAdapter.ViewHolder) convertView.getTag();
            }
            team = getItem(position);
            // The image and the team are captured as finals so the click listener acts on the team
            // bound at this moment, even if the holder is rebound later.
            favouriteEnabled = holder.favIcon;
            holder.teamTitleName.setText(team.teamnametitle1);
            holder.teamNameSubTitle.setText(team.teamnametitle2);
            if (team.fav) {
                holder.favIcon.setImageResource(R.drawable.rated_star);
            } else {
                holder.favIcon.setImageResource(R.drawable.unrated_star);
            }

            // The default here is "1", so a missing role shows the star, whereas getData treats a
            // missing role as neither "2" nor "3".
            String role_id = getActivity().getSharedPreferences("DKPrefsFile", getActivity().MODE_PRIVATE).getString("role_id", "1");

            // INVISIBLE keeps the star's space in the row, so the titles stay aligned for roles
            // that cannot set favourites.
            if (role_id.equals("1") || role_id.equals("2")) {
                holder.favIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favIcon.setVisibility(View.INVISIBLE);
            }

            // The listener is replaced on every bind so that a recycled row toggles its current
            // team and not a previous one.
            holder.favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isNetworkAvailable = DKGlobal.isConnectingToInternet(getActivity().getApplicationContext());
                    if(isNetworkAvailable) {
                        try {
                            // The choice uses team.fav at click time, so repeated taps alternate
                            // between removing and adding.
                            if (team.fav) {
                                removeFavorite(team, favouriteEnabled);
                            } else {
                                makeFavourite(team, favouriteEnabled);
                            }
                            // The star image is redrawn from team.fav in the next getView pass
                            // that these calls trigger.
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
            // Placed after the role check so that a "No Data" row hides the star completely
            // whatever the role.
            if(team.teamName.equals("No Data")) {
                holder.favIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Holds the views a row looks up once when it is inflated.
         */
        private class ViewHolder {
            ImageView favIcon;
            TextView teamTitleName;
            TextView teamNameSubTitle;
            LinearLayout teamListLayout;
        }
    }
}
