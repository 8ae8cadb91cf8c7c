/*
 * Shows a searchable list of members for one of three tabs and opens a member's profile when a row
 * is tapped. The list is fetched as a JSON array over Volley with a bearer token taken from the
 * "DKPrefsFile" shared preferences. The flow runs from newInstance, which stores the section
 * number in the arguments, to onCreateView, which starts getData, to parseData, which builds
 * Member rows, installs a ListViewAdapter and snapshots the full list into mOriginalValues for the
 * search filter. State shared through AppController ties the lifecycle together: onItemClick saves
 * the tab and row, parseData restores the scroll position from them, and onResume or
 * onActivityResult refetch when the matching profile flag is set. The search box, built in
 * onPrepareOptionsMenu for any role_id other than "3", narrows the adapter through its filter.
 */
package com.zalvivik.dragonking.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.zalvivik.dragonking.CircleTransform;
import com.zalvivik.dragonking.MemberListActivity;
import com.zalvivik.dragonking.ProfileActivity;
import com.zalvivik.dragonking.R;
import com.zalvivik.dragonking.application.AppController;
import com.zalvivik.dragonking.customView.RoundedImageView;
import com.zalvivik.dragonking.model.Member;
import com.zalvivik.dragonking.utilities.DKGlobal;
import com.zalvivik.dragonking.utilities.Utilities;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    private static final String ARG_SECTION_NUMBER = "section_number";
    int adpaterClickPostion;
    ListView memberList;
    List<Member> memberData;
    ListViewAdapter memberAdapter;
    NetworkImageView mNetworkImageview;
    RoundedImageView mem_icon;
    SearchView searchview;
    /**
     * Unfiltered copy of the last loaded list; performFiltering always searches this list, so
     * clearing a query can bring back every row.
     */
    ArrayList<Member>mOriginalValues;
    ImageLoader mImageloader;
    int tabPostion = 0;
    /**
     * Lets the first onResume after onCreateView skip the reload, because onCreateView has already
     * started a fetch; that first resume sets it to false so later resumes may refetch.
     */
    Boolean toResume=true;

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static Fragment newInstance(int sectionNumber) {
        MemberFragment fragment = new MemberFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public MemberFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_member_list, container, false);
        memberList = (ListView) rootView.findViewById(R.id.member_list_view);
        mImageloader = AppController.getInstance().getImageLoader();
        memberData = new ArrayList<Member>();
        // Reset on every view creation so a recreated view does not fetch twice.
        toResume=true;

        if (DKGlobal.isConnectingToInternet(getActivity().getApplicationContext())) {
            getData(getArguments().getInt(ARG_SECTION_NUMBER));
        } else {
            AppController.showToastFromAppcontroller("No Internet Connection, Please Try Later");
        }

        // All three profile flags are cleared here, so onResume refetches only after something
        // sets one of them again.
        AppController.setProfileTypeMember(false);
        AppController.setProfileTypeMixed(false);
        AppController.setProfileTypeCoach(false);
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * After the first resume, reloads only the section whose AppController flag is set, and clears
     * that flag first so the reload happens once. For example, section 2 with the coach flag set
     * clears the flag, empties the list and calls getData(2); sections 1 and 3 ignore that flag.
     */
    public void onResume(){
        final int sectionNumber=getArguments().getInt(ARG_SECTION_NUMBER);
        final Boolean isMember=AppController.getProfileTypeMember();
        final Boolean isCoach=AppController.getProfileTypeCoach();
        final Boolean isMixed=AppController.getProfileTypeMixed();
        if(!toResume){

            if(sectionNumber==1){
                if(isMember) {
                    AppController.setProfileTypeMember(false);
                    // The adapter was built on this same memberData list, so clearing it and
                    // notifying blanks the rows while the new request runs.
                    memberData.clear();
                    if (memberAdapter != null)
                        memberAdapter.notifyDataSetChanged();
                    getData(1);
                }
            }

            if(sectionNumber==2){
                if(isCoach) {
                    AppController.setProfileTypeCoach(false);
                    memberData.clear();
                    if (memberAdapter != null)
                        memberAdapter.notifyDataSetChanged();
                    getData(2);
                }
            }


            if(sectionNumber==3) {
                if(isMixed) {
                    AppController.setProfileTypeMixed(false);
                    memberData.clear();
                    if (memberAdapter != null)
                        memberAdapter.notifyDataSetChanged();
                    getData(3);
                }
            }

        }else{
            toResume=false;
        }
        super.onResume();
    }


    /**
     * Request code that onActivityResult matches before it checks the profile-updated flag.
     */
    int START_PROFILE_ACTIVITY=1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refetches this tab only when the profile-updated flag is set, and clears that flag so
        // the same update is not reloaded again.
        if( requestCode==START_PROFILE_ACTIVITY) {
            int secNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            if(AppController.getProfileUpdatedForMemverFragemt()){
                AppController.setProfileUpdatedForMemverFragemt(false);
                memberData.clear();
                getData(secNumber);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared on every prepare so the items below are not added twice.
        menu.clear();
        int secNumber;
        SharedPreferences settings = getActivity().getSharedPreferences("DKPrefsFile", 0);
        secNumber=getArguments().getInt(ARG_SECTION_NUMBER);
        // Hides the soft keyboard whenever the menu is rebuilt; with no focused view there is no
        // window token to pass.
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }


        // Users whose role_id is "3" get an empty menu and no search box.
        if(!settings.getString("role_id","").equals("3") ) {
            getActivity().getMenuInflater().inflate(R.menu.menu_member_list, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchview = new SearchView(((MemberListActivity) getActivity())
                    .getSupportActionBar().getThemedContext());
            MenuItemCompat.setShowAsAction(searchItem,
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            searchview.setQueryHint("Search here "+"..." );
            MenuItemCompat.setActionView(searchItem, searchview);
            // A new SearchView starts with an empty query, so the filter is reset to the full list
            // to match it.
            ListViewAdapter adapter=(ListViewAdapter)memberList.getAdapter();
            if(adapter!=null)
                adapter.getFilter().filter("");

            searchview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Log.d("","");
                }
            });

            searchview.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Becomes true once a submitted query matches at least one member; the next text
                // change then collapses the search view and resets this flag.
                Boolean searchFinished=false;

                @Override
                public boolean onQueryTextSubmit(String query) {
                    ListViewAdapter adapter = (ListViewAdapter) memberList.getAdapter();
                    if (adapter != null) {
                        // Filter.filter publishes its result asynchronously, so the count is read
                        // once this query is applied.
                        adapter.getFilter().filter(query, new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                if(count>0){
                                    searchFinished=true;
                                }
                            }
                        });
                    }

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke filters the list again, so matches narrow as the user types.
                    searchview.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    ListViewAdapter adapter = (ListViewAdapter) memberList.getAdapter();
                    if (adapter != null) {
                        adapter.getFilter().filter(newText);
                        if(searchFinished){
                            searchFinished=false;
                            searchview.onActionViewCollapsed();
                        }
                    }
                    return false;
                }
            });
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the member URL for a tab, shows a progress dialog that cannot be dismissed, and
     * queues a GET whose success path goes to parseData. Both the success and error listeners
     * dismiss the dialog.
     */
    private void getData(int tabPosition) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        pDialog.setCancelable(false);
        pDialog.show();
        String url =DKGlobal.MEMBER_LIST_URL;
        SharedPreferences settings = getActivity().getSharedPreferences("DKPrefsFile", 0);
        switch (tabPosition) {
            case 1:

                // "#" becomes the stored club_id, and "@" becomes "3" for section 1, "2" for
                // section 2 and nothing for section 3. Any other section leaves both placeholders
                // in the URL.
                url=url.replace("#", settings.getString("club_id",""));
                url=url.replace("@","3");
                break;
            case 2:

                url =url.replace("#", settings.getString("club_id",""));
                url=url.replace("@","2");
                break;
            case 3:
                url =url.replace("#", settings.getString("club_id",""));
                url=url.replace("@","");
                break;
            default:
                break;
        }
        // Creating volley request obj
        JsonArrayRequest membersReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("DK", response.toString());
                        // The dialog is checked before dismissing because the screen may already
                        // have closed it.
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                        parseData(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // hide the progress dialog
                if (pDialog.isShowing())
                    pDialog.dismiss();
                AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when the request is sent, so the token is read from
                // preferences at that moment rather than when getData was called.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                SharedPreferences settings = getActivity().getSharedPreferences("DKPrefsFile", 0);
                headers.put("Authorization", "Bearer " + settings.getString("access_token", ""));
                return headers;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(membersReq, "Get_Members");
    }

    /**
     * Rebuilds the list from the response. A missing key makes getString throw. That stops the
     * loop and skips the adapter setup below with an error toast, and any rows already added stay
     * in memberData.
     */
    private void parseData(JSONArray data) {
        try {
            memberData.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                String title = obj.getString("firstName") + " " + obj.getString("lastName");
                String id = obj.getString("userId");
                String status=obj.getString("status");
                String photo=obj.getString("photo");
                String memberType=obj.getString("preferedSide");


                // A row is kept only when Utilities.checkForNull accepts both the full name and
                // the user id; rows it rejects are dropped without an error.
                if (Utilities.checkForNull(title) && Utilities.checkForNull(id)) {
                    Member itemA = new Member(photo, title, id, status, memberType);
                    memberData.add(itemA);
                }
            }

            // A new adapter is made on each load and wraps memberData itself, so any filter
            // applied to the old adapter is discarded.
            memberAdapter = new ListViewAdapter(MemberFragment.this, memberData);
            memberList.setDivider(null);
            memberList.setDividerHeight(0);
            memberList.setAdapter(memberAdapter);
            memberAdapter.notifyDataSetChanged();
            memberList.setOnItemClickListener(this);

            // The snapshot is a separate copy, so a later memberData.clear() in onResume does not
            // empty the list the search filter reads.
            mOriginalValues=new ArrayList<Member>(memberData);

            ListViewAdapter adapter=(ListViewAdapter)memberList.getAdapter();
            adapter.notifyDataSetChanged();

            // Restores the row the user tapped before opening a profile, then resets the saved tab
            // and row to 0 so the jump happens only once. For example, tapping row 7 in section 2
            // saves tab 2 and row 7; the next load of section 2 scrolls to row 7.
            if(getArguments().getInt(ARG_SECTION_NUMBER) == AppController.getTabpostion()){
                int postion=AppController.getMemberPostion();
                memberList.setSelection(postion);
                AppController.setTabpostion(0);
                AppController.setMemberPostion(0);
            }
        } catch (Exception e) {e.printStackTrace();
            AppController.showToastFromAppcontroller("Error While Loading Data, Please Try Later");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SharedPreferences settings = getActivity().getSharedPreferences("DKPrefsFile", 0);
        // Tab and row are saved so parseData can return to this row, and the profile-update type
        // records which section to refresh.
        AppController.setTabpostion(getArguments().getInt(ARG_SECTION_NUMBER));
        AppController.setMemberPostion(position);
        AppController.setProfileUpdateMemtype(getArguments().getInt(ARG_SECTION_NUMBER));


        int sectionPostion=getArguments().getInt(ARG_SECTION_NUMBER);
        // The member is read through the adapter so that, while a search is active, position
        // refers to the filtered list the user sees.
        Member itemA = (Member) memberList.getAdapter().getItem(position);
        Intent i = new Intent(getActivity(), ProfileActivity.class);
        i.putExtra("fromMemberActivity", true);
        i.putExtra("user_id", itemA.id);
        startActivity(i);

         getActivity().overridePendingTransition(R.anim.left_to_right_dest,
                R.anim.left_to_right_source);




    }

    @Override
    public void onPause()
    {
        super.onPause();
        System.gc();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Adapter whose memData starts as the list it was given and is replaced by each filter result
     * list. Because of that swap, getItem and getCount always describe the currently filtered
     * rows.
     */
    public class ListViewAdapter extends BaseAdapter implements  Filterable{
        List<Member> memData = new ArrayList<Member>();

        public ListViewAdapter(MemberFragment memberFragment, List<Member> memData) {
            this.memData = memData;
        }

        @Override
        public int getCount() {

            // If reading the size throws, the exception is printed and the list reports 0 rows.
            int noofitems = 0;
            try {
                noofitems = memData.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return noofitems;
        }

        public Object getItem(int i) {
            return memData.get(i);
        }

        /**
         * The row position serves as the id, so ids change when the filter changes the list.
         */
        public long getItemId(int i) {
            return i;
        }
        public boolean isEmpty()
        {
            return memData.isEmpty();
        }

        @Override
        public Filter getFilter() {


            // Each call returns a new Filter, and all of them read the fragment's mOriginalValues.
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With an empty query this becomes the mOriginalValues list object itself;
                    // otherwise it is a new list of matches.
                    memData= (ArrayList<Member>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    ArrayList<Member>member;
                    member=new ArrayList<Member>();
                    // Before any load has set the snapshot, the filter falls back to a copy of the
                    // adapter's current rows.
                    if (mOriginalValues == null)
                        mOriginalValues = new ArrayList<Member>(memData);
                    if (constraint == null || constraint.length() == 0) {
                        results.values = mOriginalValues;
                        results.count = mOriginalValues.size();
                    }
                    else {
                        // Matching ignores case and looks for the text anywhere in the full name.
                        // For example, "an" matches both "Ann Lee" and "Dan Ray".
                        constraint = constraint.toString().toLowerCase();

                        for (Member g : mOriginalValues) {
                            if ( (g.getTitle().toLowerCase().contains(constraint.toString())) ) {
                                Log.d("hai", "matching......."+g );
                                member.add(g);
                            }
                        }


                        results.values = member;
                        results.count = member.size();
                        Log.d("hai", "filtered list......."+member.size() );
                    }
                    return results;
                }
            };
        }

        /**
         * Inflates a fresh cell for every row, then colours it by status, loads the photo and
         * shows the side labels that apply.
         */
        public  View getView(final int pos, View child, ViewGroup parent){
            // inflate the layout
            LayoutInflater inflater = getActivity().getLayoutInflater();
            child = inflater.inflate(R.layout.member_list_cell, null);

            ImageView icon = (ImageView) child.findViewById(R.id.icon_image);
            TextView title = (TextView) child.findViewById(R.id.title_label);
            TextView tvleft = (TextView) child.findViewById(R.id.member_type_left_text);
            TextView tvright = (TextView) child.findViewById(R.id.member_type_right_text);
            TextView tvtop = (TextView) child.findViewById(R.id.member_type_top_text);
            TextView tvbottom = (TextView) child.findViewById(R.id.member_type_bottom_text);


            Member itemA = (Member) getItem(pos);
            // A status of "false" gives the row a pink background; any other status starts out
            // white.
            int color = Color.parseColor("#ffaaaa");
            if("false".equals(itemA.getStatus())){
                child.setBackgroundColor(color);
            }else{
                child.setBackgroundColor(Color.WHITE);
            }
            title.setText(itemA.title);
            // The photo URL is the base photo URL plus the user id, so each row's image comes from
            // the member id, not from the photo field of the response.
            String imageUrl=DKGlobal.USER_PHOTO_URL+itemA.getId();
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
                // Picasso loads the image at 100 by 100 pixels and cuts it into a circle, showing
                // the default profile image while loading and if the load fails.
                Picasso.with(getContext()).load(imageUrl).
                        resize(100,100).placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image).
                        transform(new CircleTransform()).into(icon);}
            else{
                icon.setImageResource(R.drawable.default_profile_image);
            }
            String memberType=itemA.getBoatPos();
            if(Utilities.checkForNull(memberType)){
                // preferedSide must hold a whole number here, since parseInt throws otherwise.
                // Utilities.memberposition turns it into flags, and indexes 0 to 3 show the left,
                // right, top and bottom labels.
                boolean [] memberTypeList=Utilities.memberposition(Integer.parseInt(memberType));
                if (memberTypeList[0] == true) {
                    tvleft.setVisibility(View.VISIBLE);
                }
                if (memberTypeList[1] == true) {
                    tvright.setVisibility(View.VISIBLE);
                }
                if (memberTypeList[2] == true) {
                    tvtop.setVisibility(View.VISIBLE);
                }
                if (memberTypeList[3] == true) {
                    tvbottom.setVisibility(View.VISIBLE);
                }

            }

            // Status "2" greys the name and replaces the background set above with light red; all
            // other statuses use dark text.
            if (itemA.getStatus().equals("2")) {
                title.setTextColor(getResources().getColor(R.color.light_gray));
                child.setBackgroundColor(getResources().getColor(R.color.light_red));
            }
            else {
                title.setTextColor(getResources().getColor(R.color.dark_black));
            }

            return child;
        }
    }

}
