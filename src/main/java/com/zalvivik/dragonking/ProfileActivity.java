/*
 * Shows one member's profile and lets permitted users edit and save it. onCreate reads the target
 * user and the launch flags from the intent, locks every field and fetches the profile with a
 * Volley GET, and renderProfile fills the form. Edit and Save in the options menu flip isEditting,
 * which drives both the menu and invalidateProfile. A save can go through an invite dialog, then
 * checkMemberType, then an optional multipart upload of a cropped picture, then a JSON PUT built
 * by getParams. parseResponseAfterUpdate then raises refresh flags in AppController for whichever
 * screen launched this one. pDialog, reInvite, imPathAfterSelection and emailBeforeUpdate are
 * state shared between these steps.
 */
package com.zalvivik.dragonking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.profilePic.ImageCropActivity;
import com.zalvivik.dragonking.profilePic.PicModeSelectDialogFragment;
import com.zalvivik.dragonking.utilities.DKGlobal;
import com.zalvivik.dragonking.utilities.DecimalDigitsInputFilter;
import com.zalvivik.dragonking.utilities.Utilities;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the picture-mode listener so that PicModeSelectDialogFragment can call back into
 * onPicModeSelected with the user's choice of camera or gallery.
 */
public class ProfileActivity extends AppCompatActivity implements PicModeSelectDialogFragment.IPicModeSelectListener {


    private static final int SELECT_PICTURE = 1;
    /**
     * Request code for the ImageCropActivity launch, matched in onActivityResult to pick up the
     * cropped image path.
     */
    public final static int REQUEST_CODE_UPDATE_PIC = 1;
    protected static final int CAMERA_REQUEST = 0;
    protected static final int GALLERY_PICTURE = 1;
    public static final String TAG = "ImageViewActivity";
    private static final int ROTATION_DEGREES = 90;
    private static final Integer MAX_IMAGE_DIMENSION = 512;
    protected long dateMilliSecond;
    String filePathImage = "";
    /**
     * Path of the cropped image returned by ImageCropActivity. While it is empty, saveMember skips
     * the upload and goes straight to updateProfile.
     */
    String imPathAfterSelection = "";
    EditText lastName;
    EditText membershipId;
    EditText clubName;
    EditText email;
    EditText note;
    /**
     * These launch flags are read from the intent extras in onCreate, and each one decides which
     * AppController refresh flags parseResponseAfterUpdate raises after a successful save.
     */
    Boolean isfromMemberActivity = false;
    Boolean isfromMainActivity = false;
    Boolean formTeamMemberListActivity = false;
    Boolean fromBoatConfiguration = false;
    Boolean fromAddMemberActivity = false;
    /**
     * Sent as the "reInvite" parameter. It is reset on every Save and set to true only by the Yes
     * button of the invite dialog.
     */
    Boolean reInvite = false;
    /**
     * Email as loaded from the server, kept so a Save can tell whether the email field was
     * changed.
     */
    String emailBeforeUpdate = null;
    /**
     * Role and id of the logged-in user, taken from the "DKPrefsFile" preferences. Roles "1" and
     * "2" get the edit menu for any profile, and role "3" is kept from changing member type,
     * status, gender and club name.
     */
    String loginUserRoleId;
    String userId;
    String loginUserId;
    TextView memberTypeText;
    TextView memStatusText;
    TextView memGenderText;
    TextView dateText;
    EditText firstName, height, weight;
    EditText phoneNumber;
    Spinner position, memStatus;
    CircularImageView img_logo;
    Spinner memberType, memGender;
    /**
     * mem_type holds the server roleId, which starts at 1. mem_status is the status spinner index,
     * 0 for a true status and 1 for false. mem_gender is the 0-based gender spinner index.
     */
    int mem_type, mem_status, mem_gender = 0, mem_gender_test = 0;
    TextView user_name;
    Member memberAfterProfileUpdated;
    /**
     * True while the form is in edit mode. It selects Save or Edit in onPrepareOptionsMenu and
     * makes onBackPressed ask before leaving.
     */
    boolean isEditting;
    Button imageUpBtn;

    /**
     * A single non-cancelable progress dialog is shared by the load, the upload and the update, so
     * each step checks isShowing before showing or dismissing it.
     */
    ProgressDialog pDialog;
    boolean createProfile;
    ScrollView profileScrollView;
    LinearLayout layoutFocus;
    /**
     * Date of birth parsed from the server response, used as the starting date of the date picker.
     * It stays null when the profile has no date.
     */
    Date parsedDate;

