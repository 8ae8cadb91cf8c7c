/*
 * Checks that both fields are filled and posts them as a JSON body to DKGlobal.LOGIN_URL through
 * the shared Volley queue. On a reply it writes the user's ids, token, name and photo to
 * DKPrefsFile and opens MainActivity as a fresh task. DKGlobal.LOGIN_IN_PROGRESS stays raised from
 * queuing until either listener runs.
 */
package com.zalvivik.dragonking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.utilities.DKGlobal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by MainActivity when no user is logged in, and by screens whose request gets a 401 or 404.
 * Logs in with e-mail and password, stores what the other screens read in DKPrefsFile and opens
 * MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    EditText email;
    EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = (EditText) findViewById(R.id.login_email);
        password = (EditText) findViewById(R.id.login_password);
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    /**
     * The e-mail is checked first, so when both fields are empty only the e-mail field shows the
     * error; neither value gets a format check.
     */
    void attemptLogin() {
        String mEmail = email.getText().toString();
        String mPassword = password.getText().toString();
        if (TextUtils.isEmpty(mEmail)) {
            email.setError(getString(R.string.error_field_required));
            return;
        }
        if (TextUtils.isEmpty(mPassword)) {
            password.setError(getString(R.string.error_field_required));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("email", mEmail);
            body.put("password", mPassword);
        } catch (JSONException e) {
            // Putting two string values is not expected to throw, but if it did, the method would
            // return with no request and no message.
            return;
        }
        // It is raised before queuing and lowered in both the success and the error listener
        // below.
        DKGlobal.LOGIN_IN_PROGRESS = true;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, DKGlobal.LOGIN_URL, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DKGlobal.LOGIN_IN_PROGRESS = false;
                        try {
                            // This throws JSONException when any expected key is missing, and
                            // because apply runs only after every getString, nothing is stored
                            // then.
                            storeLogin(getApplicationContext(), response);
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Login failed", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK removes this and every other screen of the
                        // task, so Back from MainActivity does not return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DKGlobal.LOGIN_IN_PROGRESS = false;
                // Every Volley error, including a timeout or no network, is reported as bad
                // credentials.
                Toast.makeText(getApplicationContext(), "Invalid email or password", Toast.LENGTH_SHORT).show();
            }
        });
        // With zero retries, a POST that times out after RETRY_POLICY_TIMEOUT ms is not sent
        // again.
        request.setRetryPolicy(new DefaultRetryPolicy(DKGlobal.RETRY_POLICY_TIMEOUT, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request, DKGlobal.TAG_POST_LOGIN);
    }

    /**
     * Stores the login reply under the keys the other screens read.
     */
    static void storeLogin(Context context, JSONObject response) throws JSONException {
        // userName joins first and last name with one space, so "Ann" and "Lee" give "Ann Lee".
        // apply updates the in-memory preferences at once, so MainActivity sees them.
        context.getSharedPreferences("DKPrefsFile", MODE_PRIVATE).edit()
                .putBoolean("is_login", true)
                .putString("user_id", response.getString("userId"))
                .putString("role_id", response.getString("roleId"))
                .putString("club_id", response.getString("clubId"))
                .putString("club_name", response.getString("clubName"))
                .putString("access_token", response.getString("access_token"))
                .putString("userName", response.getString("firstName") + " " + response.getString("lastName"))
                .putString("profilePicture", response.getString("photo"))
                .apply();
    }
}
