/*
 * Declares a single callback that receives an int position, for an implementer to act on a click.
 */
package com.zalvivik.dragonking;

public interface TickClick {

    public void onTickClicked(int position);
}
