package com.zalvivik.dragonking.Drawer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvivik.dragonking.R;

/**
 * MainActivity's navigation drawer, found by the id navigation_drawer. Its header shows the stored
 * user name. A tap on an item closes the drawer and hands the item's position to the host activity.
 */
public class NavigationDrawerFragment extends Fragment {

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View drawerView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ((TextView) drawerView.findViewById(R.id.drawer_user_name)).setText(getActivity()
                .getSharedPreferences("DKPrefsFile", Context.MODE_PRIVATE).getString("userName", ""));
        ListView mDrawerListView = (ListView) drawerView.findViewById(R.id.drawer_list);
        // The positions match MainActivity.onNavigationDrawerItemSelected.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{"Home", "Club News", "Change Password", "My Profile", "Races", "Log out"}));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return drawerView;
    }

    /**
     * Called by MainActivity with this fragment's id and the drawer layout that holds it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    /**
     * Implemented by the host activity to hear which drawer item was tapped.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
