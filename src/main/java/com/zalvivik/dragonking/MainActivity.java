/*
 * Home screen for a logged-in user. When the "is_login" flag in the DKPrefsFile preferences is
 * false, it sends the user to LoginActivity; otherwise it builds the drawer layout and the tile
 * buttons for the member, team and profile screens. Every onResume resets several AppController
 * flags and posts a membership validity check. The reply can show the non-cancelable expiry dialog
 * built in onCreate, or clear the preferences and return to login. Drawer selections arrive
 * through onNavigationDrawerItemSelected and lead to change password, profile, race list or
 * logout, and all network calls go through the shared AppController Volley queue with the stored
 * access token.
 */
package com.zalvivik.dragonking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.zalvivik.dragonking.Drawer.NavigationDrawerFragment;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.utilities.DKGlobal;
import com.zalvivik.dragonking.utilities.ToastHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * The four home tiles. Only the member, team and profile tiles open screens; the races tile
     * shows a placeholder toast.
     */
    ImageView memberBtn;
    ImageView teamBtn;
    ImageView racesBtn;
    ImageView profileBtn;
    /**
     * Opened once in onCreate on DKPrefsFile. Other methods reopen the same file by name, and both
     * handles read and write the same stored values.
     */
    SharedPreferences preference;
    LinearLayout layoutMainDrawer;
    ImageView clubProfile;
    private CharSequence mTitle;
    /**
     * Created only on the logged-in path of onCreate. logOut shows it, so logout relies on that
     * path having run.
     */
    ProgressDialog pDialog;
    FrameLayout mFrameLayout;
    DrawerLayout mDrawerLayout;
    ActionBar actionBar;
    Dialog dialog;
    /**
     * The expiry notice, built by showDialog before the login check, so it exists before any
     * validity reply from onResume arrives.
     */
    AlertDialog alertDialog;
    AlertDialog.Builder alertDialogBuilder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        actionBar.hide();
        preference = getSharedPreferences("DKPrefsFile", MODE_PRIVATE);
        alertDialogBuilder = new AlertDialog.Builder(this);
        // Runs on both paths, because onResume posts a validity check even when the user turns out
        // to be logged out, and its reply uses alertDialog.
        showDialog();
        // When the flag is false, no layout is set and the view fields stay null; onResume then
        // finishes this activity.
        if (!isLoggedIn()) {
            //show Login Activity
            goToLoginActivity();
        } else {
            setContentView(R.layout.drawer_activity_main);
            layoutMainDrawer = (LinearLayout) findViewById(R.id.layout_main_drawer);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mFrameLayout = (FrameLayout) findViewById(R.id.container);
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            mTitle = getTitle();
            // Tapping the header strip opens the drawer from the left edge.
            layoutMainDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
            // Set up the drawer.
            mNavigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout));

            profileBtn = (ImageView) findViewById(R.id.profile_btn);
            memberBtn = (ImageView) findViewById(R.id.member_btn);
            teamBtn = (ImageView) findViewById(R.id.teamBtn);
            racesBtn = (ImageView) findViewById(R.id.racesBtn);
            clubProfile = (ImageView) findViewById(R.id.club_profile);
            // The club profile tile, like the races tile, only shows a "Coming Soon" toast.
            clubProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastHandler.showToast(getApplicationContext(), "Coming Soon ...");
                }
            });

            teamBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToTeamActivity();
                }
            });

            memberBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToMemberActivity();
                }
            });

            profileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToProfileActivity();
                }
            });
            racesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastHandler.showToast(getApplicationContext(), "Coming Soon ...");
                }
            });

            // Created last, and only when logged in, for use by logOut.
            pDialog = new ProgressDialog(this);
        }
    }

    /**
     * Posts the stored user id in the body, and also puts it in place of "@" in the URL. It then
     * acts on data.status in the reply; for example, status false with reason "User Not Found"
     * clears the preferences and restarts at login. Status false with no reason blanks
     * LastValidDate and shows the expiry dialog. Status false with any other reason, or a true or
     * missing status, only hides the dialog if it is showing.
     */
    private void checkValidity() {

        // With no stored user_id no request is sent, so the dialog keeps whatever state it had.
        if (preference.getString("user_id", "").length() > 0) {

            Map<String, String> params = new HashMap<String, String>();
            params.put("userId", preference.getString("user_id", ""));

            String postUrl = DKGlobal.VALIDITY_MEMBER_CHECK
                    .replace("@", preference.getString("user_id", ""));

            JsonObjectRequest jsonobjectRequest = new JsonObjectRequest(Request.Method.POST, postUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                JSONObject result = response.getJSONObject("data");
                                SharedPreferences.Editor editor = getSharedPreferences("DKPrefsFile", MODE_PRIVATE).edit();
                                if (result.has("status") && !result.getBoolean("status")) {

                                    if (result.has("reason") && result.getString("reason").equals("User Not Found")) {
                                        Intent intent = new Intent(
                                                getApplicationContext(), LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
                                        // Clearing removes every key, including is_login, so any
                                        // later MainActivity treats the user as logged out.
                                        getSharedPreferences("DKPrefsFile", MODE_PRIVATE).edit().clear().commit();
                                        finish();
                                    } else if (!result.has("reason")) {
                                        // Written through editor, which is committed after all the
                                        // branches.
                                        editor.putString("LastValidDate", "");
                                        alertDialog.show();
                                    } else if (alertDialog.isShowing()) {
                                        alertDialog.hide();
                                    }

                                } else {
                                    if (alertDialog.isShowing())
                                        alertDialog.hide();
                                }
                                // Committed on every parsed reply, but editor holds a change only
                                // in the no-reason branch.
                                editor.commit();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures are only logged; the dialog stays as it was.
                    Log.d("errror ", "error");

                }
            }) {
                // Sends the stored access token as a bearer header; with no token, the value is
                // "Bearer " and nothing more.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("Authorization", "Bearer " + getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("access_token", ""));
                    return headers;
                }
            };

            // App-wide timeout, with Volley's default retry count and backoff multiplier.
            jsonobjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DKGlobal.RETRY_POLICY_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(jsonobjectRequest, "Check_validity");
        }
    }

    /**
     * Builds the expiry dialog but does not show it. It cannot be cancelled, so its OK button is
     * the only way out: that button clears the preferences and restarts at login in a fresh task.
     * The two text links open a browser view and a mail app.
     */
    private void showDialog() {

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_user_expired, null);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);

        TextView renewUrl = (TextView) dialogView.findViewById(R.id.renew_url);
        TextView renewEmail = (TextView) dialogView.findViewById(R.id.renew_email);
        // Html.fromHtml only underlines the link texts; the click listeners below supply the
        // actual intents.
        renewUrl.setText(Html.fromHtml("<u>www.paddle-club.example</u>"));
        renewEmail.setText(Html.fromHtml("<u>support@paddle-club.example</u>"));

        renewUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://paddle-club.example"));
                startActivity(intent);

            }
        });

        renewEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with a mailto URI lets the system choose a mail app.
                intent.setData(Uri.parse("mailto:?to=support@paddle-club.example"));
                startActivity(intent);
            }
        });

        alertDialog = alertDialogBuilder.create();
        // Added after create, so the button belongs to this dialog instance rather than to the
        // builder.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        getApplicationContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
                // cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
                getSharedPreferences("DKPrefsFile", MODE_PRIVATE).edit().clear().commit();
                finish();

            }
        });

    }

    /**
     * Opens the race team list and passes the stored user id, or an empty string when none is
     * stored.
     */
    private void listRaces() {

        Intent intent = new Intent(this, RaceTeamListActivity.class);
        String userId = getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("user_id", "");
        intent.putExtra("user_id", userId);
        overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        startActivity(intent);
    }

    /**
     * Sets fromMainActivity to true, marking the tile route; the drawer route does not set it.
     */
    void goToProfileActivity() {

        Intent intent = new Intent(
                this, ProfileActivity.class);
        String userId = getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("user_id", "");
        intent.putExtra("user_id", userId);
        intent.putExtra("fromMainActivity", true);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);

    }

    /**
     * Starts ProfileActivity after 350 ms. The start runs on the Timer's own thread, not on the
     * main thread, and each call creates a new Timer, cancelled once its task has run.
     */
    void goToProfileActivityfromDrawer() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                Intent intent = new Intent(
                        MainActivity.this, ProfileActivity.class);
                String userId = getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("user_id", "");
                intent.putExtra("user_id", userId);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
            }
        }, 350);

    }

    /**
     * Clears the whole task, so this activity goes too. No preferences change here, which is why
     * logout resets is_login before calling it.
     */
    void goToLoginActivity() {
        Intent intent = new Intent(
                getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
    }

    /**
     * Uses the same single-shot 350 ms Timer pattern as the drawer profile route and starts
     * changePasswordActivity with formMainActivity set to true. The start runs on the Timer
     * thread.
     */
    void goToChangePassword() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                Intent intent = new Intent(
                        MainActivity.this, changePasswordActivity.class);
                intent.putExtra("formMainActivity", true);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);

            }
        }, 350);
    }

    /**
     * Runs on every return to this screen: it finishes when logged out, clears the AppController
     * profile and update flags, and rechecks membership validity.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // finish does not end this method, so the flag resets and the validity check below still
        // run.
        if (!isLoggedIn()) {
            finish();
        }
        // Resetting these here gives other screens a fresh state each time the user comes back to
        // the home screen.
        AppController.setProfileTypeMember(false);
        AppController.setProfileTypeMixed(false);
        AppController.setProfileTypeCoach(false);
        AppController.setProfileUpdatedForMemverFragemt(false);
        AppController.setProfileUpdatedfromProfileforteamlist(false);
        AppController.setProfileUpdatedforBoatConfig(false);
        AppController.setUpdatedTeamMember(false);
        checkValidity();
    }

    void goToMemberActivity() {
        Intent i = new Intent(this, MemberListActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
    }

    void goToTeamActivity() {
        Intent i = new Intent(this, TeamListActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only for non-null passwords of at least 8 characters; for example "abcdefgh" (8) passes
     * and "abcdefg" (7) fails.
     */
    static boolean isValidPassword(String pass) {
        if (pass != null && pass.length() > 7) {
            return true;
        }
        return false;
    }

    /**
     * The caller's dialog is dismissed before the request is queued, whatever the outcome. A toast
     * reports success or failure. The access token is sent as the access_token query value.
     */
    public static void updatePassword(final Context context, final String userId, String newPassword, Dialog dialog) {

        // With no stored token, an empty value follows access_token=.
        String postUrl = DKGlobal.CHANGE_PASSWORD_URL + "?access_token="
                + context.getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("access_token", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("password", newPassword);
        dialog.dismiss();
        // Exceptions while building or queuing the request are only printed; no toast is shown for
        // them.
        try {

            JsonObjectRequest jsonobjectRequest = new JsonObjectRequest(Request.Method.POST, postUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Toast.makeText(context.getApplicationContext(), "Password Changed successfully", Toast.LENGTH_SHORT).show();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context.getApplicationContext(), "Please try it later", Toast.LENGTH_SHORT).show();
                }
            });


            jsonobjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DKGlobal.RETRY_POLICY_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(jsonobjectRequest, "Post_Change_Password");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog and posts an empty JSON body to the logout URL, with the token
     * appended. Success and failure both hide the dialog, set is_login to false and go to login,
     * so the local logout happens even when the server call fails. Always returns true.
     */
    private boolean logOut() {
        pDialog.setMessage("Loading...");
        pDialog.show();

        String postUrl = DKGlobal.LOGOUT_URL
                + getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("access_token", "");

        // The null-tolerant request type is used because an empty reply body would make a plain
        // JsonObjectRequest report a parse error.
        JsonObjectRequestWithNull jsonobjectRequest = new JsonObjectRequestWithNull(Request.Method.POST, postUrl,
                new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideDialog();
                        // is_login is committed before the jump, so a new MainActivity sees a
                        // logged-out user.
                        getSharedPreferences("DKPrefsFile", MODE_PRIVATE).edit().putBoolean("is_login", false).commit();
                        goToLoginActivity();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                getSharedPreferences("DKPrefsFile", MODE_PRIVATE).edit().putBoolean("is_login", false).commit();
                goToLoginActivity();
            }
        }
        );

        jsonobjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                DKGlobal.RETRY_POLICY_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonobjectRequest, "Post_LogOut");

        return true;
    }

    /**
     * The checks make this a no-op when the dialog was never created or is already closed.
     */
    private void hideDialog() {
        if (pDialog != null && pDialog.isShowing())
            pDialog.cancel();
    }

    /**
     * Volley JSON request that accepts an empty response: an empty body gives a successful null
     * result instead of a ParseError.
     */
    public class JsonObjectRequestWithNull extends JsonRequest<JSONObject> {

        public JsonObjectRequestWithNull(int method, String url, JSONObject jsonRequest,
                                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // A null request object means the request has no body.
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                    errorListener);
        }

        public JsonObjectRequestWithNull(String url, JSONObject jsonRequest,
                                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Without an explicit method, a body selects POST and no body selects GET.
            this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest, listener,
                    errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                if (jsonString.length() == 0) {
                    // Listeners get null here, so they must not read the response; logOut's
                    // listener ignores it.
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    return Response.success(new JSONObject(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response));
                }

            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
    }

    /**
     * Reads is_login with a default of false, so a fresh install or a cleared file counts as
     * logged out.
     */
    private boolean isLoggedIn() {

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("DKPrefsFile", MODE_PRIVATE);
        return preferences.getBoolean("is_login", false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests a garbage collection each time the screen is left; the VM may ignore the
        // request.
        System.gc();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        Log.d("postion", new Integer(position).toString());

        // Only positions 1 to 5 are handled. Position 0 and any other value do nothing.
        if (position == 1) {
            ToastHandler.showToast(getApplicationContext(), "Coming soon ...");
        }
        if (position == 2) {

            // Change password and the drawer profile route start after the Timer delay, while
            // races and logout act at once.
            goToChangePassword();

        }
        if (position == 3) {
            goToProfileActivityfromDrawer();
        }
        if (position == 4) {
            listRaces();
        }
        if (position == 5) {
            logOut();
        }
    }

}
