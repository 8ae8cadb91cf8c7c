/*
 * Checks the new password with MainActivity.isValidPassword and against its confirmation. It then
 * shows a progress dialog and hands the stored user_id, the password and that dialog to
 * MainActivity.updatePassword.
 */
package com.zalvivik.dragonking;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Started from item 2 of MainActivity's navigation drawer. Checks the new password with
 * MainActivity's rule and sends it through MainActivity.updatePassword, which toasts the outcome.
 */
public class changePasswordActivity extends AppCompatActivity {

    EditText newPassword;
    EditText confirmPassword;
    /**
     * Created once in onCreate and passed to MainActivity.updatePassword with each request.
     */
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        newPassword = (EditText) findViewById(R.id.new_password);
        confirmPassword = (EditText) findViewById(R.id.confirm_password);
        pDialog = new ProgressDialog(this);
        Button changeButton = (Button) findViewById(R.id.change_password_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    void changePassword() {
        String mPassword = newPassword.getText().toString();
        // The error text states an 8-character minimum, but the rule itself lives in
        // MainActivity.isValidPassword.
        if (!MainActivity.isValidPassword(mPassword)) {
            newPassword.setError("Password must have at least 8 characters");
            return;
        }
        // This is compared only after the new password passes, so a rejected password never
        // reaches this check.
        if (!mPassword.equals(confirmPassword.getText().toString())) {
            confirmPassword.setError("Passwords do not match");
            return;
        }
        pDialog.setMessage("Loading...");
        pDialog.show();
        // An empty user_id is sent when none is stored.
        MainActivity.updatePassword(this, getSharedPreferences("DKPrefsFile", MODE_PRIVATE).getString("user_id", ""),
                mPassword, pDialog);
        // Started from the home screen's drawer: go back there while the toast reports the outcome.
        if (getIntent().getBooleanExtra("formMainActivity", false)) {
            // This runs only when the extra is set; otherwise this screen stays open.
            finish();
            overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
        }
    }
}
