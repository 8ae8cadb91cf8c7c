/*
 * A LinearLayout that can hold a GridView given through setGridView; its three constructors only
 * pass their arguments on, so it lays out like a plain LinearLayout.
 */
package com.zalvivik.dragonking;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.LinearLayout;

public class LinearLayoutGridView extends LinearLayout {

    /**
     * Stays null until setGridView is called; nothing in this class reads it.
     */
    GridView gridView;

    public LinearLayoutGridView(Context context) {
        super(context);
    }

    public void setGridView(GridView givenGridView) {
        gridView = givenGridView;
    }

    public LinearLayoutGridView(Context context, AttributeSet attrs) {
        super(context, attrs );
    }

    public LinearLayoutGridView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
    }
}
