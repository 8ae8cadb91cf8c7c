/*
 * Lets a user invite a new club member. inviteMember checks the form's name, email, role and
 * gender fields, and if they pass it queues a JSON POST on the app-wide Volley queue with a bearer
 * token read from the "DKPrefsFile" preferences. The stored "role_id" decides whether the role
 * spinner is shown in onCreate and which role id is sent. When the server replies, the activity
 * updates AppController's profile-type flags through setMemRole, shows the reply's error text as a
 * toast and closes. On a network error it stays open so the user can try again.
 */
package com.zalvivik.dragonking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.utilities.DKGlobal;
import com.zalvivik.dragonking.utilities.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddMemberActivity extends AppCompatActivity {
    /**
     * The form widgets are looked up once in onCreate and passed into inviteMember each time the
     * button is pressed.
     */
    public AutoCompleteTextView email;
    public EditText firstName;
    public EditText lastName;
    public Spinner roleType;
    public Spinner memGender;
    TextView memberTypeText;

    ImageView addmemberImageView;

    LinearLayout addmemberOuterLayout;
    LinearLayout secondLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        bar.setTitle("Invite To Club");
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_add_member);

        email = (AutoCompleteTextView) findViewById(R.id.invite_email);

        firstName = (EditText) findViewById(R.id.invite_first_name);

        lastName = (EditText) findViewById(R.id.invite_last_name);
        memberTypeText = (TextView) findViewById(R.id.member_type_text);
        roleType = (Spinner) findViewById(R.id.invite_member_type);
        memGender = (Spinner) findViewById(R.id.invite_member_gender);
        Button mAddMember = (Button) findViewById(R.id.action_create_member);

        addmemberImageView = (ImageView) findViewById(R.id.add_member_image_view);
        addmemberOuterLayout = (LinearLayout) findViewById(R.id.add_member_outer_layout);
        secondLayout = (LinearLayout) findViewById(R.id.second_layout);

        // Touching the outer layout hides the soft keyboard for the view that has focus. Returning
        // false leaves the touch unconsumed, so child views still receive it.
        addmemberOuterLayout.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });

        // The header image is sized to a fifth of the screen height; for example, 1920 px gives
        // 384 px.
        int screenHeight = Utilities.getScreenHeight(AddMemberActivity.this);
        int newImgHeight = screenHeight / 5;
        addmemberImageView.getLayoutParams().height = newImgHeight;

        SharedPreferences settings;
        int mode = Activity.MODE_PRIVATE;
        settings = getSharedPreferences("DKPrefsFile", mode);

        // When the stored role id is 2, the role spinner is replaced by a fixed text, because
        // inviteMember ignores the spinner for that role and sends role 3.
        if (Integer.parseInt(settings.getString("role_id", "")) == 2) {
            memberTypeText.setVisibility(View.VISIBLE);
            roleType.setVisibility(View.GONE);
        }

        mAddMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteMember(firstName, lastName, email, roleType, memGender);

            }
        });

        // The listener returns false, so the IME action on the last-name field still gets its
        // default handling.
        lastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                return false;
            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is applied after the normal back handling, matching the transition
        // used by the Up button in onOptionsItemSelected.
        overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_member, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up finishes the activity directly, with the same transition as back.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Validates the three text fields, then builds and queues the invite request. Every check runs
     * before the decision, so each empty or bad field shows its error. Focus goes to the last
     * failing field in the order first name, last name, email.
     */
    private void inviteMember(EditText firstName, EditText lastName, AutoCompleteTextView email, Spinner roleType, Spinner memGender) {
        // Reset errors.
        firstName.setError(null);
        lastName.setError(null);
        email.setError(null);

        // Store values at the time of the invite attempt.

        String mEmail = email.getText().toString();
        String mFirstName = firstName.getText().toString();
        String mLastName = lastName.getText().toString();
        boolean cancel = false;
        View focusView = null;


        if (TextUtils.isEmpty(mFirstName)) {
            firstName.setError(getString(R.string.error_field_required));
            focusView = firstName;
            cancel = true;
        }

        if (TextUtils.isEmpty(mLastName)) {
            lastName.setError(getString(R.string.error_field_required));
            focusView = lastName;
            cancel = true;
        }

        // An empty email gets the required-field error; only a non-empty email is checked against
        // the email pattern.
        if (TextUtils.isEmpty(mEmail)) {
            email.setError(getString(R.string.error_field_required));
            focusView = email;
            cancel = true;
        } else if (!isEmailValid(mEmail)) {
            email.setError(getString(R.string.error_invalid_email));
            focusView = email;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            SharedPreferences settings;
            int mode = Activity.MODE_PRIVATE;
            settings = getSharedPreferences("DKPrefsFile", mode);
            String roleId = settings.getString("role_id", "");
            String memberGenderId;
            // Role mapping, traced: a user with role 1 sends 3 when the spinner is at position 2
            // and 2 at any other position. A user with role 2 sends 3. Any other role keeps the
            // initial 2.
            int memberRoleID = 2;
            int userRole = Integer.parseInt(roleId);
            if(userRole == 1) {
                switch (roleType.getSelectedItemPosition()) {
                    case 2:
                        memberRoleID = 3;
                        break;
                    default:
                        memberRoleID = 2;
                        break;
                }
            } else if(userRole == 2)
                memberRoleID = 3;


            // Spinner position 1 sends gender id "2"; every other position sends "1".
            if(memGender.getSelectedItemPosition() == 1)
                memberGenderId = "2";
            else
                memberGenderId = "1";


            // The keys are the JSON field names of the request body. The club id comes from the
            // same preferences file as the role.
            Map<String, String> params = new HashMap<>();

            params.put("firstName", mFirstName);
            params.put("email", mEmail);
            params.put("lastName", mLastName);
            params.put("clubGuId", settings.getString("club_id", ""));
            params.put("genderId", memberGenderId);
            params.put("roleId", Integer.toString(memberRoleID));
            params.put("appVersion", "3.1");

            JSONObject jsonObject = new JSONObject(params);
            // The dialog is final so both callbacks can dismiss it; whichever callback runs
            // dismisses it.
            final ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage("Loading...");
            pDialog.show();
            String urlJsonObj = DKGlobal.INVITE_MEMBER_URL;
            // The role is copied into a final local so the anonymous listener can pass it to
            // setMemRole.
            final int finalRoleEntered = memberRoleID;
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    urlJsonObj, jsonObject,
                    new Response.Listener<JSONObject>() {

                        // Keeps its initial value when the reply has no resultStatus.errorText,
                        // because the parse exception below is swallowed; the toast and finish
                        // still happen.
                        String errorText = "";

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("DK", response.toString());
                            pDialog.dismiss();
                            // The flags are updated before the reply is inspected, so they change
                            // whatever status the server reports.
                            setMemRole(finalRoleEntered);


                            if (response != null) {
                                try {
                                    JSONObject resultStatus = response.getJSONObject("resultStatus");
                                    errorText = resultStatus.getString("errorText");
                                } catch (Exception e) {
                                }
                            }


                            Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
                            // The success path closes the screen. The error listener below does
                            // not, which leaves the filled form open for another try.
                            finish();
                            overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);


                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("DK", "Error: " + error.getMessage());
                    pDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Error. Try Again", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("Authorization", "Bearer "+ getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("access_token", ""));
                    return headers;
                }
            };

            // Uses DKGlobal's timeout with Volley's default retry count and backoff multiplier.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DKGlobal.RETRY_POLICY_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjectRequest, "Post_Create_Member");

        }
    }

    /**
     * Clears all three AppController profile-type flags, then sets two of them by role. Role 3
     * sets member and mixed, role 2 sets mixed and coach, and any other value leaves all three
     * false.
     */
    public void setMemRole(int memberRole){
        AppController.setProfileTypeMember(false);
        AppController.setProfileTypeMixed(false);
        AppController.setProfileTypeCoach(false);
        if(memberRole == 3){
            AppController.setProfileTypeMember(true);
            AppController.setProfileTypeMixed(true);
        } else if (memberRole == 2){
            AppController.setProfileTypeMixed(true);
            AppController.setProfileTypeCoach(true);
        }
    }





    /**
     * Null returns false before the matcher is built. Otherwise the whole string must match
     * Android's EMAIL_ADDRESS pattern, so trailing extra text fails.
     */
    private boolean isEmailValid(String email) {
        if (email == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


}
