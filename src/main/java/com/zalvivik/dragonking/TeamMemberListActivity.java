/*
 * Shows the active members of one team in a list, loaded from the server by the team id passed in
 * the intent extras, and lets the user open a member's profile, add members, open the race crew
 * screen or print a roster. onCreate reads the extras and calls getData, which queues a Volley
 * request with a bearer token; the response goes to parseData, which fills memberData and
 * memberPresent. memberData is the same list the ListViewAdapter renders, so every change to it is
 * followed by notifyDataSetChanged. onResume reloads the list when AppController flags show that
 * another screen changed a member or profile. Printing builds an HTML table from memberData, loads
 * it into a WebView, and starts the print job from onPageFinished.
 */
package com.zalvivik.dragonking;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.floatingicon.floatingButton;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.utilities.DKGlobal;
import com.zalvivik.dragonking.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is also the list's item click listener, so a tap on a row is handled by onItemClick
 * below.
 */
public class TeamMemberListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView memberList;
    /**
     * This is the list given to ListViewAdapter in onCreate. ArrayAdapter keeps the list it is
     * given, so adapter.clear() and the add calls in parseData change this one list. The adapter
     * has to be notified after each change.
     */
    List<Member> memberData;
    /**
     * Holds only the most recent progress dialog. getData replaces it on each load, and both
     * Volley callbacks dismiss whichever dialog it refers to when they run.
     */
    ProgressDialog pDialog;
    /**
     * Team id from the "team_id" extra, which has no default and so may be null. It is put into
     * the members URL and forwarded to the race crew and add-member screens.
     */
    String temaId;
    String teamName;
    String teamGender;
    /**
     * User ids of the members parseData kept, in response order. They are passed as MEMBER_PRESENT
     * to the add-member screen.
     */
    ArrayList<String> memberPresent;
    ImageLoader mImageloader;
    NetworkImageView mNetworkImageview;
    /**
     * Read from the "boatSize" int extra, 0 when absent. It is only forwarded to the race crew
     * screens.
     */
    int boatsize;
    floatingButton raceCrew ;
    /**
     * Crew config id from the "crew_config_id" extra. An empty value or the text "null" means no
     * race crew exists yet. That picks the create image and BoatConfigaration; any other value
     * picks the edit image and BoatConfigarationEdit.
     */
    String boatConfigId ;
    /**
     * headCoach and teamCreater come from extras that default to "". They are compared with the
     * stored user id to decide who gets the edit images and the menu.
     */
    String headCoach ;
    String teamCreater ;
    /**
     * Read from preference "club_name" with default "Not Set". printDocument normalises it before
     * writing it into the roster header.
     */
    String clubName;
    /**
     * Set to this activity in onCreate; the adapter passes it to Picasso when loading row photos.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_member_list);
        context = this;
        ActionBar actionBar = getSupportActionBar();

        memberList = (ListView) findViewById(R.id._team_member_list_view);
        memberData = new ArrayList<>();
        memberPresent = new ArrayList<>();

        // setting list adapter
        memberList.setAdapter(new ListViewAdapter(this, memberData));
        // Row taps go to onItemClick. The divider is removed by setting it to null and its height
        // to 0.
        memberList.setOnItemClickListener(this);
        memberList.setDivider(null);
        memberList.setDividerHeight(0);
        mImageloader = AppController.getInstance().getImageLoader();

        // Every extra except "team_id" and "boatSize" falls back to "", so the string checks below
        // never see null from these.
        temaId = getIntent().getExtras().getString("team_id");
        teamName = getIntent().getExtras().getString("TEAM_NAME", "");
        teamGender = getIntent().getExtras().getString("TEAM_GENDER", "");
        boatConfigId = getIntent().getExtras().getString("crew_config_id", "");
        boatsize = getIntent().getExtras().getInt("boatSize", 0);
        headCoach = getIntent().getExtras().getString("HEAD_COACH", "");
        teamCreater = getIntent().getExtras().getString("teamCreator", "");
        // Preferences file "DKPrefsFile" is shared with the role, user id and access token reads
        // elsewhere in this class.
        SharedPreferences sp = getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE);
        clubName = sp.getString("club_name","Not Set");
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // An empty TEAM_NAME extra gives the fixed title "Team Members List" instead.
        if (!teamName.equals("")) {
            actionBar.setTitle(teamName);
        } else {
            actionBar.setTitle("Team Members List");
        }
        // The request is asynchronous, so the rest of onCreate runs while the list is still empty;
        // parseData fills it later.
        getData(temaId);

        SharedPreferences sp1 = getSharedPreferences("DKPrefsFile", MODE_PRIVATE);

        // With no stored role the value is "3". That fails both role tests below, so such a user
        // passes only when their user id equals teamCreater.
        String roleId = sp1.getString("role_id", "3");
        Button raceCrew = (Button) findViewById(R.id.team_member_race_crew);
        String userId = sp1.getString("user_id", "");
        // Editors are role "1", role "2" when the user is the head coach, or the team creator. For
        // example, role "2" with a user id equal to neither headCoach nor teamCreater gets
        // view_race_crew. An empty stored user id equals an empty HEAD_COACH or teamCreator extra,
        // since all of them default to "".
        if(roleId.equals("1") || (roleId.equals("2") && userId.equals(headCoach)) || userId.equals(teamCreater)){
            // No crew config yet means create_race_crew_logo; an existing one means
            // create_race_crew_logo_edit_2.
            if(boatConfigId.equals(null) || boatConfigId.equals("null") || boatConfigId.equals("")){
                // Up to and including Jelly Bean the older setBackgroundDrawable is used; later
                // versions use setBackground. Every branch below repeats this split.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    raceCrew.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_race_crew_logo));
                } else {
                    raceCrew.setBackground(getResources().getDrawable(R.drawable.create_race_crew_logo));
                }

            }else{
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    raceCrew.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_race_crew_logo_edit_2));
                } else {
                    raceCrew.setBackground(getResources().getDrawable(R.drawable.create_race_crew_logo_edit_2));
                }

            }
        }else{
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                raceCrew.setBackgroundDrawable(getResources().getDrawable(R.drawable.view_race_crew));
            } else {
                raceCrew.setBackground(getResources().getDrawable(R.drawable.view_race_crew));
            }

        }

        // The click handler does not check the role. Whatever image the button shows, the target
        // screen depends only on whether a crew config exists.
        raceCrew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a toast is shown and no screen opens.
                if (DKGlobal.isConnectingToInternet(getApplicationContext())) {
                    Intent intent;
                    if (boatConfigId.equals(null) || boatConfigId.equals("null") || boatConfigId.equals("")) {
                        intent = new Intent(getApplicationContext(), BoatConfigaration.class);
                    } else {
                        intent = new Intent(getApplicationContext(), BoatConfigarationEdit.class);
                    }
                    // The team context is forwarded under the same keys this screen reads, so the
                    // crew screens receive identical values.
                    intent.putExtra("crew_config_id", boatConfigId);
                    intent.putExtra("team_id", temaId);
                    intent.putExtra("TEAM_NAME", teamName);
                    intent.putExtra("TEAM_GENDER", teamGender);
                    intent.putExtra("boatSize", boatsize);
                    intent.putExtra("HEAD_COACH", headCoach);
                    intent.putExtra("teamCreator", teamCreater);

                    startActivity(intent);
                    // Applied right after startActivity so the new screen slides in. onBackPressed
                    // plays the reverse pair.
                    overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
                } else {
                    Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        Boolean teamMemberUpdated = AppController.getUpdatedTeamMember();
        Boolean profileUpdated = AppController.getProfileUpdatedfromProfileforteamlist();

        if (teamMemberUpdated || profileUpdated) {

            // If the first crew was created meanwhile, this screen closes instead of reloading,
            // and the flags are left set.
            if (AppController.getFirstCrewCreated()) {
                finish();
            } else {
                // Flags are reset before the reload so the next resume does not fetch again, and
                // both lists are cleared for it.
                AppController.setUpdatedTeamMember(false);
                AppController.setProfileUpdatedfromProfileforteamlist(false);
                memberData.clear();
                ((ListViewAdapter) memberList.getAdapter()).notifyDataSetChanged();
                memberPresent.clear();
                getData(temaId);
            }
        }
        super.onResume();


    }

    /**
     * Fetches the member list for teamId and routes the result to parseData, or shows a toast on
     * error. The request is queued under tag "Get_Members".
     */
    private void getData(String teamId) {

        // Showing progress dialog before making http request; one still shown by an earlier load
        // (onCreate and onResume may both load) is closed first, as only the newest is dismissed.
        if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
        // Not cancelable, so the user waits until one of the Volley callbacks dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        pDialog.show();
        String teamMembersUrl = DKGlobal.TEAM_MEMBERS_LIST_URL;
        // String.replace swaps every "#" in the URL template for the team id.
        teamMembersUrl = teamMembersUrl.replace("#", teamId);
        JsonArrayRequest getTeamMembersRequest = new JsonArrayRequest(teamMembersUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        // The dialog is dismissed before parsing so it never stays up if parseData
                        // throws.
                        if (pDialog.isShowing()) pDialog.dismiss();
                        parseData(jsonArray);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // hide the progress dialog
                if (pDialog.isShowing()) pDialog.dismiss();
                // On failure the list keeps whatever it showed before this request.
                AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                SharedPreferences sp = getSharedPreferences("DKPrefsFile", MODE_PRIVATE);
                headers.put("Authorization", "Bearer " + sp.getString("access_token", ""));
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(getTeamMembersRequest, "Get_Members");
    }

    /**
     * Rebuilds memberData and memberPresent from the server array. Only objects whose "status" is
     * the text "true" are kept; the list is then sorted and redrawn. A missing key makes getString
     * throw and jumps to the catch. For example, if the third object lacks "lastName", the members
     * kept from the first two stay on screen and a toast appears.
     */
    private void parseData(JSONArray jsonArray) {

        // Also dismissed here; the isShowing check makes this a no-op after onResponse has already
        // closed it.
        if (pDialog.isShowing()) pDialog.dismiss();
        try {
            // Parsing json array response
            // loop through each json object
            ((ListViewAdapter) memberList.getAdapter()).clear();
            // The adapter clear above empties memberData itself; memberPresent is a separate list
            // and is cleared here.
            memberPresent.clear();
            // memberCount counts the members kept so far; since the list was just cleared,
            // inserting at memberCount appends, e.g. statuses true, false, true put the third
            // object at index 1.
            int memberCount = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The display name is the first and last name joined by one space.
                String title = jsonObject.getString("firstName") + " " + jsonObject.getString("lastName");
                String id = jsonObject.getString("userId");
                String status = jsonObject.getString("status");
                String boatPos = jsonObject.getString("preferedSide");
                String membershipId = jsonObject.getString("membershipId");
                // The value is not kept; this call only makes an object without "weight" fail the
                // parse like any other missing key.
                jsonObject.getString("weight");
                String memberTypeName = jsonObject.getString("memberTypeName");
                String memberTypePermission = jsonObject.getString("memberTypePermission");
                // Status is compared as text, so only the exact string "true" keeps a member; any
                // other value skips it.
                if (status.equals("true")) {

                    // "photo" is read only for kept members, so an inactive member without it does
                    // not stop the parse.
                    String imageUrl = jsonObject.getString("photo");
                    Member mb = new Member(imageUrl, title, id, status, boatPos, membershipId, memberTypeName, memberTypePermission);
                    memberData.add(memberCount, mb);
                    memberPresent.add(id);
                    memberCount += 1;
                }


            }
            // The sort runs once after all adds, so the shown order comes from Member.sort and not
            // from the response. memberPresent stays in response order.
            Member.sort(memberData);
            ((ListViewAdapter) memberList.getAdapter()).notifyDataSetChanged();

        } catch (Exception e) {
            // The list is still refreshed here so members added before the failure are drawn.
            AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
            e.printStackTrace();
            ((ListViewAdapter) memberList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (DKGlobal.isConnectingToInternet(getApplicationContext())) {
            Member m = ((ListViewAdapter) memberList.getAdapter()).getItem(position);
            Intent i = new Intent(this, ProfileActivity.class);
            i.putExtra("user_id", m.getId());
            i.putExtra("formTeamMemberListActivity", true);
            startActivity(i);
            overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        SharedPreferences sp = getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE);
        String roleId = sp.getString("role_id", "1");
        String userId = sp.getString("user_id", "");
        if (roleId.equals("1") || (roleId.equals("2") && userId.equals(headCoach)) || userId.equals(teamCreater)) {
            getMenuInflater().inflate(R.menu.menu_team_member_list, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.add_member) {
            if (DKGlobal.isConnectingToInternet(getApplicationContext())) {
                Intent i = new Intent(getApplicationContext(), TeamAddMemberActivity.class);
                i.putExtra("team_id", temaId);
                i.putExtra("TEAM_NAME", teamName);
                i.putExtra("TEAM_GENDER", teamGender);
                i.putExtra("HEAD_COACH", headCoach);
                i.putExtra("teamCreator", teamCreater);

                // The add-member screen receives the ids already on the team, with the team extras
                // under the same keys this screen reads.
                i.putStringArrayListExtra("MEMBER_PRESENT", memberPresent);
                i.putExtra("fromAdd", false);
                startActivity(i);
                overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.print){
            printDocument();
        } else if(id == android.R.id.home){
            // Routing the up button through onBackPressed gives it the same reverse slide as the
            // back key.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);


    }
    /**
     * Prints a roster by rendering HTML in a WebView that is never attached to the layout. The
     * print job starts only once the page finishes loading. createWebPrintJob uses the String
     * overload of createPrintDocumentAdapter, which exists from Lollipop, so versions up to KitKat
     * get an alert instead.
     */
    private void printDocument() {

        // For KitKat and older, the alert's OK button only closes the dialog.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            new AlertDialog.Builder(this)
                    .setTitle("Not Supported")
                    .setMessage("The current version of Operating System does not support printing")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            WebView webView = new WebView(this);
            // Returning false lets the WebView handle any URL load itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("Show Print", "page finished loading " + url);
                    // Printing starts from here because the adapter must be created after the
                    // content has rendered. The held reference is then dropped.
                    createWebPrintJob(view);
                    mWebView = null;
                }
            });

            // Rows are built by string concatenation from memberData in its sorted order.
            String memberRows = "";
            // Prints the current day as two-digit day, month and year separated by slashes.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
            Date date = new Date();
            // This reassigns the field, so "null" or an empty name becomes "Not set" for this and
            // all later prints.
            clubName = !(clubName.equals("null"))&&!(clubName.equals(""))?clubName:"Not set";
            // Even indexes get a gray background, so the 1st, 3rd and 5th rows are shaded. The
            // name is HTML-escaped, and the three trailing cells are left empty under the check
            // headers.
            for (int i=0;i<memberData.size();i++){
                memberRows+=
                        "<tr style=\"" + (i % 2 == 0? "background-color: #eeeeee;": "") + "\">\n" +
                        "                <td style=\"padding: 7px; border-right:1px solid #666666;\">"+TextUtils.htmlEncode(memberData.get(i).getTitle())+"</td>\n" +
                        "                <td style=\"padding: 7px; border-right:1px solid #666666;\">"+memberData.get(i).getMembershipId()+ "</td>\n" +
                        "                <td style=\"padding: 7px; border-right:1px solid #666666;\">"+memberData.get(i).DrummerSweep()+"</td>\n" +
                        "                <td style=\"padding: 7px; border-right:1px solid #666666;\"></td>\n" +
                        "                <td style=\"padding: 7px; border-right:1px solid #666666;\"></td>\n" +
                        "                <td style=\"padding: 7px;\"></td>\n" +
                        "            </tr>\n";
            }


            // The header is fixed text plus an inline PNG logo; only the club name, team name and
            // date vary. The two names are HTML-escaped with TextUtils.htmlEncode.
            String data = "<html><body>\n" +
                    "    <table style=\"width:100%; font-family: Arial, Helvetica, sans-serif; color:#666666; border-collapse: collapse;\">\n" +
                    "        <tr>\n" +
                    "            <th colspan=\"3\" rowspan=\"2\" style=\"text-align: left;\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAFAAAABTCAYAAAAIhYADAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAAZdEVYdFNvZnR3YXJlAHBhaW50Lm5ldCA0LjAuMjHxIGmVAAAaL0lEQVR4XtVcB3xVRdbHThrpjXQICRAIhN4RxPKh69pw3UUs7C4qTUBBQBQL0jtIR6QoEBGQFqqBlNcSmvqJqy5NIEISQiqkznf+8+485t3cm7xQ3ze/3/nde6fdmTNnTptzb71bkbJNHYZcNsSxG4VcjbybAUf7Q73c9BYlPye/3EKZyt1JFYcDh7LD9ZkWVGnkCSjLcGHlmS6254rMmusDRHlN9RypI6Ai0+3qyQNPtlKmcneSGoGODBzwv/u92GcrIlglIa7E7MqmrAxnVy2umnVvFzgdAtWrr0am/Pyf7z3Zg291ZB8sjWJ9JzVnrca1YpVSuQzWdi78KvehdS/n6YGo45QUWBv8mebOju/zYl9vDGb3vtGJ3UNQb1An1vXDluxCqgcrISqsIqrUaivAESQ5Ak6PQDWFAA5s92MNR7blSJPh3jc6Mp/h7dnTk5uxi4RkdXv5WfQl34tndd2a8pwCgWWHA4eJgckDxL0AkSfyf0/2ZFHvtrFD4H2EwEFzmrCcdLdq/WjdOwKoL0DOE/dOK0TkQWrB0b3ezGNIeyvylC0MBH7xdcNqdWvqT84X9SDdr5dZ7yGo5HzR7v/NFpavpRYX9tL0WPb81KZs8LxojryOE+JZ749bsBZjW7ECE/FAqb64Vz+LezmvlJD07ueNiIrdbfmVpCqtooUx7PK1qwtwGgTKgxL38mDtB036H00UeRAofsPbsZQdflwCnz3kwbKVyYv6Wv2orwKgV2IhOn/QkvpqQO+qz2atCmfuQzowy24fWxvRzml4oDwJMUj1vTxwAZjg3C/DOOWoywSo24l7dT4AW/Vv05tyqo4Zk8CGzY9m973ZkbkO7sB+OeBZrZ1zUOBR6xZWT0aAeqLqeqAadR2AVp5cJq5yHdwLtiDzV1Dgf5MbVOvPKbcwoK7PNeUjT84XzyIP2x48Drzv8U/jmP/b7a4jUEEi9M3G7yawRz+JY0OIKlEfQsWpKFCeoPoq7tUgl4l7PRB11HUhdN5e0JjVp20qU52MQHF/D0F7Elg/kCKPfpyGAjEYeWLqZ5Enl2nV0aon5+kBeOme7wJYs/da2yNPAvDCd4hKrxjdbP05HQWKCckTvxGQ+6itP7l8xVch1ZEHCiQAHzxPpqJc36koEAMSIE9MLlPfOwK11RXluQY3FvmOvXWjhn/NbsIltWjrFAiU1Ri9ydaEBK0y5AlQl6lB1Pt4WSS3ZsJHtWFPTGrO74G0MHqGtydoRFuiwvYsQ9EHAU6DwJomKiNCfZVBnSe3U4M6P5/42oQlUezANn9WREIFfsXW41vxrQvEguryqM7OLQFcAov2TidEbgb0kFUb6LVbvC6E+xvhuNAqBzidELm7cP14AHAuxYPb3DLPU0OlM1IgKEIeNO5rmsTtArzzEtnVWmUCnIMHZtjbwkVmV65OCMStJJ4Dw16u4yzglAjEAVHLca24TTp7VRjzGtaeu+rlOjcLNfHLuvBSpxIiGDi8Ktg2cCfBbIINCk8IHKhw0wO56knUZcKOQF36cyoeeIkQhPOMYNK3YDbJNijOO2DMH9rhd8sRdjPgdGoMeN1zU5pZT9okBDYd05r9RurErUIeHLLyobwMdXmH0yEQg1+yLpRvX4E8IBIm1mUyteTB3wz8+r0ne3VmDL9uSAzS5bG1IdMptrBsyuUY3PlW7flRCxY3tjW7n7by67NiWOcPW7IxixrVet7rKIhD+foEoaPasmIN3uoI3HYE5pj6N8g1tXoyz9h0fmWGy7oCY/jKAkvM4KzUrg+fSu4bxBi7R1akccYBasD5RuI3QSx2TAIrMLlxdQbqza3QB08e9GSdSEgJCo8g6sZ7terWBrcVgZfSOyfkGYN+SNoSUDmEVJIXpjZlQ+dHc73uyB7f8px075x8Y9Tu0szArVqDg30644vwavk3Czh0WrO+IUfcQ0SBoPRxi6MIGdo8sSa4bTzwwsEezf445HfpxWlNuRMyfadv1Yn9XlWWJJ+qrzYG8wG/RltzxMLGbOu3gVxF0eI3eoz+VsDsL8PYWBqHVpmjcFsQaDCMdLmYFmZ+hlQSor6qEnPwjlMHn+qcdWyN27H0RQFn0np3zzc2fqfU4rflmsXjd3OSX+HCNaFs3upQtu87f76FcXSpHuytksAC4F0RvO9G+64LAhmbeO+vyc+GKo/66VJ6wsDPCSEfLYskxTfgwKnkV+srRXZp4sSJ957PbOt6LSNwjNbgnAmuWlzYGVKxNpLE3rk1wJbvCAIxzz8O9mhSZA5be9nY7H0lWzslJibel2cI2tt9Ygv2Z6pHRZ655SNKkW6qOOI7WB7snQZQH6hx++YAlrzdzy7/fIoH9wfCN+iCQydSqeAPFHW0EAjByJJ73n/WMNIn39is79WM4DVlFo8rlZmu17JTO7ZVqmmn7LQuHieTA84CgbQ9cwuOtPZXinSTQCAGLEAM8EYBfUBvPLzHm5+gQXojDwdCCMxM52EaLnwL42Def3g7rrwvX2dFDhyq00mAwQMtK/SAvcRmxDsghc+l9uyTldKt41VLxMAiU+TMaxlB+3PSg7Ky0jzKzcTz564OY58uj2ClFq8Tu3YNe0iZtnYqOPKEvynJP/tZsiZKLP4ntm2b6KoU6aaKI/66FFhXZKI+LJbhCxqz4JFtuboC6+aHfd7sn7Ob8LA4HF/CUQFp/D+TmnN7G4jxHtaeZaW6c2SPXNjIlq+GA9utCAQQr67KSW9QdHi3b9mydSH8zLjPJ3Fc8fce3p49SHosFgaCs9AcMU2Zsn7KOvZsgDHJP6fXR3G0ur6nTqQN9FCKdJP+Fq6bBC40uXK+6zVUidoiGEWIwJmv2xDr9hP5qPfIx3G2Z0Dku234Yfmxvd5cvZHLeFul/RbSGvA+UHH/GbEshBYFtrpdXXFPgIXMTvMsPp/es6kyZf108afm7qeS/c+i0zyD+7VL6e0SkH8quWfQFUPToeWHPTaWWAJWFZiaDDqf2iccZTfCA7H1cIoGivmD+NR3NKl278fbDRwAS0adB/AkJNvMRWXCqDthaRRpA2F2deU6gMkrwjmio2o6wVPqg/om0fYtMQVshzDBfGtMECIFpsDdHT+IZ1NXomHQ9sKM2IcLjN6nF68NrcKWeXlmLBh21TVLg4sFppYvVGT6D5GRo7dtkQ+3FmxYbBG/t9sxD0IEqMvmvZEmKk/E7r6GOti2nrSV7cpV4Ev8cvKKCO6n1CqXoRGZpbkGj9ICY3w3BUW1pxxSY2BtNKDJEdJYEon9XrRdRCwzAEeG/yDyz033uEaMN0MLYTJASoqtiH4CCXldiL/Fj7Pay/KgbYD3iXdK775TAD/mlk2BVUWm8MXQARX02BKITbm1T+B7+Ub/M09+1pxPVkacGkCRckCkGsDQj+zx4R5qIAGMftrKcJZP9jHawC2FYHNX8DiN/msCMHgZ+VjUmsaquwhyvnIPAbKedMbyDI8LVwwJ0Wlpoz2O7Znhds78iO8lU4fuxMLG5xhaTVFQdj2dSX2y0emUuMmnDvrn7yFxXy0YHC9QvfCxT+O4kiojDjzmxAFPNoKoDiEVqAsehy0skA2hAb0NdcBz7fpV+rZd1WUELcgGnrQ8km9/hAtjYe6XhYdGG7s+NfKxAD0+asF+IlUpO90N86q6bPAovGb2vlCW4fUHIfRyeaZrOak/RVkpHTsqaKtX76mZg/zixz0+KWF8u/ywUdYTfEgmuIzsXqQD4CtQfUaRbTyAeCS8MEISgi+9TzYrnAvYytDDEEweTnzwhihGgbj3WnMPzwISGik7fHkEqp7q4gggogFKNhRyhMEhctaNtjHYTeyY1qwDsRwcVaTt9CPzNmwhFG6OvGcmD/D1GtbrR3SCLYGVnbAkku3YElBp3OVXhpg7PpmbGBw8Jw/TyiK8QneSDrwDkhfR/d0+bMnemhtNyv51Vel7ouYAmqzuotfQN6wUIA4ep/t06j1A/U7lX1P5HM5Oe9qq3gGLIxZ0WyIGtpsERoHJ61yROXxujrHjo3nG2MlwiGp1eMtBDFx9lQDj7EFW0qmDiDa11zPBb0HlEHqcJajactBBTnOiZhsbESCVYzdBcpeYfX7LMj4eyZGHlGXo3uGVmU1L0fiXA95lxeaIGcQHvZXiegUm3w08xgQd6bxcN19AbeUC6tBP49EJ1Q7N4QFa/lUI33p27QSo+5ee7RRpCcBioMp8uymI1DZfY5bp0SgFNdaUY4ie1ZSwv+LrECLN4NWJif3sRHOR2ScRJs6guU3Y/eqX1DbhmuBm2hLACoGgkqU/KBCWhVZ9RwDsq/5bHTiLARuIpkWCHUx6YDHtyDlZe152U9ByPf2W3PwkMAx7M98Y+7SSbUv5pvhXMDjwGpC51ovrDDeJPPArHCTBBzmfJggkpu305ZBJgqT+YMcEnwxQgboQX524NJItJYKB7Y0z7Dxji7Qsc684m8BQp+P7EkiZbUV6mXu5JentWCXbln7d9USDUovfiavmBnndJ14/h7hpcASJOnVAIQ8o+h9YD7zhcOtDnYkhqoGuqW6jC3iH/B66hwHxb9ISTEk+8EgVXzUHGYtNDafmGOJfuZYZ9VTVUf/Hysy+7ThSfz7QoQxfB+Wmu1eeSe7TTsGbXbpg7NvssilhwAdLoqoweEiqrzcEVyxdG1oOqSdeji2AZ9ip3DQTg1IGVuOzVr5WHVUexoNzGj0exkG0UV/V96o8CA6oZvu2+XPhJFhGRaZbyaXUtv04cgrNwavbkoIL8ieT7EOeqZEuJvdz/+/BoB//Pj2WFRrdS/PSWz2TZ4x/HkgEowXPWLM+mFsWQhLCknFUj5QBCwFKeuLT5uwN4r1PkBolok3tQJmopi4p8tRXR0Bdl56h50LHLTK7l18xRL9JKLFu6Xxjk75zvwyrgOJYZPK8dCmlfQwv0Eh/pnSLL7b4Hyo2h+7LzFz6wFlDJ5ccQ0AGmC0mLH9tbl2p+uxn0uhxHozIBDBou4ERYCuCajtMiOe+OJhP8AeeJDUFh1UDZsZw3bEaAjFJR5DiKOJ06oHCod7BOZtv9LyQndbiZTt+mJk56IHTh8I39yIlF763QrPPyctk62kZz0jJyRPvB+KUx3o5qW0f3fRNcDm+TxPIEwiUn+G+gncZYW/w7kJRX7shmKXt8uWOUZh1CIhctDaUWwE+xMfgeHhxWizfQtAUbBOrDXl6ZVI+qLYlsa5+05qyBFLTsJBYJFxhesLygLNkY2JwZa6hQWGROXRJrqV7mDJt+5SV/mjAn6nBh7DaGPDJZK+yEkvI8jNpfRoqVXQTY/XuKTaHfEFWiw1pauQJgNkFdtGbVJBX6F3YEkPnRfOAJEh48aEMrJaJyyK5sox2QGy1r48EyMgS91oI1MjD+x6jxYK3GV9yphIbw/HBn6lerDTD9+xVS+DmPGOT104fejZYma5+Op/5lOtlQ8TSzZuCS56bQkKCOi0wemUVmmP7qXVDdYJDVQ9pMkAVgsRXTwTUAOW376Q49s03QTxIHP0BIGG5bqeFFEBtSNNrJwHej3HtJhsd4XmkdVSSQbH6YlrL0TlpcePzjVEfn97fu40yXf0ERF1MbdstzxB4iDTvChycnznoWXrZ2GSC3pZGctQjDYRMI17iM6wdpygMGpSIxcKHgAjPOLzHh9ukiGhAGQx8u0AlGRxAjkOg9AP3GAQXzFkcXmG8JHGLCk1NhoJ1KdOtPRGTvDfXGPfSz/v9L/afEcN+3OdTnmeIHqOnTNaGQJk6cY9oBYRhQFhAaR04uwnnOTaJXRfE1FZXXS4/q+8JIDTAE7ETrlm8f882J9R6rKubsow9I8+nBB55Y240u2z0uJqd3q69UmSXxBYG+WshTQa4szYQxeHI4CGSypoqiKOgRoBcpgK8J4YWCcIL/kdI/WakfOPbuta0E8CXUWZO8qsoNnueLjRFTTlreMFHmeKNpwvpnSN+2h9wIZHUixJL0DIl25YgRK5ZQhbAx4e4QC2kAWAWzV8dyv2EWGW7CdaGRJTr1RFlSjnOWOwWRdwrV5iB+IoJvkNoBhhXgcmrotgSklRkCp2VZ2reOy+5p5cyvVuT8k3RA8nGrCrL8P1JzQsvGjp1Td0ZUArzB6oMDHoZcfCQ7Cc1BCtum4wWUBkUaBw04RgRumGN1oUA9Cn1CwmOgCMtnVMGIBJ/TYLuWpnpWknEsfuqpeGUHDIO8o7+9dYiEGckZRbP0xUZHtlHk+fYOv8psd+DBSb/ZHEcCWaPSK6fD3ixEwTgIwi0rGbWSYCjRdidu0gNyjO48QlBWuOKLyuhYoBisEBa7TlICAT1jSbFHcq7XR0ZlPoYL/gdVBi+2BluBVdMMR9CN1ameOtSgSlmTHlGg5Lfkv8SrWTVyzN2jEzZGVAsWwmYAE6zALXxN0hhOTRXj29C6GBBYJeCSu+h9wGhev3j5z2pO/2qHcarAX3BRb/vO3++u3JMbTo5dPZ7I+ncocfCyjJ8Lp462KOZklUvx9KpD6wKrcHpASYtlOJ5X4ZpIkwPwB5AqfjHFiInYMn85bNm1XgqKGvx2hDu6nqKymFxQB0KGtGO/4gCoRtjF0UxS5IPsRjX8nxT85EGwyybdXVbElam0BK1KnXHFJu3+kJKhwGvz77u7ocbSZzA2UA1OdT5zwFPft78I2n9elSnDy6c8YN/IbwDkh9bVk2NPSe24PwXSAcFW9mCC/eoyHy6LvGBN51+Sx1h51g8f6hTf+hwGDDUAWjyUE3kiQiAjQk3PBAIXmePlOsgEFobYlEOHgmEIDwE3hL5fRAS8nfBev3dUQSqU56pQy/E3gE56WRHbt4UaDcJRFZ1nGB1wuJkbz0JBEQnCBtXC2pCnF4Z8tduaMglPXaA4MndJrbkeqdWGwDa3W0ERu3eGlQCYYCtBJ+i2LJQR3BMAAmN7YVfkmDANSFIDxxpgzrYqogpxOH96vXBnAcilE3dXn6+qwhkp16tn50eeAw2M/gK+Iz4ZwECiDBATAi+NAgbeeCOIOVOwF3/0CbPGDMKDgCBEMQgwyj/eFlEtcE6C9JkuGsUCIcDopPM+4b4lmV45ogBgRLhSYECLA9UC7QQWj2vbkGadQPrn4tOHXw6AXMBYF7KFG9fwosKzY3WlGd4mwAl5oB8eWBAgiMfvTgDRVZkulfmm5ocF3MptETD3tc+wrxVCb6xAlPw0UFzovnvRPpOwm87O7HnpvRmL01/mGzRLqzftHhSYuPZsPnd2OB53XnZv+f0YCMXdmPP0/0Qyvt0eSde9vKMh9l4aiPgvUVdef6Yz7vy+qj7wtRevI+/U//jFndl/akNnodL/dvesaAbv//btF5UtwsbMNNad+j87qQFWMsGzu7J+36W7vtOgjO3OXd2FJlC0+EgUaZ6exIQmG8MPgrPCgSGDUja/nVyMy5M4AJDHuxheGlwP3ZxIx5FhSAjHBrBhY4/arwyM5adTWmgHGS78Rjn5V815AII9/i52OB5jXkf/abFct0P9jOecfCEcxT+fgJ8QXVwhx+3TuCuR13Y5yhbvd7664FAskjQHt8uy2Yo8u4gAkOuI1CyAvCBIeICESEA9eVb0g0Rr4Ky8UuiuKozkKQ2EANEQr1pT6oObGdjki/7hKQ1lOA5ZOYhPhE275SVETzyCkjBFZ85IK4Qtuy2zQG0QNd/9/T+kkiWQu8AYjYkBvNTQRyQQ1eFrghVByFsiOzCAlZDoPmOUqB9qAfONRCtCusEZ8MISvp2UxBbQdSE8vcVBAaOaMsRjcMiUGAbJXgJUfMfLI3k9/gODn1Ap8OX8O+R7YoFyzW48/5xboL4Qrj/1QgEYuDWwnkKDsrEWIDAXVsDuCKP0BBNBN7xLSxRH07Z4KTE+QaOKWeuCudG/Toy+uGuhy6I0zv8sRzBSvD54du6WausUfWwZmQE7t3mzxcFbn9YOWMIiUCc6P8jUpVAgaAoBIyDWidQe1Dg0PmNOUtAXSzqAuJv6wiBGM+/CFGgxLtMgdIWJsARIbYXtiRCIl6lbYqtg4AdBOqA5+EXnI8QX4L7HNsQXmEzQZvxVn9i0lZ/NpqQhEWZtCKCUwny36TthjLwT0wS/WMBQLFbCLGgUHzSZf21fDhLokWBXQ6ei7o434WuCu8N/qcKdgH2AM8ORyCIgOCOUiCkMLbkP2fHELI60LbqTsjrQsKjG3ttVg8ajPUZ+cPmdyXFuhMbsaAre53KAMMpb9zizrb6gJELu5DE7crvh1L521Qf929SHfQ1mgD9Im/QHOR15m3GLOpMZZ15HbRDHu4H2Y2lMxtB+RgL8oag3oIu/P61WQl8HhAyd4QCcfx51RI0j/S47YASc+BhbF04C/BzL7jwwW9AGfhrOexk5IH/QApCcv5BUvd32l6IVsBW+2pjQ05loFT0gV8lo81pqr+a+jIStYFfgh2ActA/pOgausLrso7ejXgcHJF+tzmQ5ZAEB3UjqgGI2b/Nj3tvwJNx/eV7T36IXpbhXl5gCt8r5lJsDplOU7y9CFQnfCsHgYAzX/xoBwfh4HcI44BDE6oMhAZ8eIikx1bGuQUClfBNG86DsX2w7SF9M2m7wZJBcBKEzthF1jrYgtDVoJaAR2I7Yhv/g/pBYPtGegfscvwjEJIf/cHjDbYA6Q7PERYBAgmO2A+JX5Zm3GVbGAnHmvDJIbYG0axwdO4iakLYGVQQfIqAYMhhxNjBxEEFYPygGhyeIzYGbi58YLiI6gF5iLwHsmfSgmBRQOFQiXCWjGf0ByfFIuoPgI8PQX0QUOCf6A8sBkcBEFKINF1C9SCMviSKhM0OpDsFAksyY14sMocdP3Mo4vgVQ9jx7PTw4/mmsOPnUyOOI/8SPQMu0HMB5WelUT26Ai6mhfM6aCvKL1J5DtUXbdEf7nMN1iueTx+K5P3gHWhzhp7P0T3KAGiHMeRRG/5M7ymgtmiDfLwbeUXmCMuJA/2rBZY6lurV+z9WWYWbWGh2YwAAAABJRU5ErkJggg==\" width=\"80\" /> </th>\n" +
                    "            <th colspan=\"3\" style=\"text-align: left; padding:7px;\">DAY #</th>\n" +
                    "        </tr>\n" +
                    "        <tr>\n" +
                    "            <th colspan=\"3\" style=\"text-align: left; padding:7px;\">Organiser</th>\n" +
                    "        </tr>\n" +
                    "        <tr>\n" +
                    "            <td colspan=\"6\" style=\"text-align: center; font-size:20px; font-weight: bold;padding:10px 0;\">Event Name</td>\n" +
                    "        </tr>\n" +
                    "        <tr style=\"font-size:22px; border-top: 1px solid #666666; border-bottom: 2px solid #666666;\">\n" +
                    "            <th style=\"padding:10px 0;\" colspan=\"2\">"+TextUtils.htmlEncode(clubName) + "</th>\n" +
                    "            <th style=\"padding:10px 0;\" colspan=\"2\">"+TextUtils.htmlEncode(teamName) +"</th>\n" +
                    "            <th style=\"padding:10px 0;\" colspan=\"2\">"+dateFormat.format(date) +"</th>\n" +
                    "        </tr>\n" +
                    "        <tr style=\"border-bottom:1px solid #666666; text-align: left;\">\n" +
                    "            <th style=\"padding:7px; color:#000000;\">Name</th>\n" +
                    "            <th style=\"padding:7px; color:#000000;\">Membership Id</th>\n" +
                    "            <th style=\"padding:7px; color:#000000;\">Drummer/Sweep</th>\n" +
                    "            <th style=\"padding:7px; color:#000000;\">Heats Check</th>\n" +
                    "            <th style=\"padding:7px; color:#000000;\">Semis Check</th>\n" +
                    "            <th style=\"padding:7px; color:#000000;\">Finals Check</th>\n" +
                    "        </tr>\n" +
                    "        <tbody style=\"color:#000000; font-size:10px;\">\n" + memberRows + "</tbody>\n" +
                    "    </table>\n" +
                    "</body></html>";


            // With a null base URL the page loads only the inline content. When it finishes,
            // onPageFinished above fires.
            webView.loadDataWithBaseURL(null, data,
                    "text/HTML", "UTF-8", null);

            // Keep a reference to WebView object until you pass the PrintDocumentAdapter
            // to the PrintManager
            mWebView = webView;
        }


    }

    /**
     * Set at the end of printDocument and cleared in onPageFinished once createWebPrintJob has
     * returned.
     */
    private WebView mWebView;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createWebPrintJob(WebView webView) {
        PrintDocumentAdapter printAdapter;
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";
        printAdapter = webView.createPrintDocumentAdapter(jobName);

        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
    }

    /**
     * ArrayAdapter over memberData that draws each member in a member_list_cell row, reusing row
     * views through a ViewHolder kept in the view's tag.
     */
    private class ListViewAdapter extends ArrayAdapter<Member> {
        public ListViewAdapter(Context context, List<Member> objects) {
            super(context, R.layout.member_list_cell, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Member currentMember = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflator = LayoutInflater.from(getContext());
                convertView = inflator.inflate(R.layout.member_list_cell, parent, false);
                holder = new ViewHolder();
                holder.memIcon = (ImageView) convertView.findViewById(R.id.icon_image);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title_label);
                holder.memTypeLeft = (TextView) convertView.findViewById(R.id.member_type_left_text);
                holder.memTypeRight = (TextView) convertView.findViewById(R.id.member_type_right_text);
                holder.memTypeTop = (TextView) convertView.findViewById(R.id.member_type_top_text);
                holder.memTypeBottom = (TextView) convertView.findViewById(R.id.member_type_bottom_text);

                convertView
                        .setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvTitle.setText(currentMember.title);
            // The photo is loaded by user id from DKGlobal.USER_PHOTO_URL, not from the "photo"
            // value parsed into Member.
            String url = DKGlobal.USER_PHOTO_URL + currentMember.getId();
            if (url != null&&!url.isEmpty()&&!url.equals("null")) {
                // Picasso shows default_profile_image while loading and on error, and passes the
                // image through CircleTransform before it goes into the row icon.
                Picasso.with(context).load(url).placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image).transform(new CircleTransform()).into(holder.memIcon);
            } else {
                holder.memIcon.setImageResource(R.drawable.default_profile_image);
            }

            String boatPos = currentMember.getBoatPos();
            // Only a boatPos accepted by Utilities.checkForNull is parsed, and it must then be
            // numeric for parseInt. Its four flags map by index 0 to 3 onto the left, right, top
            // and bottom labels.
            if (Utilities.checkForNull(boatPos)) {
                boolean[] positions = Utilities.memberposition(Integer.parseInt(boatPos));

                // All four labels are hidden first so a recycled row drops the previous member's
                // labels before this member's are shown.
                holder.memTypeLeft.setVisibility(View.GONE);
                holder.memTypeRight.setVisibility(View.GONE);
                holder.memTypeTop.setVisibility(View.GONE);
                holder.memTypeBottom.setVisibility(View.GONE);

                if (positions[0]) {
                    holder.memTypeLeft.setVisibility(View.VISIBLE);
                }
                if (positions[1]) {
                    holder.memTypeRight.setVisibility(View.VISIBLE);
                }
                if (positions[2]) {
                    holder.memTypeTop.setVisibility(View.VISIBLE);
                }
                if (positions[3]) {
                    holder.memTypeBottom.setVisibility(View.VISIBLE);
                }
            }
            // Status "2" shows the name in light gray on a light red row; any other status uses
            // dark text.
            if (currentMember.getStatus().equals("2")) {

                holder.tvTitle.setTextColor(getResources().getColor(R.color.light_gray));
                convertView.setBackgroundColor(getResources().getColor(R.color.light_red));

            } else {
                holder.tvTitle.setTextColor(getResources().getColor(R.color.dark_black));

            }

            return convertView;
        }

        /**
         * Caches the views found in a row so getView skips findViewById on recycled rows.
         */
        private class ViewHolder {
            NetworkImageView ivIcon;
            TextView tvTitle;
            ImageView memIcon;
            TextView memTypeLeft, memTypeRight, memTypeTop, memTypeBottom;
        }
    }
}
