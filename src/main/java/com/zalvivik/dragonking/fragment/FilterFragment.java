/*
 * Shows teams in a list with a star on each row and opens a team's member screen when a row is
 * tapped, provided the device is online. A long press starts a contextual action mode whose menu
 * action copies the checked team with a POST; on success it finishes the team list screens and
 * starts a fresh TeamListActivity on the previously selected tab. Tapping a row's star sends
 * either a favourite POST or an unfavourite DELETE, chosen by the team's fav flag, and a success
 * updates both that flag and the star image. Every request is queued on the app-wide AppController
 * and shows a progress dialog that its callbacks dismiss.
 */
package com.zalvivik.dragonking.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.zalvivik.dragonking.R;
import com.zalvivik.dragonking.TeamListActivity;
import com.zalvivik.dragonking.TeamMemberListActivity;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Team;
import com.zalvivik.dragonking.utilities.DKGlobal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
   /**
    * Bound in onCreateView; the click and action-mode handlers read rows through it.
    */
   ListView teamList;
    ActionMode mActionMode;

    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_team, container, false);
       teamList = (ListView) rootView.findViewById(R.id.team_list_view);
       preferences = getActivity().getSharedPreferences("pref",0);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, for example
     * after a configuration change.
     */
    public FilterFragment() {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The member screen opens only while a connection is reported; otherwise the user just
        // gets a toast.
        if(DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
            // Casting to ListViewAdapter means any other adapter on the list would throw
            // ClassCastException here; position i indexes the same list the adapter renders.
            Team team = ((ListViewAdapter)teamList.getAdapter()).getItem(i);
            // Each Team field travels as its own extra, and the keys mix styles (team_id,
            // HEAD_COACH, teamCreator), so renaming a key means the receiver no longer finds that
            // value under its old name.
            Intent intent1 = new Intent(getActivity(), TeamMemberListActivity.class);
            intent1.putExtra("team_id", team.teamId);
            intent1.putExtra("HEAD_COACH", team.coach);
            intent1.putExtra("teamCreator", team.teamCreator);
            intent1.putExtra("TEAM_NAME", team.teamName);
            intent1.putExtra("TEAM_GENDER", team.genderId);
            intent1.putExtra("boatSize", team.boatSize);
            intent1.putExtra("crew_config_id", team.configId);
            startActivity(intent1);
            // The animation pair only applies if this is called right after startActivity.
            getActivity().overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);

        }else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
       // The callback's menu action later reads the row checked on the next line.
       mActionMode = getActivity().startActionMode(new ActionBarCallBack());

        // Checking the row is what lets onActionItemClicked find the team through
        // getCheckedItemPosition; returning true consumes the long press, so onItemClick does not
        // also run.
        teamList.setItemChecked(i, true);
        return true;
    }

    /**
     * Drives the copy action bar: it inflates copy_team_menu, sets the title, and on any menu item
     * copies the checked team and closes the mode.
     */
    class ActionBarCallBack implements ActionMode.Callback{

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater menuInflater = actionMode.getMenuInflater();
            menuInflater.inflate(R.menu.copy_team_menu,menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed; only the title is set.
            actionMode.setTitle("Copy Selected Team");
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Reads the row marked checked in onItemLongClick and takes its Team from the list's
            // adapter at that position.
            int tp = teamList.getCheckedItemPosition();
            Team team = (Team) teamList.getItemAtPosition(tp);
            copyTeam(team.teamId);
            // The mode closes as soon as the request is queued; the copy result arrives later in
            // the Volley callbacks.
            actionMode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }
    }

    /**
     * Post method to copy team
     * @param teamId id of the team to copy
     */
    public void copyTeam(String teamId){
        // While offline nothing is sent; the user only gets a toast.
        if(DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())){
            // For this call the access token is carried in the URL, appended to COPY_TEAM_URL,
            // rather than in an Authorization header.
            String accessToken = getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE)
                    .getString("access_token", "");
            String url = DKGlobal.COPY_TEAM_URL+accessToken;

            // The JSON body becomes a single-key object, teamid, built from this map.
            Map postParam = new HashMap();
            postParam.put("teamid", teamId);

            // The dialog is final so that both callbacks can dismiss it, and it is shown before
            // the request is queued.
            final ProgressDialog pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            pDialog.show();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(postParam), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("DK", response.toString());
                    if (pDialog.isShowing())
                        pDialog.dismiss();

                    try {
                        // Only a true status refreshes the screens; a false status only closes the
                        // dialog, and a missing or non-boolean status throws into the catch below.
                        if(response.getBoolean("status")) {
                            // The tab is read from TeamListActivity's static field before that
                            // screen is finished, so the restarted list opens on the same tab.
                            int actionbarTab = TeamListActivity.selectedTab;

                            // act is a static handle to the running team list; finishing it keeps
                            // the pre-copy list from staying beneath the new one.
                            if(TeamListActivity.act != null) {
                                TeamListActivity.act.finish();
                            }
                            // finish() only schedules teardown, so the same activity can still
                            // start the new list below; a screen already left starts none.
                            if (getActivity() != null) {
                                getActivity().finish();
                                Intent intent1 = new Intent(getActivity(), TeamListActivity.class);
                                intent1.putExtra("tab_position", actionbarTab);
                                getActivity().startActivity(intent1);
                                getActivity().overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
                            }
                                // The toast goes through AppController, so it is shown whether or
                                // not the fragment is still attached.
                                AppController.showToastFromAppcontroller("Copied Successfully");

                        }



                    } catch (JSONException e) {
                        AppController.showToastFromAppcontroller("Error occured while copying...");
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any exception while dismissing or toasting is printed and swallowed, so it
                    // does not escape the callback.
                    try {
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        AppController.showToastFromAppcontroller("Error. Try Again ");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Only the content type is set here, since this request's token is already in
                    // the URL.
                    Map<String, String> headers = new HashMap();
                    headers.put("Content-Type","application/json; charset=utf-8");
                    return  headers;
                }
            };
            // The shared timeout is used with at most one retry, and the default backoff
            // multiplier lengthens the timeout for that retry.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DKGlobal.RETRY_POLICY_TIMEOUT,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjectRequest, "Post_Copy_Team");
        }else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }

    }

    /* ==== favourite CODE START==== */

    public void makeFavourite(final Team team,final ImageView favouriteEnabled) {
        // The body keys are TeamId and UserId, unlike the lowercase teamid used for copying; the
        // user id comes from DKPrefsFile.
        final String team_id = team.teamId;
        String user_id = getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE)
                .getString("user_id", "");
        String url = DKGlobal.FAV_URL;
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("TeamId", team_id);
        postParam.put("UserId", user_id);
        // Because the dialog is not cancelable, the back key cannot close it; only the callbacks
        // do.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait ...");
        pDialog.setCancelable(false);
        pDialog.show();

        // The POST sends TeamId and UserId as JSON, and authorization goes in the Bearer header
        // built by getHeaders below.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                new JSONObject(postParam),
                new Response.Listener<JSONObject>() {
                    boolean favAdded = false;
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog closes before parsing, so both the success and the
                        // missing-key paths leave no dialog showing.
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        try {
                            // Throws when the response carries no teamId
                            response.getString("teamId");
                                // Afterwards team.fav is true, so the next tap on this star takes
                                // the removeFavorite branch in getView's listener.
                                favouriteEnabled.setImageResource(R.drawable.rated_star);
                                setFavourite(team, true);
                                team.fav = true;
                                pDialog.hide();
                                AppController.showToastFromAppcontroller("Favourite Added Successfully");

                        } catch (JSONException e) {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                            // A reply without teamId counts as a failure and leaves fav and the
                            // star unchanged.
                            AppController.showToastFromAppcontroller("Error Occured Please Try Again");
                            e.printStackTrace();
                        }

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

            /**
             * Passing Access Token in the Header for Authorization
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read whenever Volley asks for headers, not when the request is
                // built, so the current stored value is sent.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                String auth = "Bearer " + AppController.getInstance().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE)
                        .getString("access_token", "");
                headers.put("Authorization", auth);
                return headers;
            }

        };
        // This is the same one-retry policy as the copy request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                DKGlobal.RETRY_POLICY_TIMEOUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "Post_Create_Member");
    }


    public void removeFavorite(final Team team, final ImageView favouriteEnabled){
        String teamId = team.teamId;
        String url = DKGlobal.UNFAV_URL;
        String user_id = getActivity().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE)
                .getString("user_id", "");
        // String.replace swaps every @ for the user id and every # for the team id; a template
        // shaped like base/@/#, with user 7 and team 12, becomes base/7/12.
        url = url.replace("@", user_id);
        url = url.replace("#", teamId);

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait ...");
        pDialog.setCancelable(false);
        pDialog.show();

            // A DELETE with no body; the reply text is ignored, so any response Volley delivers as
            // a success counts as removed.
            StringRequest stringRequest = new StringRequest(Request.Method.DELETE,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                                // Clearing fav makes the next tap on this star call makeFavourite
                                // again.
                                setFavourite(team, false);
                                favouriteEnabled.setImageResource(R.drawable.unrated_star);
                                 AppController.showToastFromAppcontroller("Favourite Removed");

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    // Older platforms report an error on an empty DELETE response; treat it as success
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        setFavourite(team, false);
                        favouriteEnabled.setImageResource(R.drawable.unrated_star);
                        AppController.showToastFromAppcontroller("Favourite Removed");
                    } else {
                        // On newer platforms, any error leaves the flag and star as they were.
                        AppController.showToastFromAppcontroller("Error Occured Please Try Again");
                    }
                }


            }){
                /**
                 * Passing Access Token in the Header for Authorization
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // This is the same Bearer header as the favourite POST, read from preferences
                    // on each call.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    String auth = "Bearer " + AppController.getInstance().getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE)
                            .getString("access_token", "");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest, "Post_Create_Member");
        }



    /**
     * The helpers write straight into the Team object the adapter holds, so the next getView for
     * that row draws the new star.
     */
    private void setFavourite(Team team,boolean b) {
        team.fav = b;
    }

    private void setFavouriteId(Team team, int favID) {
        team.favID = favID;
    }

    /*==== favourite CODE END==== */

    public class ListViewAdapter extends ArrayAdapter<Team>{


        /**
         * Every row uses activity_list_item, and teamObjects is the list that getItem reads from.
         */
        public ListViewAdapter(Context context, List<Team> teamObjects){
            super(context, R.layout.activity_list_item, teamObjects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A fresh row is inflated and its child views are looked up once; recycled rows take
            // them back from the ViewHolder stored as their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate( R.layout.activity_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.favIcon = (ImageView) convertView.findViewById(R.id.favicon);
                viewHolder.teamTitleName = (TextView) convertView.findViewById(R.id.team_list_title1);
                viewHolder.teamNameSubTitle = (TextView) convertView.findViewById(R.id.team_list_title2);
                viewHolder.teamListLayout = (LinearLayout) convertView.findViewById(R.id.teamlist_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Team team = getItem(position);

            final ImageView favouriteEnabled = viewHolder.favIcon;

            // The role is reread from preferences for every row; a missing role defaults to 1,
            // which shows the star.
            String roleId = getActivity().getSharedPreferences("DKPrefsFile",Context.MODE_PRIVATE)
                    .getString("role_id", "1");
            String user_id = getActivity().getSharedPreferences("DKPrefsFile",Context.MODE_PRIVATE)
                    .getString("user_id", "");
            // Roles 1 and 2 see the star; other roles get INVISIBLE, which keeps the icon's space
            // so the row layout does not shift.
            if(roleId.equals("1") || roleId.equals("2")) {
                viewHolder.favIcon.setVisibility(View.VISIBLE);
            }else {
                viewHolder.favIcon.setVisibility(View.INVISIBLE);
            }

            // A new listener is set on every bind because recycled rows serve other positions; it
            // captures this row's team and icon.
            viewHolder.favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
                        try {
                            // The current fav flag picks the request, so each tap asks the server
                            // for the opposite of what the star shows.
                            if(team.fav) {
                                removeFavorite( team,favouriteEnabled);
                            }else {
                                makeFavourite(team,favouriteEnabled);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
                    }
                }
            });


            viewHolder.teamTitleName.setText(team.teamnametitle1);
            viewHolder.teamNameSubTitle.setText(team.teamnametitle2);

            // The star is redrawn on every bind, since a recycled row may still show the previous
            // team's state.
            if(team.fav) {
                viewHolder.favIcon.setImageResource(R.drawable.rated_star);
            }else {
                viewHolder.favIcon.setImageResource(R.drawable.unrated_star);
            }
            // A placeholder team named No Data hides the star completely; because this runs after
            // the role check, GONE overrides VISIBLE for that row.
            if(team.teamName.equals("No Data"))
            {
                viewHolder.favIcon.setVisibility(View.GONE);
            }
            return convertView;

        }
        /**
         * Caches one row's child views so that getView does not look them up again for recycled
         * rows.
         */
        private class ViewHolder {
            TextView teamTitleName;
            TextView teamNameSubTitle;
            LinearLayout teamListLayout;
            ImageView favIcon;
        }
    }

}
