package com.zalvivik.dragonking.Drawer;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

/**
 * MainActivity's navigation drawer, found by the id navigation_drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Called by MainActivity with this fragment's id and the drawer layout that holds it.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
    }

    /**
     * Implemented by the host activity to hear which drawer item was tapped.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
