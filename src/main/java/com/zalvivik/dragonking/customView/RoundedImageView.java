/*
 * Rebuilds one reused circular path on each draw and clips the canvas to it before the ImageView
 * paints.
 */
package com.zalvivik.dragonking.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to the largest circle that fits the view.
 */
public class RoundedImageView extends ImageView {

    private Path path = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // reset keeps earlier circles from piling up in the reused path.
        path.reset();
        // A 200x100 view gives centre (100, 50) and radius 50.
        path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Clipping must come before super.onDraw, or the image would be painted unclipped.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
