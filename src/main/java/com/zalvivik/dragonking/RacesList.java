/*
 * Lists the races of one team, whose id, name and gender arrive as intent extras. onCreate starts
 * an asynchronous fetch, then binds an adapter over the raceData list, which the reply fills in
 * place. Tapping a row shows a toast with the row's text and opens CrewConfigs with that race's
 * id, and the New Race menu item passes the team extras on to CreateRaceCrew. A 401 or 404 reply
 * opens LoginActivity.
 */
package com.zalvivik.dragonking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Race;
import com.zalvivik.dragonking.utilities.DKGlobal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RacesList extends AppCompatActivity {

    List<Race> raceData;
    ListView raceList;
    ListViewAdapter racelistAdapter;
    ProgressBar mProgressView;
    String teamId;
    String teamName;
    String teamGender;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_races_list);

        raceList = (ListView) findViewById(R.id.race_list_view);
        mProgressView = (ProgressBar) findViewById(R.id.progress);
        raceData = new ArrayList<Race>();
        // team_id must be supplied, because getData puts it into the request URL.
        teamId = getIntent().getExtras().getString("team_id");
        teamName = getIntent().getExtras().getString("TEAM_NAME", "");
        teamGender = getIntent().getExtras().getString("TEAM_GENDER");
        // getData is called before the adapter exists. This works because Volley delivers the
        // reply later on the main thread, after onCreate has set the adapter.
        getData();
        racelistAdapter = new ListViewAdapter(this, raceData);
        raceList.setAdapter(racelistAdapter);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout layout = (LinearLayout) view;
                // The toast uses the cell's second child, while the race itself is read from the
                // adapter by position rather than from the view.
                TextView c = (TextView) layout.getChildAt(1);
                Toast.makeText(getBaseContext(), c.getText().toString(), Toast.LENGTH_SHORT).show();

                Race race = ((ListViewAdapter) raceList.getAdapter()).getItem(position);

                Intent k = new Intent(RacesList.this, CrewConfigs.class);
                k.putExtra("raceId", race.raceId);
                startActivity(k);

            }
        };
        raceList.setOnItemClickListener(itemClickListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_races_list, menu);
        return true;
    }

    /**
     * "New Race" opens CreateRaceCrew for this team.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_race) {
            Intent intent = new Intent(RacesList.this, CreateRaceCrew.class);
            intent.putExtra("team_id", teamId);
            intent.putExtra("TEAM_NAME", teamName);
            intent.putExtra("TEAM_GENDER", teamGender);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getData() {

        mProgressView.setVisibility(View.VISIBLE);

        // The team id replaces "#" in the URL template, and the access token is appended after it.
        String postUrl = DKGlobal.RACE_LIST_URL.replace("#", teamId)
                + getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("access_token", "");

        JsonArrayRequest racesRequest = new JsonArrayRequest(postUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("DK", response.toString());
                        parseData(response);
                        mProgressView.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("DK", "Error: " + error.getMessage());
                mProgressView.setVisibility(View.GONE);
                AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
                try {
                    // networkResponse is null for timeouts and lost connections. That throws here
                    // and is caught below.
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 404) {

                        // Pending requests tagged "Login" are cancelled only when no login is in
                        // progress.
                        if (!DKGlobal.LOGIN_IN_PROGRESS) {
                            AppController.getInstance().cancelPendingRequests("Login");
                        }
                        // No flags are set and this activity is not finished, so it stays on the
                        // back stack under LoginActivity.
                        RacesList.this.startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        );

        AppController.getInstance().addToRequestQueue(racesRequest, "Get_Members");
    }

    /**
     * Clearing through the adapter also empties raceData, since the adapter was built on that
     * list. Each race is then inserted at its index, so rows follow the array order; for example,
     * [{racename: "A", raceid: "7"}] gives one row, A with id 7.
     */
    private void parseData(JSONArray response) {
        try {
            ((ListViewAdapter) raceList.getAdapter()).clear();
            for (int i = 0; i < response.length(); i++) {
                JSONObject json = response.getJSONObject(i);
                String raceTitle = json.getString("racename");
                String raceId = json.getString("raceid");
                Race race = new Race(raceTitle, teamId, raceId);
                raceData.add(i, race);
            }

            ((ListViewAdapter) raceList.getAdapter()).notifyDataSetChanged();
        } catch (Exception exception) {
            // A missing racename or raceid ends the loop early; races parsed before it stay and
            // are still shown.
            exception.printStackTrace();
            ((ListViewAdapter) raceList.getAdapter()).notifyDataSetChanged();
        }

    }

    /**
     * Inflates race_list_cell only for new views and caches the two text views in a ViewHolder tag
     * for recycled ones.
     */
    private class ListViewAdapter extends ArrayAdapter<Race> {

        public ListViewAdapter(Context context, List<Race> races) {
            super(context, R.layout.race_list_cell, races);
        }

        private class ViewHolder {

            TextView raceTitle;
            TextView raceId;

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled convertView already carries its ViewHolder, so only fresh views are
            // inflated.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.race_list_cell, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.raceTitle = (TextView) convertView.findViewById(R.id.race_name);
                viewHolder.raceId = (TextView) convertView.findViewById(R.id.race_id);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Race race = getItem(position);

            viewHolder.raceTitle.setText(race.getName());
            viewHolder.raceId.setText(race.getId());
            // The title colour is set on every bind, so recycled rows get dark_black as well.
            viewHolder.raceTitle.setTextColor(getResources().getColor(R.color.dark_black));
            return convertView;
        }

    }
}
