/*
 * Animates a ring's rotation by feeding it small incremental turns each frame, rather than setting
 * an absolute angle.
 */
package org.brivinia.android.games.tk.ringz;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.brivinia.android.games.tk.ringz.views.RingView;

public class RingRotateAnimation extends Animation {
    private RingView ring;
    private float rotation;
    private float rotatedSoFar = 0;
    
    public RingRotateAnimation(RingView view, float rotateBy) {
        ring = view;
        rotation = rotateBy;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Applies only the difference from the last frame. With rotateBy 90, frames at 0.5 and 1.0
        // turn the ring 45 and then 45 more, 90 in total.
        ring.rotateBy(rotation*interpolatedTime - rotatedSoFar);
        rotatedSoFar = rotation*interpolatedTime;
    }
}
