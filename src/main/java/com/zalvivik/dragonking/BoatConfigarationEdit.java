/*
 * Extends the drag-and-drop boat screen so that it reloads a saved crew. The base class's
 * parseData calls onMembersLoaded only after it has filled playerlist and set
 * myPlayerListAdapter1. This request therefore starts only once seat has members to move and an
 * adapter to refresh. The saved entries are then taken out of the members grid and put onto their
 * seats, and the same fields feed the save payload later.
 */
package com.zalvivik.dragonking;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.GridView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvivik.dragonking.adapter.PlayerListAdapter;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.utilities.DKGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by CrewConfigs and TeamMemberListActivity for a saved crew configuration (extra "crew_config_id").
 * Once the members are loaded it reads the saved configuration, fills its name and seats its
 * members; saving sends the configuration id so the server updates it.
 */
public class BoatConfigarationEdit extends BoatConfigaration {

    @Override
    void onMembersLoaded() {
        // crewId replaces "#" in the path. Unlike the base class's requests, the token goes in an
        // Authorization Bearer header rather than in the query string.
        JsonObjectRequest req = new JsonObjectRequest(DKGlobal.CREW_MEMBER_LIST_URL.replace("#", crewId), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("DK", response.toString());
                        try {
                            configurationName.setText(response.getString("crewconfigurationname"));
                            // These overwrite the team and race ids read from the intent, so a
                            // later save sends the saved configuration's values.
                            teamId = response.getString("teamid");
                            raceId = response.getString("raceid");
                            JSONArray seats = response.getJSONArray("membersData");
                            for (int i = 0; i < seats.length(); i++) {
                                // Entries are seated in array order. A missing key in any entry
                                // throws, and the catch below skips every entry after it.
                                seat(seats.getJSONObject(i).getString("id"), seats.getJSONObject(i).getString("position"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("DK", "Error: " + error.getMessage());
                AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences settings = getSharedPreferences("DKPrefsFile", MODE_PRIVATE);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + settings.getString("access_token", ""));
                return headers;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(DKGlobal.RETRY_POLICY_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, "Get_Members");
    }

    /**
     * Moves the member with this id from the members grid onto the seat tagged with the position.
     */
    private void seat(String memberId, String position) {
        // "DF" and "DB" pick the drummer grids; any other position is matched against the
        // side-seat tags. For example, "3L" matches mViews index 4 (1L, 1R, 2L, 2R, 3L). With no
        // match, seat stays null and the member remains in the members grid.
        GridView seat = position.equals("DF") ? gvFront : position.equals("DB") ? gvBack : null;
        for (GridView g : mViews) {
            if (g.getTag().equals(position)) {
                seat = g;
            }
        }
        for (Member m : playerlist) {
            if (seat != null && m.getMemberId().equals(memberId)) {
                // Removing during the for-each is followed straight away by return, so iteration
                // never continues over the changed list. Only the first member with that id is
                // seated.
                playerlist.remove(m);
                m.setAdded(true);
                ((PlayerListAdapter) seat.getAdapter()).getList().add(m);
                ((PlayerListAdapter) seat.getAdapter()).notifyDataSetChanged();
                myPlayerListAdapter1.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    JSONObject getCrewParams() {
        JSONObject obj = super.getCrewParams();
        try {
            // If this put throws, the payload is still returned, just without the configuration
            // id.
            obj.put("crewconfigurationid", crewId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
