/*
 * Builds a titled list dialog of the two modes and passes the tapped entry's text to the listener.
 * The listener is set through the setter or, when that was not called, taken from the host
 * activity.
 */
package com.zalvivik.dragonking.profilePic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shown by ProfileActivity, whose onPicModeSelected takes the chosen mode ("Camera" or "Gallery").
 */
public class PicModeSelectDialogFragment extends DialogFragment {

    private static final String[] PIC_MODES = {"Camera", "Gallery"};

    private IPicModeSelectListener iPicModeSelectListener;

    /**
     * Call this before the dialog is shown, or onCreateDialog casts the host activity instead.
     */
    public void setiPicModeSelectListener(IPicModeSelectListener iPicModeSelectListener) {
        this.iPicModeSelectListener = iPicModeSelectListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (iPicModeSelectListener == null) {
            // Restored by the system after the activity was recreated, without the setter call.
            iPicModeSelectListener = (IPicModeSelectListener) getActivity();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Profile Photo")
                .setItems(PIC_MODES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, so 0 sends "Camera" and 1 sends
                        // "Gallery", and the dialog closes itself after the tap.
                        iPicModeSelectListener.onPicModeSelected(PIC_MODES[which]);
                    }
                })
                .create();
    }

    public interface IPicModeSelectListener {
        void onPicModeSelected(String mode);
    }
}
