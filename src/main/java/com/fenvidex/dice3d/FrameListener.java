/*
 * Callback that DiceRenderer invokes at the start of every drawn frame.
 */
package com.fenvidex.dice3d;

public interface FrameListener {

    public void onFrame();
}
