/*
 * A FrameLayout that installs itself as its own touch listener in every constructor, so each touch
 * on it is consumed by onTouch and is never passed to its own onTouchEvent.
 */
package com.zalvivik.dragonking.floatingicon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class floatingButton extends FrameLayout implements  View.OnTouchListener {

    int _xDelta = 0;
    int _yDelta = 0;

    public floatingButton(Context context) {

        super(context);
        init(null, 0);

    }



    public floatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public floatingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle){
        // Every constructor funnels here, so the listener is set however the view is created, in
        // code or from XML; the attrs and defStyle arguments are not read.
        setOnTouchListener(this);
    }

    // Consumes every touch event without acting on it
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }


}
