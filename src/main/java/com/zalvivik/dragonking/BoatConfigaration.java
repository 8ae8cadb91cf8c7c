/*
 * Lets the user seat team members in a dragon boat by drag and drop and save the seating as a crew
 * configuration. getData fetches the members with Volley, and parseData fills the members grid and
 * then calls the onMembersLoaded hook. A long click starts a drag that carries a PassObject, and
 * the drop listener on each seat container moves the member between the adapters' lists, sending
 * any displaced occupant back to playerlist. The balance button swaps the contents of left and
 * right seats, and the save button builds JSON from every seat grid and POSTs it with the stored
 * access token.
 */
package com.zalvivik.dragonking;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvivik.dragonking.adapter.PlayerListAdapter;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.utilities.DKGlobal;
import com.zalvivik.dragonking.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoatConfigaration extends AppCompatActivity {


    /**
     * Adapter of the members grid. It is null until parseData sets it after the members request
     * returns, and the drop handler refreshes it when a seat's occupant is sent back.
     */
    PlayerListAdapter myPlayerListAdapter1;

    /**
     * Reassigned for every row in onCreate, so afterwards it holds the adapter of the last
     * right-side seat, 10R.
     */
    PlayerListAdapter myPlayerListAdapter2;
    public static boolean Debugging = false;
    // Debugging tag
    public static final String LOGD = "dragon_king";

    /**
     * Members who are not seated, rebuilt by parseData from the response. It is also the list
     * behind the members grid's adapter, so a displaced seat occupant added here shows up there.
     */
    List<Member> playerlist;
    List<Member> boatpos;
    /**
     * Backing lists of the front (DF) and back (DB) single-seat grids; the drop handler keeps each
     * one to one member at most.
     */
    List<Member> frontdrummer;
    List<Member> backdrummer;
    PlayerListAdapter playerback;
    PlayerListAdapter playfront;
    GridView gvFront;
    GridView gvBack;
    /**
     * Side-seat grids in row order 1L, 1R, 2L, 2R … 10R. getCrewParams walks this list, so its order
     * is the order of the saved members.
     */
    ArrayList<GridView> mViews = new ArrayList<>();
    GridView gridView1;
    LinearLayoutGridView grid1;
    LinearLayoutGridView grid2;
    LinearLayoutGridView front;
    LinearLayoutGridView back;
    /**
     * Read from configurationName by createBoatConfig just before getCrewParams puts it into the
     * request body.
     */
    String configName;
    String crewId;
    EditText configurationName;
    String teamName;
    String raceId;
    String teamId;
    String teamGender;
    /**
     * Compared with DKGlobal.BOAT_SMALL only to choose the background; the number of seat rows
     * does not depend on it.
     */
    int boatSize;
    TextView prompt;


    //start the drag
    AdapterView.OnItemLongClickListener myOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
            final Member p = (Member) parent.getItemAtPosition(position);
            // The list returned by the adapter's getList travels with the drag, so the drop
            // handler can remove the member from the grid it came from.
            List<Member> l = ((PlayerListAdapter) parent.getAdapter()).getList();
            PassObject passObject = new PassObject(view, p, l);
            // The clip data is empty; the member and its source travel as the drag's local state,
            // which getLocalState returns at ACTION_DROP.
            view.startDrag(ClipData.newPlainText("", ""), // data to be dragged
                    new View.DragShadowBuilder(view.findViewById(R.id.rowImageView)), // drag shadow
                    passObject, // passing data object
                    0); // no needed flags
            // Returning true consumes the long click, so the item-click toast does not fire as
            // well.
            return true;
        }
    };


    /**
     * Evens out the weight of the left and right side seats: swaps the contents of the left and
     * right seat (an empty seat weighs 0) that most reduce the difference, until no swap helps.
     */
    private void balanceBoat() {
        while (true) {
            // diff is the left total minus the right total: even indices in mViews are L seats,
            // odd indices are R seats.
            float diff = 0;
            for (int i = 0; i < mViews.size(); i++) {
                diff += (i % 2 == 0) ? seatWeight(mViews.get(i)) : -seatWeight(mViews.get(i));
            }
            int bestLeft = -1, bestRight = -1;
            float best = Math.abs(diff);
            for (int l = 0; l < mViews.size(); l += 2) {
                for (int r = 1; r < mViews.size(); r += 2) {
                    // Swapping left weight a with right weight b changes diff by -2(a - b).
                    // Example: 1L 80, 2L 70, 1R 60, 2R 50 gives diff 40. Swapping 1L with 1R gives
                    // |40 - 2*20| = 0, the best pair, and the next pass finds no swap that helps.
                    float after = Math.abs(diff - 2 * (seatWeight(mViews.get(l)) - seatWeight(mViews.get(r))));
                    // A swap must cut |diff| by more than 0.01. Because each accepted swap lowers
                    // it by at least that much, the loop ends, and swaps between equal weights are
                    // never made.
                    if (after + 0.01f < best) {
                        best = after;
                        bestLeft = l;
                        bestRight = r;
                    }
                }
            }
            if (bestLeft < 0) {
                break;
            }
            List<Member> left = ((PlayerListAdapter) mViews.get(bestLeft).getAdapter()).getList();
            List<Member> right = ((PlayerListAdapter) mViews.get(bestRight).getAdapter()).getList();
            // The left contents are copied first, because clearing left would otherwise lose them
            // before they reach right. Swapping an empty seat with a filled one moves that member
            // across.
            List<Member> moved = new ArrayList<Member>(left);
            left.clear();
            left.addAll(right);
            right.clear();
            right.addAll(moved);
        }
        // The grids are refreshed once, after all swaps are done.
        for (GridView g : mViews) {
            ((PlayerListAdapter) g.getAdapter()).notifyDataSetChanged();
        }
    }

    private float seatWeight(GridView seat) {
        List<Member> list = ((PlayerListAdapter) seat.getAdapter()).getList();
        // An empty seat, or one whose first member's weight does not pass Utilities.checkForNull,
        // counts as 0. Only index 0 is read because a seat holds one member.
        return (list.isEmpty() || !Utilities.checkForNull(list.get(0).getWeight())) ? 0 : list.get(0).getWeightFloat();
    }

    View.OnDragListener myOnDragListener = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {

            // areaName only labels the log lines; a view that matches none of the compared fields
            // logs as unknown.
            String areaName = "unknown";
            if (v == grid1) {
                areaName = "Players list";
            } else if (v == grid2) {
                areaName = "Boat list";
            } else if (v == front) {
                areaName = "Boat front";
            } else if (v == back) {
                areaName = "Boat back";
            }

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    Log.d(LOGD, "ACTION_DRAG_STARTED: " + areaName + "\n");

                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.d(LOGD, "ACTION_DRAG_ENTERED: " + areaName + "\n");

                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    Log.d(LOGD, "ACTION_DRAG_EXITED: " + areaName + "\n");

                    break;

                case DragEvent.ACTION_DROP:
                    Log.d(LOGD, "ACTION_DROP: " + areaName + "\n");
                    // Local state set by the long-click listener. obj.view is the dragged row, and
                    // its parent is the source GridView.
                    PassObject obj = (PassObject) event.getLocalState();
                    View view = obj.view;
                    Member player = obj.player;
                    List<Member> srcList = obj.srcList;
                    GridView from = (GridView) view.getParent();

                    PlayerListAdapter adapter = (PlayerListAdapter) from.getAdapter();
                    LinearLayoutGridView target = (LinearLayoutGridView) v;
                    // A drop anywhere but the members grid checks the member's position against
                    // the target's tag, such as "3L", "DF" or "DB". A member whose position is not
                    // "B" and differs from the tag gets a toast, but the drop still goes ahead.
                    if (!(target == grid1)) {
                        if (!target.getTag().equals(player.getPos()) && !player.getPos().equals("B")) {
                            Toast.makeText(getApplicationContext(), "Member is a " + player.getPos() + " paddler", Toast.LENGTH_SHORT).show();
                        }
                    }
                    PlayerListAdapter targetadapter = (PlayerListAdapter) target.gridView.getAdapter();
                    List<Member> dstList = targetadapter.getList();
                    // The member leaves the source list. They are also taken out of the
                    // destination list, so dropping onto the same place does not leave two copies.
                    removeItemToList(srcList, player);
                    removeItemToList(dstList, player);
                    // Seated members are marked added; members returned to the members grid are
                    // not.
                    player.setAdded(target != grid1);

                    if (dstList != null) {
                        // A seat holds one member. Its current occupant at index 0 goes back to
                        // playerlist, no longer added, and the seat is emptied before the new member is added.
                        // Dropped on the members grid, the player is just marked not added.
                        if (!targetadapter.isEmpty()) // if the boat already have a player
                        {
                            if (target != grid1) {
                                dstList.get(0).setAdded(false);
                                addItemToList(playerlist, dstList.get(0));
                                myPlayerListAdapter1.notifyDataSetChanged();
                                dstList.clear();
                            } else
                                player.setAdded(false);
                        }
                    }

                    // Runs for every drop, so a seat ends up with just the new member, and the
                    // members grid gains it at its end.
                    addItemToList(dstList, player);
                    // Both the source and the target adapters are refreshed; when they are the
                    // same grid, that grid is refreshed twice.
                    adapter.notifyDataSetChanged();
                    targetadapter.notifyDataSetChanged();
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // Falls through to default, so nothing else is done when the drag ends.
                    Log.d(LOGD, "ACTION_DRAG_ENDED: " + areaName + "\n");

                default:
                    break;
            }

            // Returning true for every event, including ACTION_DRAG_STARTED, keeps this view
            // receiving the rest of the drag.
            return true;
        }

    };

    // Show the player name
    AdapterView.OnItemClickListener listOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String name = ((Member) parent.getItemAtPosition(position)).getTitle();
            Toast.makeText(BoatConfigaration.this, name, Toast.LENGTH_SHORT).show();
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_crew);
        this.getSupportActionBar().setTitle("Dragon King Boat");
        // TeamMemberListActivity puts "crew_config_id" and CreateRaceCrew "raceId"; the other is null.
        crewId = getIntent().getExtras().getString("crew_config_id");
        raceId = getIntent().getExtras().getString("raceId");
        // The launching intent must carry extras, because getExtras() returns null when it has
        // none and each of these calls would then throw. boatSize is 0 when it is missing.
        teamId = getIntent().getExtras().getString("team_id");
        teamGender = getIntent().getExtras().getString("TEAM_GENDER");
        boatSize = getIntent().getExtras().getInt("boatSize");

        LinearLayout layout = (LinearLayout) findViewById(R.id.shipView);

        if (boatSize == DKGlobal.BOAT_SMALL) {
            layout.setBackground(getResources().getDrawable(R.drawable.ship_view_22));
        }

        boatpos = new ArrayList<Member>(1);
        frontdrummer = new ArrayList<Member>(1);
        backdrummer = new ArrayList<Member>(1);

        // Shared by the back and front containers: a height of 0 with weight 2 lets the vertical
        // parent size them by weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), 0);
        params.weight = 2;

        LinearLayoutGridView backLayout = new LinearLayoutGridView(this);
        backLayout.setOrientation(LinearLayout.VERTICAL);
        backLayout.setLayoutParams(params);
        backLayout.setGravity(Gravity.CENTER);
        // The container's tag is what the drop handler compares with the member's position.
        // gvBack's tag "DB" is what getCrewParams saves as the position.
        backLayout.setTag("DB");


        gvBack = new GridView(this);
        gvBack.setLayoutParams(new AbsListView.LayoutParams(50, 50));
        gvBack.setBackgroundColor(Color.WHITE);
        gvBack.setNumColumns(1);
        gvBack.setTag("DB");
        gvBack.setGravity(Gravity.CENTER_HORIZONTAL);


        playerback = new PlayerListAdapter(this, backdrummer, false);
        gvBack.setAdapter(playerback);

        gvBack.setOnItemClickListener(listOnItemClickListener);
        gvBack.setOnItemLongClickListener(myOnItemLongClickListener);

        backLayout.setOnDragListener(myOnDragListener);

        backLayout.setGridView(gvBack);
        backLayout.addView(gvBack);
        // Added before the rows, so the back seat sits at the top of the boat view; the front
        // seat, added after the rows, sits at the bottom.
        layout.addView(backLayout);


        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int leftcounter = 0;
        GridView gridView2 = null;
        GridView gridView3 = null;
        // Ten rows, each with a left and a right seat, give the twenty side seats in mViews.
        for (int i = 0; i < 10; i++) {

            View view = inflater.inflate(R.layout.single_pos_player, null);
            LinearLayoutGridView lg1 = (LinearLayoutGridView) view.findViewById(R.id.left_drm_llg);
            LinearLayoutGridView lg2 = (LinearLayoutGridView) view.findViewById(R.id.right_drm_llg);
            gridView2 = (GridView) view.findViewById(R.id.left_drm_gv);
            gridView3 = (GridView) view.findViewById(R.id.right_drm_gv);

            // These tags, 1L to 10R, are the positions that getCrewParams saves.
            gridView2.setTag((i + 1) + "L");
            gridView3.setTag((i + 1) + "R");
            mViews.add(gridView2);
            mViews.add(gridView3);

            ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) gridView2.getLayoutParams();
            ViewGroup.MarginLayoutParams marginParams3 = (ViewGroup.MarginLayoutParams) gridView3.getLayoutParams();

            // margins grow towards the middle of the boat, then shrink again
            if (i <= 5) {
                // For i from 0 to 5 the inner margin is 3, 6, …, 18, and leftcounter reaches 6.
                // For i from 6 to 9, leftcounter drops to 5, 4, 3, 2, giving margins of 12, 9, 6,
                // 3.
                marginParams2.setMargins(0, 0, ((i + 1) * 3), 0);
                marginParams3.setMargins(((i + 1) * 3), 0, 0, 0);
                leftcounter++;
            } else {
                leftcounter--;
                marginParams2.setMargins(0, 0, (leftcounter - 1) * 3, 0);
                marginParams3.setMargins((leftcounter - 1) * 3, 0, 0, 0);
            }
            // Every seat gets its own adapter over a new list, so moving a member touches only
            // that seat.
            PlayerListAdapter myPlayerAdapter2 = new PlayerListAdapter(this, new ArrayList<Member>(1), false);
            myPlayerListAdapter2 = new PlayerListAdapter(this, new ArrayList<Member>(1), false);
            gridView2.setAdapter(myPlayerAdapter2);

            gridView2.setOnItemClickListener(listOnItemClickListener);
            gridView2.setOnItemLongClickListener(myOnItemLongClickListener);

            // The drag listener sits on the row's LinearLayoutGridView, not on the GridView.
            // setGridView lets the drop handler reach the grid's adapter through target.gridView.
            lg1.setOnDragListener(myOnDragListener);

            lg1.setGridView(gridView2);

            gridView3.setAdapter(myPlayerListAdapter2);

            gridView3.setOnItemClickListener(listOnItemClickListener);
            gridView3.setOnItemLongClickListener(myOnItemLongClickListener);

            lg2.setOnDragListener(myOnDragListener);
            lg2.setGridView(gridView3);
            layout.addView(view);

        }

        LinearLayoutGridView frontLayout = new LinearLayoutGridView(this);
        frontLayout.setOrientation(LinearLayout.VERTICAL);
        frontLayout.setLayoutParams(params);
        frontLayout.setGravity(Gravity.CENTER);
        frontLayout.setTag("DF");

        gvFront = new GridView(this);
        gvFront.setLayoutParams(new AbsListView.LayoutParams(50, 50));
        gvFront.setGravity(Gravity.CENTER);
        gvFront.setNumColumns(1);
        gvFront.setTag("DF");
        gvFront.setBackgroundColor(Color.WHITE);

        playfront = new PlayerListAdapter(this, frontdrummer, false);
        gvFront.setAdapter(playfront);

        gvFront.setOnItemClickListener(listOnItemClickListener);
        gvFront.setOnItemLongClickListener(myOnItemLongClickListener);

        frontLayout.setOnDragListener(myOnDragListener);

        frontLayout.setGridView(gvFront);
        frontLayout.addView(gvFront);
        layout.addView(frontLayout);


        // The members grid gets its adapter only in parseData, after the request started by
        // getData returns.
        gridView1 = (GridView) findViewById(R.id.gridview1);

        grid1 = (LinearLayoutGridView)

                findViewById(R.id.member_list);
        grid1.setOnDragListener(myOnDragListener);
        grid1.setGridView(gridView1);
        configurationName = (EditText)

                findViewById(R.id.config_name);
        // Starts the asynchronous members request. Volley delivers responses on the main thread,
        // so the listeners below are attached before any response can arrive.
        getData();

        gridView1.setOnItemClickListener(listOnItemClickListener);
        gridView1.setOnItemLongClickListener(myOnItemLongClickListener);

        Button button = (Button) findViewById(R.id.balance_weight);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balanceBoat();
            }
        });

        findViewById(R.id.save_crew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBoatConfig();
            }
        });
    }


    /**
     * Scales the whole source bitmap into 50 by 50 and clips it to a circle: the center is (50 -
     * 1) / 2 = 24.5, and the radius is 50 / 2 = 25 by integer division.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = 50;
        int targetHeight = 50;
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();

        float center = ((float) targetWidth - 1) / 2;

        float radius = Math.min(targetWidth, targetHeight) / 2;

        path.addCircle(center,
                center,
                radius,
                Path.Direction.CCW);

        // The clip must be set before drawing; pixels outside the circle stay transparent in the
        // new ARGB_8888 bitmap.
        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()),
                new Rect(0, 0, targetWidth, targetHeight), null);

        return targetBitmap;
    }

    /**
     * Builds the save body {crewconfigurationname, raceid, teamid, membersData}. membersData holds
     * one {id, position} per filled seat: side seats in mViews order, then the front (DF), then
     * the back (DB); empty seats are skipped. configName must already be set, which
     * createBoatConfig does.
     */
    JSONObject getCrewParams() {
        JSONObject obj = new JSONObject();

        JSONArray membersData = new JSONArray();
        Member member = null;
        for (int i = 0; i < mViews.size(); i++) {
            JSONObject mObject = new JSONObject();
            GridView g = mViews.get(i);
            PlayerListAdapter p = (PlayerListAdapter) g.getAdapter();
            if (p.getList().size() != 0) {
                // Only index 0 is saved, since a seat holds one member.
                member = (Member) p.getItem(0);
                try {
                    mObject.put("id", member.getMemberId());
                    mObject.put("position", g.getTag());
                    membersData.put(mObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        JSONObject frontObject = new JSONObject();
        if (playfront.getList().size() != 0) {
            member = (Member) playfront.getItem(0);
            try {
                frontObject.put("id", member.getMemberId());
                frontObject.put("position", gvFront.getTag());
                membersData.put(frontObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (playerback.getList().size() != 0) {
            JSONObject backObject = new JSONObject();
            member = (Member) playerback.getItem(0);
            try {
                backObject.put("id", member.getMemberId());
                backObject.put("position", gvBack.getTag());
                membersData.put(backObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        try {
            obj.put("crewconfigurationname", configName);
            obj.put("raceid", raceId);
            obj.put("teamid", teamId);
            obj.put("membersData", membersData);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return obj;
    }

    public void createBoatConfig() {

        configName = configurationName.getText().toString();
        // An empty name stops here with an error on the field, and no request is sent; a name made
        // only of spaces passes.
        if (configName.equals("")) {
            configurationName.setError("Please Enter Configuration Name");
        } else {


            JSONObject crewParams = getCrewParams();
            SharedPreferences settings = getSharedPreferences("DKPrefsFile", 0);
            // The token saved under access_token; when there is none, an empty string is sent.
            String accesstoken = settings.getString("access_token", "");

            String urlSaveTeam = DKGlobal.CREW_CONFIG_URL + "?access_token=" + accesstoken;

            JsonObjectRequest saveRequest = new JsonObjectRequest(Request.Method.POST,
                    urlSaveTeam, crewParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The response body is only logged; nothing in it is read.
                    Log.d("Response", jsonObject.toString());
                    // A team's crew (started with its gender) closes the team's members screen
                    // and reloads the tab of that gender; a race crew has no team screen to update.
                    if (Utilities.checkForNull(teamGender)) {
                        AppController.setFirstCrewCreated(true);
                        AppController.setFirstCrewGender(teamGender);
                        AppController.setUpdatedTeamMember(true);
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        VolleyLog.d("DK", "Error: " + error.getMessage());
                        if (error.networkResponse != null) {
                            int status = error.networkResponse.statusCode;
                        }
                        // Every failure shows the same toast, whatever the status code.
                        AppController.showToastFromAppcontroller("Error. Please Try Again..");

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headerRequest = new HashMap<String, String>();
                    headerRequest.put("Content-Type", "application/json; charset=utf-8");
                    return headerRequest;
                }

            };
            // Uses the timeout from DKGlobal.RETRY_POLICY_TIMEOUT with Volley's default retry
            // count and backoff multiplier.
            saveRequest.setRetryPolicy(new DefaultRetryPolicy(DKGlobal.RETRY_POLICY_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            // The tag lets the queue cancel this request by name.
            AppController.getInstance().addToRequestQueue(saveRequest, "Post_Create_Race");
        }

    }

    private boolean addItemToList(List<Member> list, Member player) {

        // Appends at the end without checking for duplicates, which is why the drop handler
        // removes the member from the target first.
        return list.add(player);


    }

    private boolean removeItemToList(List<Member> list, Member player) {
        // Removes the first element equal to player; it returns false and changes nothing when
        // there is none.
        return list.remove(player);
    }

    private void getData() {
        // crewId, or the team id when there is no crew yet, replaces "#" in the path, and the token
        // is sent as the access_token query value.
        String urlGetMembers = DKGlobal.CREW_CONFIG_MEMBERS_URL.replace("#", Utilities.checkForNull(crewId) ? crewId : teamId);

        SharedPreferences settings = getSharedPreferences("DKPrefsFile", 0);
        String accesstoken = settings.getString("access_token", "");

        urlGetMembers += "?access_token=" + accesstoken;
        // A GET request. Volley delivers the response on the main thread, where parseData touches
        // the views.
        JsonArrayRequest req = new JsonArrayRequest(urlGetMembers, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("DK", response.toString());
                parseData(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("DK", "Error: " + error.getMessage());
                AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
                try {

                    // With no network response, such as on a timeout, this dereference throws and
                    // the catch absorbs it, so only the toast appears. A 401 or 404 opens
                    // LoginActivity, and pending Login requests are cancelled first unless
                    // DKGlobal.LOGIN_IN_PROGRESS is set.
                    if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 404) {
                        if (!DKGlobal.LOGIN_IN_PROGRESS) {
                            AppController.getInstance().cancelPendingRequests("Login");
                        }
                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(loginIntent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, "Get_Members");

    }

    private void parseData(JSONArray array) {
        String preference = "";
        // A new list on each call, so a second call replaces the members grid's contents through a
        // fresh adapter.
        playerlist = new ArrayList<Member>();

        try {

            // Any missing key throws a JSONException, which the catch below takes. That abandons
            // the whole parse before the adapter is set, leaving the members grid without
            // contents.
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                String playerName = c.getString("FirstName") + " " + c.getString("LastName");
                String playerId = c.getString("id");
                String checkStatus = c.getString("status");

                String side = c.getString("PreferedSide");
                String id = c.getString("id");

                // "PreferedSide" "0" maps to "L" and "1" to "R". Any other value becomes "B".
                switch (side) {
                    case "0":
                        preference = "L";
                        break;
                    case "1":
                        preference = "R";
                        break;

                    default:
                        preference = "B";
                        break;
                }

                String weight = c.getString("Weight");

                // Only members whose status string is exactly "true" are listed; the others are
                // read and dropped.
                if (checkStatus.equals("true")) {
                    String playerImage = c.getString("Photo");
                    Member player = new Member(playerImage, playerName, playerId, checkStatus, preference, weight, id);
                    playerlist.add(player);
                }
            }
            myPlayerListAdapter1 = new PlayerListAdapter(this, playerlist, true);
            gridView1.setAdapter(myPlayerListAdapter1);
            // Called only after the adapter is set, so the hook can move members out of playerlist
            // and onto seats.
            onMembersLoaded();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the members grid is filled; BoatConfigarationEdit seats the saved crew here.
     */
    void onMembersLoaded() {
    }

    static class ViewHolder {
        public ImageView icon;
        public TextView text;
        public TextView pos;
        public Member player;
    }

    /**
     * Drag local state passed from the long-click listener to the drop handler: the dragged row,
     * its member, and the list of the grid it came from.
     */
    class PassObject {
        View view;
        Member player;
        List<Member> srcList;

        PassObject(View v, Member p, List<Member> l) {
            view = v;
            player = p;
            srcList = l;
        }
    }
}
