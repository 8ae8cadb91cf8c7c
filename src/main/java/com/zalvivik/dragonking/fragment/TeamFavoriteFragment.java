/*
 * Shows one tab of favourite teams as a list, and lets the user remove a favourite or open a team.
 * newInstance stores the tab's section number in the arguments. onCreateView builds the list over
 * teamData, clears AppController's pending added-team and first-crew flags, and calls getData,
 * whose Volley response goes through parseData into the adapter. The pDialog field covers that
 * load, while removeFavorite runs its own dialog and DELETE request and drops the row from
 * teamData on success. onResume reloads only when a first crew is flagged after the view was
 * built, and a row click opens TeamMemberListActivity for that team.
 */
package com.zalvivik.dragonking.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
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
import org.json.JSONObject;

public class TeamFavoriteFragment extends FilterFragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    /**
     * Key under which newInstance stores the tab number; onCreateView and onResume read it back
     * from getArguments and pass it to getData.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Backing list of lvAdapter: parseData and removeFavorite change this list directly and then
     * call notifyDataSetChanged so the ListView redraws.
     */
    List<Team> teamData;
    TextView noTeam;
    ListViewAdapter lvAdapter;
    /**
     * Progress dialog for the list load only. getData replaces it on each call, and the response,
     * error and parse paths each dismiss it only if it is still showing, so a second dismiss is
     * skipped.
     */
    ProgressDialog pDialog;

    /**
     * Fragment arguments are kept by the framework when it recreates the fragment, so the section
     * number survives a rebuild.
     */
    public static Fragment newInstance(int sectionNumber) {
        TeamFavoriteFragment fragment = new TeamFavoriteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_team, container, false);
        teamList = (ListView) rootView.findViewById(R.id.team_list_view);
        noTeam = (TextView) rootView.findViewById(R.id.no_team);
        // A fresh list for each new view, so a recreated view starts empty until the load returns.
        teamData = new ArrayList<Team>();
        lvAdapter = new ListViewAdapter(getActivity(), teamData);
        teamList.setAdapter(lvAdapter);
        teamList.setOnItemClickListener(this);
        teamList.setOnItemLongClickListener(this);
        // TeamFragment.onResume reloads a tab while an added team is pending, and creating this
        // view clears that pending team. It also clears a pending first crew, so the onResume that
        // follows does not start a second load over this one.
        AppController.setAddedTeam(null);
        AppController.setFirstCrewCreated(false);

        // Without a connection no request is sent, and the list stays empty until a later reload
        // from onResume.
        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext()))
            getData(getArguments().getInt(ARG_SECTION_NUMBER));
        else
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");

        return rootView;
    }

    private void getData(final int sectionNumber) {

        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user stays on this screen until the response or the error
        // listener dismisses it.
        pDialog.setCancelable(false);
        pDialog.setMessage("Please wait...");
        pDialog.show();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DKPrefsFile", 0);

        String urlJsonArray = "";

        // A role_id of "3" loads TEAM_LIST_URL_MEMBER with user_id in place of "@" and ignores the
        // section number, so every tab shows the same list for that role. A missing role_id reads
        // as "" and takes the favourites branch.
        if (sharedPreferences.getString("role_id", "").equals("3")) {
            urlJsonArray = DKGlobal.TEAM_LIST_URL_MEMBER;
            urlJsonArray = urlJsonArray.replace("@",
                    sharedPreferences.getString("user_id", ""));

        } else {

            // Example: club_id "c1" and sectionNumber 2 give
            // ".../GetTeamsFavourite/c1?categoryid=2". A missing preference leaves that path
            // segment empty.
            urlJsonArray = DKGlobal.TEAM_FAVOURITE_LIST_URL;
            urlJsonArray = urlJsonArray.replace("@",
                    sharedPreferences.getString("club_id", ""));
            urlJsonArray = urlJsonArray.replace("#",
                    Integer.toString(sectionNumber));
        }

        // Creating volley request obj
        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(urlJsonArray,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // parseData dismisses the dialog first, so the isShowing check below
                        // normally finds it already closed.
                        Log.d("DK", response.toString());
                        parseData(response);
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP failure only closes the dialog and shows a toast; teamData
                // and the list keep their previous rows.
                if (pDialog.isShowing())
                    pDialog.dismiss();
                AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                // Volley asks for headers when it sends the request, so the token is read from
                // preferences at that moment. A missing token sends "Bearer " with nothing after
                // it.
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

    /**
     * Rebuilds teamData from the JSON array. Each element must have every key read below:
     * getString, getInt and getBoolean throw on a missing key or wrong type, which lands in the
     * catch, shows a toast and keeps the rows already added. An empty array leaves teamData
     * untouched and only swaps the list for the no-team label.
     */
    private void parseData(JSONArray response) {
        if (pDialog.isShowing())
            pDialog.dismiss();
        try {
            if (response.length() > 0) {

                ((ListViewAdapter) teamList.getAdapter()).clear();
                // i starts at 0 and rises with k, so add(i) appends in response order into the
                // list the clear just emptied. Example: three elements go to indexes 0, 1 and 2.
                int i = 0;
                for (int k = 0; k < response.length(); k++) {

                    JSONObject jsonObject = response.getJSONObject(k);
                    String teamName = jsonObject.getString("teamName");
                    String teamNameTitle1 = jsonObject.getString("teamNameTitle1");
                    String teamNameTitle2 = jsonObject.getString("teamNameTitle2");
                    String coach = jsonObject.getString("headCoach");
                    String teamId = jsonObject.getString("teamGuid");
                    String clubID = jsonObject.getString("clubGuid");
                    String teamCreator = jsonObject.getString("teamCreator");
                    String gender = jsonObject.getString("raceCategory");
                    int boatSize = jsonObject.getInt("raceBoatSize");
                    String crewConfigId = jsonObject.getString("crewConfigurationId");
                    Boolean favourite = jsonObject.getBoolean("favorite");

                    Team data;
                    data = new Team(coach, gender, teamCreator, clubID, teamName, teamId,
                            boatSize, 0, favourite, "", crewConfigId, teamNameTitle1, teamNameTitle2);


                    teamData.add(i, data);
                    i++;
                }

                if (i == 0) {
                    this.teamList.setVisibility(View.GONE);
                    this.noTeam.setVisibility(View.VISIBLE);
                } else {
                    this.teamList.setVisibility(View.VISIBLE);
                    this.noTeam.setVisibility(View.GONE);
                }
                ((ListViewAdapter) teamList.getAdapter())
                        .notifyDataSetChanged();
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
     * onCreateView clears the first-crew flag, so this reload runs only for a crew flagged after
     * the view was built. Clearing the flag before getData means one flag gives one load. The
     * team-member and profile flags are cleared on every resume and are not read here.
     */
    @Override
    public void onResume() {
        int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        AppController.setUpdatedTeamMember(false);
        AppController.setProfileUpdatedfromProfileforteamlist(false);
        Boolean firstCrewCreated = AppController.getFirstCrewCreated();
        if (firstCrewCreated) {
            AppController.setFirstCrewCreated(false);

            getData(sectionNumber);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // System.gc only asks the runtime to collect; the runtime may ignore it.
        System.gc();
    }

    @Override
    public boolean onQueryTextSubmit(String searchString) {
        Log.d("DK", "Search string = " + searchString);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }


    /**
     * Binds Team rows to R.layout.activity_list_item. ArrayAdapter keeps the list it was given as
     * its store, so clear here and remove on teamData change the same rows.
     */
    private class ListViewAdapter extends ArrayAdapter<Team> {

        public ListViewAdapter(Context context, List<Team> data) {
            super(context, R.layout.activity_list_item, data);
        }

        /**
         * Holds a row's views after the first lookup. It is stored in the row's tag so that a
         * recycled row skips the findViewById calls.
         */
        private class ViewHolder {

            TextView teamTitleName;
            TextView teamNameSubTitle;
            ImageView favIcon;
            LinearLayout teamListLayout;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // A null view means nothing can be recycled, so the row is inflated and its holder is
            // built; otherwise the holder comes back from the tag.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.activity_list_item, parent, false);

                holder = new ViewHolder();
                holder.favIcon = (ImageView) view.findViewById(R.id.favicon);
                holder.teamTitleName = (TextView) view.findViewById(R.id.team_list_title1);
                holder.teamNameSubTitle = (TextView) view.findViewById(R.id.team_list_title2);
                holder.teamListLayout = (LinearLayout) view.findViewById(R.id.teamlist_layout);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Team team = getItem(position);
            final ImageView favouriteEnabled = holder.favIcon;
            // The click listener is set on every bind, not only on inflation, because a recycled
            // row must capture the team and position it now shows.
            holder.favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
                        try {
                            // Only removal is offered from the favourites list
                            if (team.fav)
                                removeFavorite(team, favouriteEnabled, position);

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

            // Both branches set an image because a recycled row may still show the previous team's
            // star.
            if (team.fav)
                holder.favIcon.setImageResource(R.drawable.rated_star);
            else
                holder.favIcon.setImageResource(R.drawable.unrated_star);

            // Visibility is reset to VISIBLE before the check because a recycled row may have been
            // hidden by it. A team whose teamName is exactly "No Data" shows no star.
            holder.favIcon.setVisibility(View.VISIBLE);
            if (team.teamName.equals("No Data")) {
                holder.favIcon.setVisibility(View.GONE);

            }


            return view;
        }

    }

    /**
     * Sends a DELETE for the team's id, and on success the row leaves the list. Example:
     * user_id "u1" and team "t1" give ".../DeleteFavorite/u1/t1", with the access token as the
     * access_token query value.
     */
    public void removeFavorite(final Team team, final ImageView favouriteEnabled, final int position) {
        String url = DKGlobal.UNFAV_URL;
        String authToken = getActivity().getSharedPreferences("DKPrefsFile", 0).getString(
                "access_token", "");
        url = url.replace("@",
                getActivity().getSharedPreferences("DKPrefsFile", 0).getString("user_id", ""));
        url = url.replace("#", team.teamId);
        // The token goes in the query string here, not in an Authorization header as in getData.
        url += "?access_token=" + authToken;

        // A local dialog that shadows the field, so removing a favourite neither replaces nor
        // dismisses the list-load dialog.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait ...");
        pDialog.setCancelable(false);
        pDialog.show();

        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.DELETE, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
                // fav is cleared on the Team object before the row is dropped. position is the
                // index captured when the row was bound, and notifyDataSetChanged rebinds the
                // remaining rows so their listeners get the shifted indexes.
                setFavourite(team, false);
                favouriteEnabled.setImageResource(R.drawable.unrated_star);
                AppController.showToastFromAppcontroller("Favourite Removed");
                teamData.remove(position);
                ((ListViewAdapter) teamList.getAdapter()).notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
                // Older platforms report an error on an empty DELETE response; treat it as success
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    setFavourite(team, false);
                    favouriteEnabled.setImageResource(R.drawable.unrated_star);
                    AppController.showToastFromAppcontroller("Favourite Removed");
                    teamData.remove(position);
                    ((ListViewAdapter) teamList.getAdapter()).notifyDataSetChanged();
                } else {
                    // On newer platforms the favourite stays set and the row stays in the list.
                    AppController.showToastFromAppcontroller("Error Occured Please Try Again");
                }
            }
        });

        AppController.getInstance().addToRequestQueue(strReq, "Post_Create_Member");
    }

    private void setFavourite(Team team, boolean favourite) {
        team.fav = favourite;
    }

    private void setFavouriteId(Team team, int favId) {
        team.favID = favId;
    }

    /**
     * Takes the team at the clicked position from the adapter and passes its fields to
     * TeamMemberListActivity as extras; TEAM_GENDER carries genderId, which parseData filled from
     * raceCategory. Nothing opens without a connection.
     */
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DKPrefsFile", 0);
            Team team = ((ListViewAdapter) teamList.getAdapter()).getItem(position);
            Intent singleTeam = new Intent(getActivity(), TeamMemberListActivity.class);
            singleTeam.putExtra("team_id", team.teamId);
            singleTeam.putExtra("TEAM_NAME", team.teamName);
            singleTeam.putExtra("TEAM_GENDER", team.genderId);
            singleTeam.putExtra("teamCreator", team.teamCreator);
            singleTeam.putExtra("HEAD_COACH", team.coach);
            singleTeam.putExtra("boatSize", team.boatSize);
            singleTeam.putExtra("crew_config_id", team.configId);
            startActivity(singleTeam);
            // overridePendingTransition must be called right after startActivity to apply to that
            // launch, so this order has to stay.
            getActivity().overridePendingTransition(R.anim.left_to_right_dest,
                    R.anim.left_to_right_source);
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }
}
