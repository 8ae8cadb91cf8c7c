/*
 * Lists the teams for one race-distance section, fetched from a server with Volley, and lets the
 * user star teams as favourites or open a team's member list. newInstance stores the section
 * number in the arguments, and onCreateView and onResume read it back to choose what to load.
 * getData picks a request by the stored role and hands the returned JSON array to parseData, which
 * refills teamData, the list behind ListViewAdapter. onResume reloads only when flags shared
 * through AppController say a first crew or a new team was created. Role, user, club ids and the
 * access token all come from the "DKPrefsFile" preferences.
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
 * The list, item-click handling and the two SearchView callbacks all act on the one team list
 * loaded for this fragment's section.
 */
public class TeamDistanceFragment extends FilterFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Shown in place of the list when the server returns an empty array.
     */
    TextView noTeam;
    /**
     * A new dialog is created on every getData call, and each response or error callback dismisses
     * whichever dialog this field holds at that moment.
     */
    ProgressDialog pDialog;

    /**
     * Binds each Team to a row of R.layout.activity_list_item. The star icon opens or clears a
     * favourite for that row's team.
     */
    private class ListViewAdapter extends ArrayAdapter<Team> {

        public ListViewAdapter(Context context, List<Team> list) {
            super(context, R.layout.activity_list_item, list);
        }

        /**
         * Views are recycled, so every setting below (listener, visibility, star image) is applied
         * on each bind rather than only when the row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_list_item, parent, false);
                holder = new ViewHolder();
                holder.favIcon = (ImageView) convertView.findViewById(R.id.favicon);
                holder.teamTitleName = (TextView) convertView.findViewById(R.id.team_list_title1);
                holder.teamNameSubTitle = (TextView) convertView.findViewById(R.id.team_list_title2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A new listener is attached on each bind so that the captured team always matches the
            // row's current position, not the one it was first inflated for.
            final Team team = getItem(position);
            final ImageView favouriteEnabled = holder.favIcon;

            holder.favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The favourite call runs only when online, and it is chosen by the team's
                    // current fav value. The list is then redrawn so the star reflects any change.
                    if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
                        try {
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

            SharedPreferences shared = getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE);

            // The default here is "1", so a missing role shows the star. getData instead defaults
            // to "" and takes the non-coach branch.
            String role = shared.getString("role_id", "1");
            String userId = shared.getString("user_id", "");

            // Roles "1" and "2" see the star; any other role gets INVISIBLE, which hides the icon
            // but keeps its space in the row.
            if (role.equals("1") || role.equals("2")) {
                holder.favIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favIcon.setVisibility(View.INVISIBLE);
            }

            holder.teamTitleName.setText(team.teamnametitle1);
            holder.teamNameSubTitle.setText(team.teamnametitle2);

            if (team.fav)
                holder.favIcon.setImageResource(R.drawable.rated_star);
            else
                holder.favIcon.setImageResource(R.drawable.unrated_star);

            // A placeholder team named "No Data" gets GONE, which overrides the visibility set
            // above and drops the star entirely.
            if (team.teamName.equals("No Data")) {
                holder.favIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the three child views in the row's tag so findViewById runs only when a row is
         * inflated.
         */
        private class ViewHolder {
            ImageView favIcon;
            TextView teamTitleName;
            TextView teamNameSubTitle;
        }
    }

    /**
     * The section number (1 to 5 in getData's mapping) is the only state the fragment keeps across
     * re-creation, because it lives in the arguments bundle.
     */
    public static Fragment newInstance(int sectionNumber) {

        Fragment fragment = new TeamDistanceFragment();
        Bundle bundle = new Bundle();

        bundle.putInt(ARG_SECTION_NUMBER, sectionNumber);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The adapter is built over teamData, so parseData fills teamData and then notifies this
     * adapter.
     */
    TeamDistanceFragment.ListViewAdapter lvAdapter;
    /**
     * Created empty in onCreateView and refilled in place by parseData; it is never replaced.
     */
    List<Team> teamData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_team, container, false);

        teamList = (ListView) rootView.findViewById(R.id.team_list_view);
        noTeam = (TextView) rootView.findViewById(R.id.no_team);
        teamData = new ArrayList<Team>();
        lvAdapter = new TeamDistanceFragment.ListViewAdapter(getActivity(), teamData);

        teamList.setAdapter(lvAdapter);
        teamList.setOnItemClickListener(this);
        teamList.setOnItemLongClickListener(this);

        // Clearing the added team and the first crew here means the onResume that follows view
        // creation does not load this section a second time.
        AppController.setAddedTeam(null);
        AppController.setFirstCrewCreated(false);

        // Without a connection nothing is loaded here, and the list stays empty until onResume
        // sees one of the AppController flags.
        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
            getData(getArguments().getInt(ARG_SECTION_NUMBER));
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }

        return rootView;
    }

    @Override
    public void onResume() {
        int section = getArguments().getInt(ARG_SECTION_NUMBER);


        AppController.setUpdatedTeamMember(false);
        AppController.setProfileUpdatedfromProfileforteamlist(false);


        Team addedTeam = AppController.getAddedTeam();
        // The flag is cleared before loading, so only the first fragment resumed after it was set
        // reloads its section.
        if (AppController.getFirstCrewCreated()) {
            AppController.setFirstCrewCreated(false);
            getData(section);
        } else if (addedTeam != null) {

            // Map the added team's race distance to its section; unknown distances fall back to section 1
            int selectedSection = 1;

            // The team's distance must be a numeric string; anything else makes parseInt throw a
            // NumberFormatException.
            int raceDistance = Integer.parseInt(addedTeam.racedistance);

            if (raceDistance == 200) {
                selectedSection = 1;
            } else if (raceDistance == 500) {
                selectedSection = 2;
            } else if (raceDistance == 1000) {
                selectedSection = 3;
            } else if (raceDistance == 2000) {
                selectedSection = 4;
            } else if (raceDistance == 5000) {
                selectedSection = 5;
            }

            // Only the fragment whose section matches clears the added team and reloads. For
            // example, racedistance "1000" gives section 3, so fragments for sections 1, 2, 4 and
            // 5 leave the team in place for section 3 to pick up.
            if (selectedSection == section) {
                AppController.setAddedTeam(null);
                getData(section);
            }
        }

        super.onResume();
    }

    /**
     * Coaches (role "2") POST a JSON body with their user id and race distance. Everyone else
     * issues a GET whose URL carries the ids.
     */
    private void getData(final int section) {

        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            SharedPreferences shared = getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE);

            String role = shared.getString("role_id", "");
            if (role.equals("2")) {
                // The access token is appended to the URL here and also sent as a Bearer header by
                // getHeaders below.
                String _url = DKGlobal.TEAM_LIST_URL_COACH + getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("access_token", "");

                Map<String, String> params = new HashMap<String, String>();

                params.put("userid", getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("user_id", ""));
                // Maps the section to the distance filter, the inverse of onResume's mapping:
                // 1→200, 2→500, 3→1000, 4→2000, 5→5000. Any other section sends no racedistance
                // field.
                switch (section) {
                    case 1:
                        params.put("racedistance", "200");
                        break;
                    case 2:
                        params.put("racedistance", "500");
                        break;
                    case 3:
                        params.put("racedistance", "1000");
                        break;
                    case 4:
                        params.put("racedistance", "2000");
                        break;
                    case 5:
                        params.put("racedistance", "5000");
                        break;
                }

                JsonObjectRequest jsObjRequest1 = new JsonObjectRequest(Request.Method.POST, _url, new JSONObject(params),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                boolean favAdded = false;
                                if (pDialog.isShowing())
                                    pDialog.dismiss();
                                try {
                                    // The coach response wraps the array in an object under
                                    // "data". If that key is missing, the exception is only
                                    // printed and the list keeps its previous contents.
                                    JSONArray jsonArray = response.getJSONArray("data");
                                    parseData(jsonArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.d("coach team ", response.toString());
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        AppController.showToastFromAppcontroller("Error Occured Please Try Again");
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        headers.put("Authorization", "Bearer " + getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("access_token", ""));

                        return headers;
                    }
                };
                // Uses the shared timeout with one retry and a backoff multiplier of 1.0, so the
                // retry waits the same timeout again.
                jsObjRequest1.setRetryPolicy(new DefaultRetryPolicy(DKGlobal.RETRY_POLICY_TIMEOUT, 1, 1.0f));
                AppController.getInstance().addToRequestQueue(jsObjRequest1, "Post_Create_Member");
            } else {
                String _url;
                // Members (role "3") get a URL built only from their user id, so the section does
                // not filter their list.
                if (role.equals("3"))
                    _url = DKGlobal.TEAM_LIST_URL_MEMBER
                            .replace("@", shared.getString("user_id", ""));
                else
                    _url = DKGlobal.TEAM_DISTANCE_LIST_URL.replace("@", shared.getString("club_id", "")).replace("#", Integer.toString(section));


                JsonArrayRequest jsArrRequest = new JsonArrayRequest(_url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("DK", response.toString());

                        parseData(response);
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        headers.put("Authorization", "Bearer " + getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("access_token", ""));

                        return headers;
                    }
                };
                AppController.getInstance().addToRequestQueue(jsArrRequest, "Get_Team");
            }

        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    /**
     * Rebuilds the list from a JSON array of team objects. Each object must carry every key read
     * below, and a missing key or wrong type throws into the catch.
     */
    private void parseData(JSONArray response) {
        // Dismissal is guarded by isShowing, so callers that have already dismissed the dialog can
        // call this without harm.
        if (pDialog.isShowing())
            pDialog.dismiss();
        try {
            // On an empty array the list is hidden and noTeam is shown. The adapter is not cleared
            // here, so any earlier items stay in it behind the hidden list.
            if (response.length() > 0) {
                teamList.setVisibility(View.VISIBLE);
                noTeam.setVisibility(View.GONE);
                ((ListViewAdapter) teamList.getAdapter()).clear();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);

                    String teamName = jsonObject.getString("teamName");
                    String teamNameTitle1 = jsonObject.getString("teamNameTitle1");
                    String teamNameTitle2 = jsonObject.getString("teamNameTitle2");
                    String coach = jsonObject.getString("headCoach");
                    String idString = jsonObject.getString("teamGuid");
                    int boatSize = jsonObject.getInt("raceBoatSize");
                    String crewConfigurationId = jsonObject.getString("crewConfigurationId");
                    String clubGuid = jsonObject.getString("clubGuid");
                    String teamCreator = jsonObject.getString("teamCreator");
                    String genderId = jsonObject.getString("raceCategory");
                    Boolean fav = jsonObject.getBoolean("favorite");
                    // Besides the fields read above, the Team constructor is given the literal 0
                    // and "".
                    teamData.add(i, new Team(coach, genderId, teamCreator, clubGuid, teamName, idString, boatSize, 0, fav, "", crewConfigurationId, teamNameTitle1, teamNameTitle2));
                }
                ((ListViewAdapter) teamList.getAdapter()).notifyDataSetChanged();
            } else {
                teamList.setVisibility(View.GONE);
                noTeam.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Teams parsed before the failing entry stay in teamData, and the notify below shows
            // that partial list along with the toast.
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

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
        // Opening a team requires a connection. Without one the user only gets a toast.
        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
            SharedPreferences shared = getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE);

            // Reads from the adapter at the clicked position, which matches teamData's order after
            // parseData.
            Team data = ((ListViewAdapter) teamList.getAdapter()).getItem(position);

            Intent intent = new Intent(getActivity(), TeamMemberListActivity.class);
            // Forwards the selected team's id, name, gender, boat size, head coach, creator and
            // crew configuration as extras, so the member list does not need to reload them.
            intent.putExtra("team_id", data.teamId);
            intent.putExtra("TEAM_NAME", data.teamName);
            intent.putExtra("TEAM_GENDER", data.genderId);
            intent.putExtra("boatSize", data.boatSize);
            intent.putExtra("HEAD_COACH", data.coach);
            intent.putExtra("teamCreator", data.teamCreator);
            intent.putExtra("crew_config_id", data.configId);

            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // System.gc only requests a collection, and the runtime may ignore it.
        System.gc();
    }

    @Override
    public boolean onQueryTextSubmit(String arg0) {
        Log.d("DK", "Search string = " + arg0);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String arg0) {
        return false;
    }
}