    private Dialog dialog;
    private String selectedImagePath;
    private String imageLink;
    private String encodedImage = null;
    private Intent pictureActionIntent = null;
    public boolean isImageSelected = false;
    /**
     * Byte length of the multipart body, set just before the upload runs and used as the
     * denominator for the progress percentage.
     */
    long totalSize = 0;
    private static int rotationTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views, wires the listeners and tabs, reads the launch data, locks the form and
        // then starts the profile download.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Profile");
        actionBar.setElevation(0);

        img_logo = (CircularImageView) findViewById(R.id.profile_image);
        imageUpBtn = (Button) findViewById(R.id.image_btn);
        user_name = (TextView) findViewById(R.id.user_name);

        dateText = (TextView) findViewById(R.id.date_text);
        membershipId = (EditText) findViewById(R.id.membership_id);
        clubName = (EditText) findViewById(R.id.clubname_id);
        firstName = (EditText) findViewById(R.id.first_name);
        lastName = (EditText) findViewById(R.id.last_name);
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        height = (EditText) findViewById(R.id.height);
        weight = (EditText) findViewById(R.id.weight);
        // Weight input goes through DecimalDigitsInputFilter with arguments 3 and 1, which limits
        // what can be typed into the field.
        weight.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 1)});


        note = (EditText) findViewById(R.id.note);
        position = (Spinner) findViewById(R.id.position);
        memberType = (Spinner) findViewById(R.id.member_type);
        memStatus= (Spinner) findViewById(R.id.member_status);
        memberTypeText = (TextView) findViewById(R.id.member_type_text);
        memStatusText= (TextView) findViewById(R.id.member_status_text);
        memGender= (Spinner) findViewById(R.id.member_gender);
        memGenderText=(TextView)findViewById(R.id.member_gender_text);
        email = (EditText) findViewById(R.id.email);

        profileScrollView = (ScrollView) findViewById(R.id.profile_scroll_view);
        layoutFocus = (LinearLayout) findViewById(R.id.layout_focus);

        // Posting the scroll defers it until after the first layout pass, when the scroll view has
        // measured content that fullScroll can move to the top.
        profileScrollView.post(new Runnable() {
            public void run() {
                profileScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // Any touch on the scroll area hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so scrolling still works.
        profileScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(
                        ProfileActivity.this.getWindow().getDecorView().getWindowToken(), 0);
                return false;
            }
        });


        imageUpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddProfilePicDialog();
            }
        });

        dateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(v);
            }
        });

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Keeps the header name in step with the two name fields. The changed field supplies its
        // new text and the other field is read directly, so first "Ann" and last "Lee" show "Ann
        // Lee". The watchers also fire when renderProfile calls setText, so after loading, the
        // header ends up as the composed field values.
        firstName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString() + " " + lastName.getText();
                user_name.setText(name);
            }
        });

        lastName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = firstName.getText() + " " + s.toString();
                user_name.setText(name);
            }
        });


        // Builds three tabs over the tab1, tab2 and tab3 layouts. setup() must run before any tab
        // is added.
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        tabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.tab_host_color));
        TabHost.TabSpec tab1 = tabHost.newTabSpec("First Tab");
        TabHost.TabSpec tab2 = tabHost.newTabSpec("Second Tab");
        TabHost.TabSpec tab3 = tabHost.newTabSpec("Third tab");

        tab1.setIndicator(getResources().getString(R.string.title_personal));
        tab1.setContent(R.id.tab1);

        tabHost.addTab(tab1);

        tab2.setIndicator(getResources().getString(R.string.title_training));
        tab2.setContent(R.id.tab2);
        tabHost.addTab(tab2);

        tab3.setIndicator("Account");
        tab3.setContent(R.id.tab3);
        tabHost.addTab(tab3);

        // Switching tabs hides the keyboard so it does not stay open over a tab with no focused
        // field.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(ProfileActivity.this.getWindow().getDecorView().getWindowToken(), 0);
            }
        });

        loginUserId = getSharedPreferences("DKPrefsFile", 0).getString("user_id", "");
        loginUserRoleId = getSharedPreferences("DKPrefsFile", 0).getString("role_id", "");
        // The launching intent must carry extras, because getExtras() is dereferenced directly.
        // user_id picks the profile to load, and the missing boolean flags read as false.
        userId = getIntent().getExtras().getString("user_id");
        isfromMemberActivity = getIntent().getExtras().getBoolean("fromMemberActivity");
        isfromMainActivity = getIntent().getExtras().getBoolean("fromMainActivity");
        formTeamMemberListActivity = getIntent().getExtras().getBoolean("formTeamMemberListActivity");
        fromBoatConfiguration = getIntent().getExtras().getBoolean("fromBoatConfiguration");
        fromAddMemberActivity = getIntent().getExtras().getBoolean("fromAddMemberActivity");
        // The form opens in the mode held by createProfile, but invalidateProfile(false) on the
        // next line locks every field regardless.
        isEditting = createProfile;

        invalidateProfile(false);

        // The profile is fetched only when a connection is reported. Otherwise a toast is shown
        // and the form stays empty.
        if (DKGlobal.isConnectingToInternet(getApplicationContext())) {
            getProfileData(userId);
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    @Override
    public void onPicModeSelected(String pPicMode) {
        long tsLong = System.currentTimeMillis() / 1000;
        String timesTamp = Long.valueOf(tsLong).toString();

        AppController.setTempImageName(userId+".jpg");
        String action = "action-gallery";
        if(pPicMode.equalsIgnoreCase("Camera")){
            action = "action-camera";
        }
        actionProfilePic(action);
    }

    /**
     * Decodes the cropped file at full size into the avatar view. A null path leaves the current
     * image in place.
     */
    private void showCroppedImage(String mCurrentPhotoPath) {

        if (mCurrentPhotoPath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
            img_logo.setImageBitmap(bitmap);
        }
    }


    /**
     * Opens the camera-or-gallery chooser with this activity as the listener, so the choice comes
     * back through onPicModeSelected.
     */
    private void showAddProfilePicDialog() {

        PicModeSelectDialogFragment picModeSelectDialogFragment = new PicModeSelectDialogFragment();
        picModeSelectDialogFragment.setiPicModeSelectListener(this);
        picModeSelectDialogFragment.show(getFragmentManager(), "picModeSelector");
    }

    /**
     * Starts the crop screen for a result. The action string tells it whether to use the camera or
     * the gallery.
     */
    private void actionProfilePic(String action) {
        Intent startIntent = new Intent(ProfileActivity.this, ImageCropActivity.class);
        startIntent.putExtra("ACTION", action);
        startActivityForResult(startIntent, REQUEST_CODE_UPDATE_PIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent startIntent) {

        if (requestCode == REQUEST_CODE_UPDATE_PIC) {
            if (resultCode == Activity.RESULT_OK) {

                imPathAfterSelection = startIntent.getStringExtra("image-path");
                showCroppedImage(imPathAfterSelection);

            } else if (resultCode != Activity.RESULT_CANCELED) {

                String errMsg = startIntent.getStringExtra("error_msg");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }
    /**
     * Sends an authenticated GET for PROFILE_URL plus the user id and renders the JSON on success.
     * The retry policy allows one retry with a backoff multiplier of 1.0 after
     * DKGlobal.RETRY_POLICY_TIMEOUT. An error response shows a toast and, for any status code
     * other than 200, resets the avatar to the default image.
     */
    private void getProfileData(String userId) {
        if (DKGlobal.isConnectingToInternet(this.getApplicationContext())) {

            this.pDialog.setMessage("Loading Profile Data ...");
            this.pDialog.show();

            String url = DKGlobal.PROFILE_URL + userId;
            JsonObjectRequest objRequest;

            objRequest = new JsonObjectRequest(
                    Request.Method.GET, url, "", new com.android.volley.Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    // The dialog is dismissed before rendering, so a rendering exception, which is
                    // only printed, cannot leave the screen blocked.
                    if (pDialog.isShowing())
                        pDialog.dismiss();

                    try {

                        renderProfile(response);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;

                        switch (statusCode) {
                            case HttpStatus.SC_OK:
                                Log.d("Response", "Response code 200");
                                break;
                            case HttpStatus.SC_UNAUTHORIZED:
                                Log.e("Response", "Response code 401");

                                img_logo.setImageResource(R.drawable.default_profile_image);
                                break;
                            case HttpStatus.SC_BAD_REQUEST:
                                Log.e("Response", "Response code 400");

                                img_logo.setImageResource(R.drawable.default_profile_image);
                                break;
                            default:
                                Log.e("Response", "Response Default");
                                img_logo.setImageResource(R.drawable.default_profile_image);
                        }
                    }

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("Authorization", "Bearer " + getSharedPreferences("DKPrefsFile", 0).
                            getString("access_token", ""));
                    return headers;
                }
            };
            objRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DKGlobal.RETRY_POLICY_TIMEOUT, 1, 1.0f));
            AppController.getInstance().addToRequestQueue(objRequest, "Get_Profile");
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    /**
     * Fills every view from the "responseData" object. Any JSON exception stops rendering at the
     * field that failed, and the fields set before it keep their values.
     */
    private void renderProfile(JSONObject obj) {
        if (obj != null)
            try {
                JSONObject resp = obj.getJSONObject("responseData");
                String loginUserImageUrl = DKGlobal.USER_PHOTO_URL + resp.getString("userId");
                SharedPreferences prefs = getSharedPreferences("DKPrefsFile", 0);
                String roleId = prefs.getString("role_id", "");

                String loginUserId=prefs.getString("user_id", "");
                if (loginUserImageUrl != null && !loginUserImageUrl.isEmpty() && !loginUserImageUrl.equals("null")) {
                    // Both Picasso caches are bypassed so that a freshly uploaded picture shows up
                    // instead of a stale copy. The image is resized to 100x100 and cropped to a
                    // circle, with the default image as both placeholder and fallback on error.
                    Picasso.with(getApplicationContext())
                            .load(loginUserImageUrl)
                            .memoryPolicy(MemoryPolicy.NO_CACHE )
                            .networkPolicy(NetworkPolicy.NO_CACHE )
                            .resize(100, 100)
                            .placeholder(R.drawable.default_profile_image)
                            .error(R.drawable.default_profile_image)
                            .transform(new CircleTransform())
                            .into(img_logo);
                } else {
                    img_logo.setImageResource(R.drawable.default_profile_image);
                }
                // The header gets "first last" when a first name exists. Otherwise it gets the
                // placeholder "Profile Name". The name watchers may replace this text once the
                // fields below are set.
                if (resp.has("firstName")) {
                    String username = resp.getString("firstName") + "";
                    if (resp.has("lastName"))
                        username = username + " " + resp.getString("lastName");
                    else
                        username = username + "";
                    user_name.setText(username);
                } else {
                    user_name.setText("Profile Name");
                }
                firstName.setText(checkValues(resp.getString("firstName")));
                lastName.setText(checkValues(resp.getString("lastName")));
                phoneNumber.setText(checkValues(resp.getString("phoneNumber1")));
                email.setText(checkValues(resp.getString("email")));
                // Holds the loaded email for the change check that onOptionsItemSelected runs on
                // Save.
                emailBeforeUpdate = checkValues(resp.getString("email"));
                height.setText(checkValues(resp.getString("height")));

                // Weight is only shown to the member themselves and to roles 1 and 2
                if(!resp.getString("userId").equals(loginUserId)&& !roleId.equals("1")&& !roleId.equals("2")){
                    weight.setVisibility(View.GONE);
                }else {
                    weight.setVisibility(View.VISIBLE);
                }
                weight.setText(checkValues(resp.getString("weight")));
                note.setText(checkValues(resp.getString("note")));

                // Spinner positions start at 0 while server roleIds start at 1, so roleId 3
                // selects position 2. getParams adds the 1 back when saving.
                memberType.setSelection(resp.getInt("roleId") - 1);
                mem_type = resp.getInt("roleId");

                // A true status selects position 0 and a false one position 1, which matches
                // getParams sending flagActive "true" only for position 0.
                memStatus.setSelection((resp.getBoolean("status")) ? 0 : 1);



                mem_gender = resp.getInt("genderId");

                membershipId.setText(checkValues(resp.getString("membershipId")));
                clubName.setText(checkValues(resp.getString("clubName")));

                // genderId 1 or 2 becomes spinner position 0 or 1, and any other value falls back
                // to 0. Example: genderId 2 gives position 1, and getParams then sends 1 + 1 = 2.
                // An unknown gender is saved back as 1.
                if (mem_gender == 1 || mem_gender == 2) {
                    mem_gender = mem_gender - 1;
                    mem_gender_test = resp.getInt("genderId");
                } else
                    mem_gender = 0;

                memGender.setSelection(mem_gender);
                mem_status = (resp.getBoolean("status")) ? 0 : 1;
                String[] memberStatus=getResources().getStringArray(R.array.member_status);
                String[] memberGender=getResources().getStringArray(R.array.member_type_gender);
                // These read-only labels index the resource arrays with the same positions as the
                // spinners. A roleId outside the member_type_arrays range throws and is caught
                // below, which leaves the rest of the form unset.
                memStatusText.setText(memberStatus[mem_status]);
                memGenderText.setText(memberGender[mem_gender]);
                String[] memberTypes = getResources().getStringArray(R.array.member_type_arrays);
                memberTypeText.setText(memberTypes[mem_type - 1]);

                String preferredSide = resp.getString("preferedSide");
                // A numeric preferred side is used directly as the position spinner index, and
                // getParams sends that index back. Text that does not parse as a number throws.
                position.setSelection((preferredSide == "null") ? 0 : Integer.parseInt(preferredSide));

                String dateOfBirth = resp.getString("dob");
                // The server sends the date as "yyyy-MM-dd'T'HH:mm:ss" and it is shown as
                // dd/MM/yyyy. For example, "1990-03-15T00:00:00" shows "15/03/1990" and sets
                // parsedDate for the picker. A parse failure leaves the date text unchanged.
                if (dateOfBirth != "null" && !dateOfBirth.isEmpty()) {
                    SimpleDateFormat inputSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    SimpleDateFormat outPutSDF = new SimpleDateFormat("dd/MM/yyyy");
                    try {
                        parsedDate = inputSDF.parse(dateOfBirth);
                        String s = outPutSDF.format(parsedDate);
                        dateText.setText(s);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else
                    dateText.setText("");
            } catch (Exception ex) {
                Log.e("Error.Response", ex.toString());
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (loginUserRoleId.equals("1") || loginUserRoleId.equals("2") || loginUserId.equals(userId)) {
            if (isEditting) {
                getMenuInflater().inflate(R.menu.menu_admin_profile, menu);
                menu.removeItem(R.id.action_edit);

            } else {
                getMenuInflater().inflate(R.menu.menu_admin_profile, menu);
                menu.removeItem(R.id.action_save);

            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any action, so a dialog or mode switch does not appear
        // under it.
        int id = item.getItemId();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(ProfileActivity.this.getWindow().getDecorView().getWindowToken(), 0);
        if (id == android.R.id.home) {
            onBackPressed();

        }
        // Edit only flips the flag, rebuilds the menu to show Save and unlocks the fields. Nothing
        // is sent until Save.
        if (id == R.id.action_edit) {
            isEditting = true;
            invalidateOptionsMenu();
            invalidateProfile(isEditting);

        } else if (id == R.id.action_save) {

            // Each save sends an invite only when Yes is chosen for it.
            reInvite = false;
            String updatedEmail = email.getText().toString();

             // The invite question appears only when the logged-in role is not "3", the email
             // differs from the loaded one and the profile is someone else's. Both buttons save,
             // and Yes first sets reInvite so getParams sends "true". In every other case the save
             // runs at once with reInvite false.
             if (!loginUserRoleId.equals("3")&&!updatedEmail.equals(emailBeforeUpdate)&&!userId.equals(loginUserId)) {
                 String message = "Invite User?\n\n";
                 message += "If you press Yes, the user will receive an email with a new password\n\n";
                 message += "If you press No, the user will not receive an email but can log in to the app using the updated email and old password";

                 new AlertDialog.Builder(this)
                         .setTitle("Send New Invite")
                         .setMessage(message)
                         .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 reInvite = true;
                                 saveMember();
                             }
                         })
                         .setNegativeButton("No", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 saveMember();

                             }
                         })
                         .show();
             }
             else{
                 saveMember();
             }

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Leaves edit mode before any check, so the form locks again even when the device is offline
     * or the member type is rejected. The edited text stays in the fields. With a new picture, the
     * upload runs first and its dialog stays up through updateProfile.
     */
    private void saveMember() {

        isEditting = false;
        invalidateProfile(isEditting);
        invalidateOptionsMenu();

        if (DKGlobal.isConnectingToInternet(getApplicationContext())) {

            if(checkMemberType()) {
                if (!imPathAfterSelection.equals("")) {

                    if (!pDialog.isShowing()) {
                        pDialog.setMessage("Please wait while your data is saved ...");
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }
                    uploadimageforurl();
                } else {
                    updateProfile(userId);
                }
            }else{
                AppController.showToastFromAppcontroller("You can't edit member type");
            }
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }
    }

    /**
     * The requested type is the spinner position plus 1. Examples: role 1 passes for any type, and
     * role 2 picking position 0 gives 2 <= 1, which fails. The check ignores the saved type, so a
     * role-2 user editing a type-1 member is refused even without touching the spinner.
     * loginUserRoleId must be numeric or parseInt throws.
     */
    public boolean checkMemberType(){

        int loginRoleId=Integer.parseInt(loginUserRoleId);
        int memberNewType=memberType.getSelectedItemPosition()+1;
        int membeSavedType=mem_type;

        Log.d("ll","");

        // The logged-in role may not assign a member type ranked above its own
        return loginRoleId <= memberNewType;
    }

    @Override
    public void onBackPressed() {

        if (isEditting) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Exit without saving?").setPositiveButton("Yes",new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProfileActivity.this.finish();
                    overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
                }
            }).setNegativeButton("No", null);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
        }


    }

    /**
     * DatePicker months start at 0, hence the +1. Day and month are not zero-padded, so 5 March
     * 1990 gives "5/3/1990", which the dd/MM/yyyy parse in getParams still accepts. parsedDate is
     * not updated here.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker,
                              int year, int month, int day) {
            try {
                String text = day + "/" + (month + 1) + "/" + year;
                dateText.setText(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    @Nullable
    protected Dialog onCreateDialog(int id) {
        java.util.Calendar cal = java.util.Calendar.getInstance();

        if (parsedDate != null)
            cal.setTime(parsedDate);

        return new DatePickerDialog(this, myDateListener, cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH));

    }

    /**
     * Opens the date picker through the managed-dialog mechanism. onCreateDialog ignores the id.
     */
    public void setDate(View view) {
        showDialog(999);
    }

    /**
     * Runs the picture upload off the UI thread. Its result decides in onPostExecute whether the
     * profile update follows.
     */
    private void uploadimageforurl() {

        new UploadFileToServer().execute();
    }

    /**
     * Posts the cropped file as the multipart part "image" to FILE_UPLOAD_URL. uploaded becomes
     * true only on HTTP 200, and any other status or I/O failure turns into the returned message
     * string.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {

        boolean uploaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        private String uploadFile() {
            String responseString = null;

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(DKGlobal.FILE_UPLOAD_URL);

            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Turns transferred bytes into a percentage of totalSize. Example:
                                // 256000 of 512000 bytes gives 50.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });
                File sourceFile = new File(imPathAfterSelection);

                // Adding file data to http body
                entity.addPart("image", new FileBody(sourceFile));

                // The length is read after the file part is added, so it covers the whole body,
                // and before execute, so progress callbacks have a denominator.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                    uploaded = true;
                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            } finally {
                // Shutting down in finally releases the connection whether the post succeeded, got
                // an error status or threw.
                httpclient.getConnectionManager().shutdown();
            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("response", "Response from server: " + result);

            if (uploaded) {
                updateProfile(userId);
            } else {
                if (pDialog.isShowing())
                    pDialog.dismiss();
                AppController.showToastFromAppcontroller("Profile Not Updated. Please Try It Later");
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Switches every input between read-only and editable. The position spinner gets a touch
     * listener that consumes touches while locked. Role "3" and read-only mode show text labels in
     * place of the type, status and gender spinners and lock the club name. Focus is then made
     * available on layoutFocus and the scroll view is moved toward it.
     */
    private void invalidateProfile(Boolean flag) {
        final Boolean isEditable = flag;
        img_logo.setClickable(isEditable);
        imageUpBtn.setClickable(isEditable);
        dateText.setClickable(isEditable);
        firstName.setFocusable(isEditable);
        firstName.setFocusableInTouchMode(isEditable);
        lastName.setFocusable(isEditable);
        lastName.setFocusableInTouchMode(isEditable);
        phoneNumber.setFocusable(isEditable);
        phoneNumber.setFocusableInTouchMode(isEditable);
        height.setFocusable(isEditable);
        height.setFocusableInTouchMode(isEditable);
        weight.setFocusable(isEditable);
        weight.setFocusableInTouchMode(isEditable);
        note.setFocusable(isEditable);
        note.setFocusableInTouchMode(isEditable);

        position.setClickable(isEditable);
        position.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return !isEditable;
            }
        });

        email.setFocusable(isEditable);
        email.setFocusableInTouchMode(isEditable);
        membershipId.setFocusable(isEditable);
        membershipId.setFocusableInTouchMode(isEditable);
        clubName.setFocusable(isEditable);
        clubName.setFocusableInTouchMode(isEditable);
        // Role "3" gets the labels even in edit mode, so that role can never change type, status,
        // gender or club name from this screen.
        if(loginUserRoleId.equals("3")||!isEditable){
            memStatusText.setVisibility(View.VISIBLE);
            memberTypeText.setVisibility(View.VISIBLE);
            memGenderText.setVisibility(View.VISIBLE);

            memberType.setVisibility(View.GONE);
            memStatus.setVisibility(View.GONE);
            memGender.setVisibility(View.GONE);

            clubName.setFocusable(false);
            clubName.setFocusableInTouchMode(false);
        }
        else{
            memStatusText.setVisibility(View.GONE);
            memberTypeText.setVisibility(View.GONE);
            memGenderText.setVisibility(View.GONE);

            memberType.setVisibility(View.VISIBLE);
            memStatus.setVisibility(View.VISIBLE);
            memGender.setVisibility(View.VISIBLE);

        }
        memberType.setClickable(isEditable);
        memStatus.setClickable(isEditable);
        memGender.setClickable(isEditable);
        layoutFocus.setFocusable(true);
        layoutFocus.setFocusableInTouchMode(true);
        profileScrollView.scrollTo(layoutFocus.getTop(), layoutFocus.getLeft());

    }

    /**
     * Builds the parameters and sends them as a JSON PUT to UPDATE_PROFILE_URL plus the user id,
     * with the same token header and retry policy as the load. An upload that ran first leaves the
     * dialog showing, so only its message changes here.
     */
    private void updateProfile(String userId) {
        if (DKGlobal.isConnectingToInternet(getApplicationContext())) {

            HashMap<String, String> params = getParams(userId);
            if (params.size() > 0) {
                if (!pDialog.isShowing()) {
                    pDialog.setMessage("Please wait while your data is saved ...");
                    pDialog.setCancelable(false);
                    pDialog.show();
                } else
                    pDialog.setMessage("Profile Data Updating ...");
                String authorizationkey = getSharedPreferences("DKPrefsFile", 0).getString("access_token", "");

                String url = DKGlobal.UPDATE_PROFILE_URL + userId;
                JsonObjectRequest objRequest;

                objRequest = new JsonObjectRequest(
                        Request.Method.PUT, url, new JSONObject(params), new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (pDialog.isShowing())
                            pDialog.setMessage("Profile Information Updated...");

                        try {
                            // Refresh flags and the role are stored before the response is read
                            // further. An exception after this point shows the "not updated" toast
                            // even though the server answered.
                            parseResponseAfterUpdate(response);

                            JSONObject object = response.getJSONObject("responseData");

                            SharedPreferences pref = getSharedPreferences("DKPrefsFile", 0);

                            // The returned club name is stored for every saved profile, not only
                            // the logged-in user's own.
                            pref.edit().putString("club_name", object.get("clubName").toString()).commit();

                            String loginUserId=pref.getString("user_id", "");
                            String resp_UserId=object.getString("userId");

                            // Photo and display name are stored in preferences only when the saved
                            // profile belongs to the logged-in user.
                            if(loginUserId.equals(resp_UserId)) {

                                String pic = "";
                                if (object.has("photo")) {
                                    pic = object.getString("photo");
                                    pref.edit().putString("profilePicture", pic).commit();
                                }
                                String username = "";
                                if (object.has("firstName")) {
                                    username = object.getString("firstName");
                                    if (object.has("lastName"))
                                        username = username + " " + object.getString("lastName");
                                    pref.edit().putString("userName", username).commit();
                                }
                            }
                            if (pDialog.isShowing())
                                pDialog.dismiss();

                            AppController.showToastFromAppcontroller("Profile Updated Successfully");
                        } catch (Exception ex) {
                            if (pDialog.isShowing())
                                pDialog.dismiss();
                            AppController.showToastFromAppcontroller("Profile Not Updated. Please Try It Later");
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        AppController.showToastFromAppcontroller("Profile Not Updated. Please Try It Later");
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        headers.put("Authorization", "Bearer " + getSharedPreferences("DKPrefsFile", 0).
                                getString("access_token", ""));
                        return headers;
                    }
                };
                objRequest.setRetryPolicy(new DefaultRetryPolicy(
                        DKGlobal.RETRY_POLICY_TIMEOUT, 1, 1.0f));
                AppController.getInstance().addToRequestQueue(objRequest, "Get_Profile");
            } else {
                AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
            }
        }

    }

    /**
     * Raises the AppController refresh flags that match how this screen was opened. Several can be
     * set at once. When it was opened from the main activity, the returned roleId is written to
     * preferences so role changes apply to the current user.
     */
    public void parseResponseAfterUpdate(JSONObject jsObject) {
        try {
            if (isfromMainActivity) {
                String role_id = jsObject.getJSONObject("responseData").getString("roleId");
                SharedPreferences newPref = getSharedPreferences("DKPrefsFile", 0);
                SharedPreferences.Editor newEdit = newPref.edit();
                newEdit.putString("role_id", role_id);
                newEdit.commit();
            }
            if (isfromMemberActivity) {
                AppController.setProfileUpdatedForMemverFragemt(true);
                AppController.setProfileTypeMember(true);
                AppController.setProfileTypeMixed(true);
                AppController.setProfileTypeCoach(true);
            }

            if(formTeamMemberListActivity){
                AppController.setProfileUpdatedfromProfileforteamlist(true);
            }
            if(fromBoatConfiguration){
                AppController.setProfileUpdatedfromProfileforteamlist(true);
                AppController.setProfileUpdatedforBoatConfig(true);
            }
            if(fromAddMemberActivity){
                AppController.setProfileUpdatedfromProfileforteamlist(true);
                AppController.setIsProfileUpdatedforteammemberlist(true);
            }


        } catch (JSONException e) {
            if (pDialog.isShowing())
                pDialog.dismiss();
            AppController.showToastFromAppcontroller("Profile Updated Successfully");
            e.printStackTrace();
        }
    }

    /**
     * Collects the form into string parameters for the update. currentUserGuid is the logged-in
     * user and userId is the profile being saved.
     */
    private HashMap getParams(String userId) {

        firstName.setError(null);
        lastName.setError(null);
        phoneNumber.setError(null);

        email.setError(null);
        membershipId.setError(null);
        clubName.setError(null);

        String fName = firstName.getText().toString();
        String lName = lastName.getText().toString();
        String phone = phoneNumber.getText().toString();
        String notes = note.getText().toString();
        String dob = dateText.getText().toString();
        String membership = membershipId.getText().toString();
        String club = clubName.getText().toString();
        String emailAddress=email.getText().toString();
        String loginUserId =getSharedPreferences("DKPrefsFile", 0).getString("user_id", "");
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("currentUserGuid", loginUserId);
        params.put("userId", userId);

        params.put("firstName", fName);
        params.put("lastName", lName);
        params.put("phoneNumber1", phone);

        params.put("membershipId",membership);
        params.put("email",emailAddress);
        params.put("reInvite", Boolean.toString(reInvite));
        // The club name is sent only for roles other than "3", matching the field being locked for
        // that role.
        if (!loginUserRoleId.equals("3")){
            params.put("clubName",club);
        }

        // photo is added only when Utilities.checkForNull(imageLink) returns true.
        if (Utilities.checkForNull(imageLink)) {

            params.put("photo",imageLink);
        }

        // Converts the shown dd/MM/yyyy date to the server format. Example: "15/03/1990" becomes
        // "1990-03-15T00:00:00.000Z", with local midnight marked Z and no zone shift. When parsing
        // fails, for instance on an empty field, the raw text is sent as dob.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ENGLISH);
        String dateInString = dob;
        try {
            Date date = dateFormat.parse(dateInString);
            CharSequence currentDate = DateFormat.format("yyyy-MM-dd'T'HH:mm:ss.000'Z'", date.getTime());
            dob = currentDate.toString();
            params.put("dob", dob);
        } catch (Exception e) {
            e.printStackTrace();
            params.put("dob", dob);
        }


        // These mirror renderProfile's mapping: the side index is sent as is, member type and
        // gender as position + 1, and status position 0 as flagActive "true".
        params.put("preferedSide", Integer.toString(position.getSelectedItemPosition()));
        params.put("memberType",Integer.toString(memberType.getSelectedItemPosition()+1));
        if(memStatus.getSelectedItemPosition()==0) {
            params.put("flagActive", "true");
        }else
            params.put("flagActive","false");
        params.put("genderId",Integer.toString(memGender.getSelectedItemPosition()+1));

        params.put("height", height.getText().toString());
        params.put("weight", weight.getText().toString());
        params.put("note", notes);

        return params;
    }

    /**
     * Shows a message in a dialog that the back key cannot dismiss. Only the OK button, which does
     * nothing more, closes it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle("Response from Servers")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applied to each text value read from the profile JSON before it is shown. It compares str by
     * reference with the literal "null" and returns "" only for that same instance. Every other
     * string is returned unchanged.
     */
    public String checkValues(String str) {
        if (str == "null") {
            return "";
        }
        return str;
    }

}
