/*
 * Lists teams in a tab and opens the race list for the team the user taps. onCreateView binds an
 * ArrayAdapter to the teamData list and then starts getData. getData picks the URL by role:
 * role_id "3" gets the teams of the current user, and any other role gets the club's teams for a
 * code chosen by tab. The access token is added as a query parameter. parseData refills the shared
 * list, or swaps the list for the "no team" text when the response array is empty.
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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zalvivik.dragonking.R;
import com.zalvivik.dragonking.RacesList;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Team;
import com.zalvivik.dragonking.utilities.DKGlobal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RaceFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener{
    private static final String ARG_SECTION_NUMBER = "section_number";
    ListView teamList;
    /**
     * The adapter is built on this list, so adding to it or clearing it through the adapter
     * changes the same rows.
     */
    List<Team> teamData;
    TextView noTeam;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static Fragment newInstance(int sectionNumber) {
        RaceFragment fragment = new RaceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public RaceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_team, container, false);
        teamList = (ListView) rootView.findViewById(R.id.team_list_view);
        noTeam = (TextView) rootView.findViewById(R.id.no_team);
        teamData = new ArrayList<Team>();
        // The adapter is attached before the fetch so parseData can find it through
        // teamList.getAdapter().
        ListViewAdapter teamAdapter = new ListViewAdapter(getActivity(), teamData);
        teamList.setAdapter(teamAdapter);
        teamList.setOnItemClickListener(this);
        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
            getData(getArguments().getInt(ARG_SECTION_NUMBER));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
        }
        return rootView;
    }

    private void getData(int tabPosition) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        // The dialog is dismissed in both the success and the error listener.
        pDialog.show();
        String url = "";
        SharedPreferences settings = getActivity().getSharedPreferences("DKPrefsFile", 0);
        // Role "3" ignores the tab and uses the user's own team URL, so every tab shows the same
        // teams.
        if (settings.getString("role_id", "").equals("3")) {
            url = DKGlobal.TEAM_LIST_URL_MEMBER;
            url = url.replace("@", settings.getString("user_id", ""));
            // The token joins with "?" here and with "&" below, making it the first query
            // parameter on this URL and an extra one on the club URL.
            url = url + "?access_token=" + settings.getString("access_token", "");
        } else {
            // "@" becomes the club_id, and "#" becomes "2" for section 1, "1" for section 2 and
            // "3" for section 3. Any other section leaves the URL empty.
            switch (tabPosition) {
                case 1:
                    url = DKGlobal.TEAM_LIST_URL;
                    url = url.replace("@", settings.getString("club_id", ""));
                    url = url.replace("#", "2");
                    url = url + "&access_token=" + settings.getString("access_token", "");
                    break;
                case 2:
                    url = DKGlobal.TEAM_LIST_URL;
                    url = url.replace("@", settings.getString("club_id", ""));
                    url = url.replace("#", "1");
                    url = url + "&access_token=" + settings.getString("access_token", "");
                    break;
                case 3:
                    url = DKGlobal.TEAM_LIST_URL;
                    url = url.replace("@", settings.getString("club_id", ""));
                    url = url.replace("#", "3");
                    url = url + "&access_token=" + settings.getString("access_token", "");
                    break;
            }
        }
        JsonArrayRequest teamsReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("DK", response.toString());
                        // The list is filled before the dialog closes, so the first frame without
                        // the dialog already shows the teams.
                        parseData(response);
                        pDialog.dismiss();
                        }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("DK", "Error: " + error.getMessage());
                pDialog.dismiss();
                // Only a 401 or 404 reply, while no login is in progress, cancels the requests
                // tagged "Login"; other errors are just logged.
                if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 404) && DKGlobal.LOGIN_IN_PROGRESS == false) {
                    AppController.getInstance().cancelPendingRequests("Login");
                }
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(teamsReq, "Get_Team");
    }

    private void parseData(JSONArray data) {
        try {
            if (data.length() > 0) {
                ListViewAdapter adapter = (ListViewAdapter) teamList.getAdapter();
                // ArrayAdapter.clear empties teamData, since the adapter wraps that list, so
                // add(i, ...) below appends in response order. For example, three objects land at
                // indexes 0, 1 and 2.
                adapter.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    // A missing key throws a JSONException. The catch prints it, keeps the teams
                    // added so far and skips the notify below.
                    String teamName = obj.getString("teamname");
                    String headCoach = obj.getString("headcoach");
                    String teamId = obj.getString("teamid");
                    String clubId = obj.getString("clubid");
                    String teamCreator = obj.getString("teamcreator");
                    String genderId = obj.getString("genderid");
                    teamData.add(i, new Team(headCoach, genderId, teamCreator, clubId, teamName, teamId, false));
                }
            } else {
                // An empty array hides the list and shows the "no team" text instead.
                teamList.setVisibility(View.GONE);
                noTeam.setVisibility(View.VISIBLE);
            }
            ListViewAdapter adapter = (ListViewAdapter) teamList.getAdapter();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SharedPreferences settings = getActivity().getSharedPreferences("DKPrefsFile", 0);
        // The adapter's typed getItem returns the Team directly; its id, name and gender go to
        // RacesList as extras.
        Team itemA = ((ListViewAdapter) teamList.getAdapter()).getItem(position);
        Intent raceActivity = new Intent(getActivity(), RacesList.class);
        raceActivity.putExtra("team_id", itemA.teamId);
        raceActivity.putExtra("TEAM_NAME", itemA.teamName);
        raceActivity.putExtra("TEAM_GENDER", itemA.genderId);
        startActivity(raceActivity);
        getActivity().overridePendingTransition(R.anim.left_to_right_dest,
                R.anim.left_to_right_source);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        System.gc();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("DK", "Search string = " + query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Adapter over android.R.layout.activity_list_item that shows only the team name in text1.
     */
    private class ListViewAdapter extends ArrayAdapter<Team> {
        public ListViewAdapter(Context context, List<Team> teamData) {
            super(context, android.R.layout.activity_list_item, teamData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their views in a ViewHolder tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder viewHolder;
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.activity_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Get the data item for this position
            Team itemA = getItem(position);
            viewHolder.tvTitle.setText(itemA.teamName);
            // Return the completed view to render on screen
            return convertView;
        }

        private class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }
    }
}
