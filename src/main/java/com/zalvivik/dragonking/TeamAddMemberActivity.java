/*
 * Lets the user choose which active club members belong to a team and saves that choice, either
 * for an existing team or as the last step of creating a new one. onCreate reads the team id, head
 * coach and already-present member ids from the Intent, then loadMemberData fetches the club's
 * members and parseData turns them into TeamMember rows. A row starts checked when its id was
 * already present or is the head coach. The checkbox clicks change those rows directly. On save,
 * selectedMembersForTeam collects the checked ids, and createTeam (add flow, no team id yet) or
 * addMember posts them. Success sets flags on AppController and closes the screen.
 */
package com.zalvivik.dragonking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.model.Team;
import com.zalvivik.dragonking.model.TeamMember;
import com.zalvivik.dragonking.utilities.DKGlobal;
import com.zalvivik.dragonking.utilities.ToastHandler;
import com.zalvivik.dragonking.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamAddMemberActivity extends AppCompatActivity {

	private ListView memberList;
	public int selectedItem = -1;
	/**
	 * Backing list of the ListView adapter: the adapter wraps this same list, so clearing the
	 * adapter clears it and rows added here appear after notifyDataSetChanged.
	 */
	protected ArrayList<TeamMember> memberData;
	/**
	 * Ids of checked members, rebuilt on each save and sent by addMember as memberIds.
	 */
	protected List<String> selectedMembers;
	/**
	 * memberPresent is changed by parseData, which removes inactive ids and empties it in the add
	 * flow, so memberPresentOldData keeps the untouched Intent list for reloads.
	 */
	ArrayList memberPresent, memberPresentOldData;
	ArrayList<Integer> existMemberId;
	ProgressDialog pDialog;
	/**
	 * True when opened while creating a new team; it selects the createTeam path on save and which
	 * AppController flags are set on success.
	 */
	private boolean isFromAdd;
	Team createdTeam;
	private ActionBar actionBar;
	/**
	 * teamID stays empty in the add flow until the createTeam response fills it, and the save
	 * handler uses that emptiness to decide whether a team still has to be created.
	 */
	String teamID, teamName, teamGender, headCoach;
	protected Object mActionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_team);
		actionBar=getSupportActionBar();
		actionBar.setTitle("Team Members");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		pDialog = new ProgressDialog(this);
		memberList = (ListView) findViewById(R.id.memberList);
		memberList.setDivider(null);
		memberList.setDividerHeight(0);
		memberData = new ArrayList<TeamMember>();
		selectedMembers = new ArrayList<String>();
		memberPresent = new ArrayList();
		memberPresentOldData = new ArrayList();
		memberList.setAdapter(new ListViewAdapter(this, memberData));
		// getExtras() returns null when the Intent has no extras, so the caller must always pass
		// extras, and MEMBER_PRESENT must be present because the copy on the next line needs a
		// non-null list.
		teamID = getIntent().getExtras().getString("team_id", "");
		teamName = getIntent().getExtras().getString("TEAM_NAME", "");
		teamGender = getIntent().getExtras().getString("TEAM_GENDER", "");
		memberPresent = getIntent().getStringArrayListExtra("MEMBER_PRESENT");
		memberPresentOldData = new ArrayList(memberPresent);

		isFromAdd = getIntent().getBooleanExtra("fromAdd", false);
		headCoach = getIntent().getExtras().getString("HEAD_COACH", "");
		if (isFromAdd) {
			createdTeam = (Team) getIntent().getSerializableExtra("createdTeamfromAdd");
			// Cleared here so that only this screen's successful create or save sets the added
			// team again.
			AppController.setAddedTeam(null);
		} else {
			// Reset so that the flag is true afterwards only if addMember succeeds.
			AppController.setUpdatedTeamMember(false);
		}	
		// The load is asynchronous; the list stays empty behind the progress dialog until the
		// response arrives.
		loadMemberData();
	}
	@Override
	protected void onResume() {

		// When the flag is set, the members are loaded again. memberPresent is first restored from
		// the saved copy, because the earlier parseData run removed inactive ids and, in the add
		// flow, emptied it; parseData clears the adapter, so rows are not duplicated.
		if(AppController.getIsProfileUpdatedforteammemberlist())
		{ 
			AppController.setIsProfileUpdatedforteammemberlist(false);
			memberPresent=new ArrayList(memberPresentOldData);
			loadMemberData();
		}
		super.onResume();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing before inflating keeps the items from being added again each time the menu is
		// prepared.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_add_member_team, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
	}

	/*** Event Handling for Individual menu item selected Identify single menu item by it's id *********/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int item_id = item.getItemId();

		/********* Back arrow click event ********/
		if (item_id == android.R.id.home) {
			// There is no return here, so control still reaches the save check and the final super
			// call.
			onBackPressed();
		}
		
		/********* item press event ********/
		if (item_id == R.id.team_member_action_save) {
			selectedMembers = new ArrayList<String>();
			selectedMembers = selectedMembersForTeam();
			if (selectedMembers.size() > 0) {
				// In the add flow no team id exists until the server returns one. createTeam calls
				// addMember only after that; a save after a failed member save only saves the members.
				if (isFromAdd && teamID.isEmpty()) {
					createTeam();
				} else {
					addMember();
				}
			} else {
				ToastHandler.showToast(getApplicationContext(), "Please Select At Least One Member");
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Requests all members of the current club behind a non-cancelable dialog. The club id comes
	 * from the preferences ("" if none is stored) and is put in place of "#" in the URL template,
	 * while "@" is removed. Success hands the array to parseData; any error only dismisses the
	 * dialog and shows a toast.
	 */
	private void loadMemberData() {

		pDialog.setMessage("Loading Teams...");
		pDialog.setCancelable(false);
		pDialog.show();

		SharedPreferences prefs = getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE);
		String clubID = prefs.getString("club_id", "");
		String URL = DKGlobal.MEMBER_LIST_URL.replace("#", clubID).replace("@", "");

		JsonArrayRequest req = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Log.d("DK", response.toString());
				parseData(response);

				if (pDialog.isShowing())
					pDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// hide the progress dialog
				pDialog.dismiss();
				AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
			}
		}) {
			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json; charset=utf-8");
				// The token is read on each request; with none stored, the header is just "Bearer
				// ".
				headers.put("Authorization", "Bearer " + getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("access_token", ""));
				return headers;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(req, "Get_Members");
	}

	// This method is used for parsing the json array of club members
	private void parseData(JSONArray array) {
		TeamMember member;
		// Starts empty for each parse; the add-flow block below reads it after the loop.
		existMemberId = new ArrayList<Integer>();
		try {
			((ListViewAdapter) memberList.getAdapter()).clear();
			int index = 0;
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// These keys are read without using the values, so an object lacking genderId or
				// roleId throws and stops the parse like any other missing key.
				obj.getString("genderId");
				obj.getString("roleId");
				String name = obj.getString("firstName") + " " + obj.getString("lastName");
				String id = obj.getString("userId");
				String status = obj.getString("status");
				String userImage = obj.getString("photo");
				String memPosition = obj.getString("preferedSide");
				// The coach match ignores case. For example, id "12" is checked if "12" is in
				// memberPresent or headCoach is "12".
				boolean isSelected = memberPresent.contains(id) || id.equalsIgnoreCase(headCoach);
				member = new TeamMember(userImage, name, id, status, memPosition, isSelected);

				// Only status "true" gives a row. For any other status, the id is also removed
				// from memberPresent, so it cannot count as present later.
				if (status.equals("true")) {
					// index counts kept rows only, so each member is appended in response order.
					memberData.add(index, member);
					index++;
				} else {
					memberPresent.remove(id);
				}
			}
		} catch (Exception e) {
			if (pDialog.isShowing())
				pDialog.dismiss();
			AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
			e.printStackTrace();
		}
		if (isFromAdd) {
			if (existMemberId.size() > 0) {
				int existIndex = existMemberId.get(0);
				memberData.remove(existIndex);
			}
			// In the add flow, the preselection lists are emptied once the rows are built; each
			// row already holds its checked state in isSelected, which is what the save reads.
			existMemberId.clear();
			memberPresent.clear();
			selectedMembers.clear();
		}
		((ListViewAdapter) memberList.getAdapter()).notifyDataSetChanged();
	}


	/**
	 * Posts the new team's details from createdTeam. A non-empty reply supplies the server's team
	 * id and fields, which are published through AppController before addMember saves the members
	 * under that id, while the same dialog stays visible. An empty reply, a missing key or a
	 * request error dismisses the dialog and shows a toast.
	 */
	private void createTeam() {
		if (createdTeam != null) {
			pDialog.setMessage("Creating Team...");
			pDialog.show();
		}
		Map<String, Object> jsonParams = new HashMap<String, Object>();
		jsonParams.put("teamName", createdTeam.getTeamName());
		jsonParams.put("teamNameTitle1", createdTeam.getTeamnametitle1());
		jsonParams.put("teamNameTitle2", createdTeam.getTeamnametitle2());
		jsonParams.put("headCoach", createdTeam.getCoach());
		jsonParams.put("raceCategory", createdTeam.getGenderId());
		jsonParams.put("clubId", createdTeam.getClubId());
		jsonParams.put("teamCreator", createdTeam.getTeamCreator());
		jsonParams.put("raceDistance", createdTeam.getRacedistance());
		jsonParams.put("raceBoatSize", createdTeam.getRaceboatSize());
		jsonParams.put("raceDivision", createdTeam.getRaceagecategory());

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, DKGlobal.CREATE_TEAM_URL, new JSONObject(jsonParams), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// An empty JSON object is treated as a failed creation.
				if(response.length()>0) {
					try {
						// teamId is read first, so if a later key is missing, teamID is already
						// set and the next save goes straight to addMember.
						teamID = response.getString("teamId");
						teamName = response.getString("teamName");
						teamGender = response.getString("raceCategory");
						String raceDistance = response.getString("raceDistance");
						String raceDivision = response.getString("raceDivision");
						String raceBoatsize = response.getString("raceBoatSize");
						AppController.setAddedTeam(new Team(teamName, teamGender, raceDistance, raceDivision,raceBoatsize,false));
						AppController.setCreatedNewTeam(true);
						addMember();
					} catch (JSONException e) {
						if (pDialog.isShowing())
							pDialog.dismiss();
						ToastHandler.showToast(getApplicationContext(), "Error While Creating Team, Please Try Again");
						e.printStackTrace();
					}

				} else {
					if (pDialog.isShowing())
						pDialog.dismiss();
					ToastHandler.showToast(getApplicationContext(), "Error While Creating Team, Please Try Again");
				}


			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (pDialog.isShowing())
					pDialog.dismiss();
				AppController.showToastFromAppcontroller("Error. Please Try Again..");
				try {
					VolleyLog.d("DK", "Error: " + error.getMessage());
					if (error.networkResponse != null) {
						int response = error.networkResponse.statusCode;
					}
				} catch (Exception e) {
					if (pDialog.isShowing())
						pDialog.dismiss();
					e.printStackTrace();
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json; charset=utf-8");
				headers.put("Authorization", "Bearer " + getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("access_token", ""));
				return headers;
			}
		};
		// Uses the app-wide timeout with Volley's default retry count and backoff multiplier.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DKGlobal.RETRY_POLICY_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsObjRequest, "Post_Create_Member");
	}

	/**
	 * Without a connection it only shows a toast and sends nothing. Otherwise it posts the team id
	 * and the selected ids. On success it sets the flag that matches the flow and finishes with
	 * the slide animation; on failure the screen stays open so the user can save again.
	 */
	private void addMember() {
		if (DKGlobal.isConnectingToInternet(getApplicationContext())) {
			Map<String, Object> jsonParams = new HashMap<String, Object>();
			jsonParams.put("teamid", teamID);
			jsonParams.put("memberIds", selectedMembers);
			pDialog.setMessage("Updating Members....");
			pDialog.show();
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, DKGlobal.SAVE_TEAM_MEMBER_URL, new JSONObject(jsonParams), new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					if (pDialog.isShowing())
						pDialog.dismiss();

					if (isFromAdd) {
						Toast.makeText(getApplicationContext(), "Team Created Successfully", Toast.LENGTH_SHORT).show();
						// In the add flow the team passed in from the previous screen replaces the
						// Team that createTeam stored from the response.
						AppController.setAddedTeam(createdTeam);
						AppController.setIsFirstTeamCreated(true);
					}
					else {
						Toast.makeText(getApplicationContext(), "Team Members Updated Successfully", Toast.LENGTH_SHORT).show();
						AppController.setUpdatedTeamMember(true);
					}
					finish();
					overridePendingTransition(R.anim.right_to_left_source, R.anim.right_to_left_dest);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (pDialog.isShowing())
						pDialog.dismiss();
					AppController.showToastFromAppcontroller("Error. Please Try Again...");
					try {
						VolleyLog.d("DK", "Error: " + error.getMessage());
						if (error.networkResponse != null) {
							int response = error.networkResponse.statusCode;
						}
					} catch (Exception e) {
						if (pDialog.isShowing())
							pDialog.dismiss();
						e.printStackTrace();
					}
				}
			}) {
				/**
				 * Passing some request headers
				 * */
				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json; charset=utf-8");
					headers.put("Authorization", "Bearer " + getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("access_token", ""));
					return headers;
				}
			};
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DKGlobal.RETRY_POLICY_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(jsObjRequest, "Post_Create_Member");
		} else {
			AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
		}
	}

	/**
	 * Binds one TeamMember per row, reusing row views through a ViewHolder kept in the view's tag.
	 */
	private class ListViewAdapter extends ArrayAdapter<TeamMember> {

		public ListViewAdapter(Context context, List<TeamMember> lstData) {
			super(context, R.layout.team_member_list_with_checkbox, lstData);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final TeamMember member = getItem(position);
			final String curMemberId = member.getId();

			final Boolean[] checkStatus = { false };

			// check the existing view is being reused, otherwise inflate the view
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.team_member_list_with_checkbox, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.team_member_list_name);
				viewHolder.tvCheckbox = (CheckBox) convertView.findViewById(R.id.team_member_list_checkbox);

				viewHolder.tvIcon = (ImageView) convertView.findViewById(R.id.team_member_list_icon);

				viewHolder.memTypeLeft = (TextView) convertView.findViewById(R.id.team_member_type_left_text);
				viewHolder.memTypeRight = (TextView) convertView.findViewById(R.id.team_member_type_right_text);
				viewHolder.memTypeTop = (TextView) convertView.findViewById(R.id.team_member_type_top_text);
				viewHolder.memTypeBottom = (TextView) convertView.findViewById(R.id.team_member_type_bottom_text);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// load data into UI
			viewHolder.tvTitle.setText(member.name);

			// The checkbox is set from the model on every bind, because a recycled row still shows
			// the previous member's state.
			if (member.isSelected()) {
				checkStatus[0] = true;
				viewHolder.tvCheckbox.setChecked(true);
			} else
				viewHolder.tvCheckbox.setChecked(false);

			final ViewHolder viewHolder1 = viewHolder;
			// A new listener is attached on each bind so that it captures this row's position and
			// member id; position indexes memberData because the adapter wraps that same list.
			viewHolder.tvCheckbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// the head coach always stays in the team
					if (!curMemberId.isEmpty() && curMemberId.equals(headCoach)) {
						viewHolder1.tvCheckbox.setChecked(true);
						ToastHandler.showToast(getApplicationContext(), "You Cannot Remove Coach Form Team");
						return;
					}

					// Only the model is toggled here; the checkbox has already changed its own
					// state from the click.
					boolean selected = memberData.get(position).isSelected();
					if (selected) {
						memberData.get(position).setIsSelected(false);
					} else {
						memberData.get(position).setIsSelected(true);
					}
				}
			});

			String imgUrl = DKGlobal.USER_PHOTO_URL + member.getId();
			if (null == imgUrl || imgUrl.isEmpty() || imgUrl.equals("null")) {
				viewHolder.tvIcon.setImageResource(R.drawable.default_profile_image);
			} else {
				// Picasso shows the default image while loading and on failure, and crops the
				// photo to a circle.
				Picasso.with(getContext()).load(imgUrl).placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image).transform(new CircleTransform()).into(viewHolder.tvIcon);
			}

			String memberPosition = member.getMemberPosition();
			// All four labels are hidden first so a recycled row does not keep the previous
			// member's labels, also for a member without a position.
			viewHolder.memTypeLeft.setVisibility(View.GONE);
			viewHolder.memTypeRight.setVisibility(View.GONE);
			viewHolder.memTypeTop.setVisibility(View.GONE);
			viewHolder.memTypeBottom.setVisibility(View.GONE);
			// Integer.parseInt throws for a non-numeric position, so the value must be a number
			// whenever checkForNull accepts it.
			if (Utilities.checkForNull(memberPosition)) {
				int memPositon = Integer.parseInt(memberPosition);
				boolean[] memTypes = Utilities.memberposition(memPositon);
				// Entries 0 to 3 show the left, right, top and bottom labels.
				if (memTypes[0])
					viewHolder.memTypeLeft.setVisibility(View.VISIBLE);
				if (memTypes[1])
					viewHolder.memTypeRight.setVisibility(View.VISIBLE);
				if (memTypes[2])
					viewHolder.memTypeTop.setVisibility(View.VISIBLE);
				if (memTypes[3])
					viewHolder.memTypeBottom.setVisibility(View.VISIBLE);
			}

			// Tapping the name opens that member's profile. The fromAddMemberActivity extra marks
			// the source screen, and onResume reloads the list if the profile flag was set.
			viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Log.d(" ", "");
					Intent intent = new Intent(TeamAddMemberActivity.this, ProfileActivity.class);
					intent.putExtra("user_id", member.getId());
					intent.putExtra("fromAddMemberActivity", true);
					startActivity(intent);
					overridePendingTransition(R.anim.left_to_right_dest, R.anim.left_to_right_source);
				}
			});

			return convertView;

		}

		private class ViewHolder {
			TextView tvTitle;
			CheckBox tvCheckbox;
			ImageView tvIcon;
			TextView memTypeLeft, memTypeRight, memTypeTop, memTypeBottom;

		}
	}

	/**
	 * Returns the ids of checked rows in list order. For example, rows A (checked), B, C (checked)
	 * give [A, C].
	 */
	private List<String> selectedMembersForTeam() {
		List<String> lstSelectedMembers = new ArrayList<String>();
		for (TeamMember member : memberData) {
			boolean checkStatus = member.isSelected();
			if (checkStatus) {
				lstSelectedMembers.add(member.getId());
			}
		}
		return lstSelectedMembers;
	}
}
