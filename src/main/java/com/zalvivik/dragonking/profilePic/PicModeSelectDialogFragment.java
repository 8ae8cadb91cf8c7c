package com.zalvivik.dragonking.profilePic;

import android.app.DialogFragment;

/**
 * Shown by ProfileActivity, whose onPicModeSelected takes the chosen mode ("Camera" or another).
 */
public class PicModeSelectDialogFragment extends DialogFragment {

    private IPicModeSelectListener iPicModeSelectListener;

    public void setiPicModeSelectListener(IPicModeSelectListener iPicModeSelectListener) {
        this.iPicModeSelectListener = iPicModeSelectListener;
    }

    public interface IPicModeSelectListener {
        void onPicModeSelected(String mode);
    }
}
