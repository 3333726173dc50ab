/*
 * Wraps Material's circular reveal helpers for a CircularRevealWidget. One method returns the
 * listener that manages the widget's reveal cache. The other builds the animator on the widget's
 * RevealInfo property, adding the platform reveal on API 21 and up. On those APIs the caller must
 * set RevealInfo, build the animator, attach the listener, then start it.
 */
package com.er.mo.apps.screenlock.circularreveal;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * The class has the same simple name as Material's class, so the delegating call names that class
 * in full. An import would clash with this class.
 */
public final class CircularRevealCompat
{
    /**
     * Each call returns a new listener bound to the given reveal target, so listeners are never
     * shared between targets.
     */
    public static Animator.AnimatorListener createCircularRevealListener(CircularRevealWidget reveal)
    {
        // Material's listener builds the reveal cache when the animation starts and drops it at the end.
        return com.google.android.material.circularreveal.CircularRevealCompat.createCircularRevealListener(reveal);
    }

    /**
     * Builds the reveal animation toward the given center and radius; callers receive either a
     * single animator or a set and should treat both as one Animator.
     */
    public static Animator createCircularReveal(CircularRevealWidget revealCircles, float centerX, float centerY, float radius)
    {
        // Animates the reveal info property; on API 21+ a native circular reveal plays alongside it.
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofObject(revealCircles,
                CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
                new CircularRevealWidget.RevealInfo(centerX, centerY, radius));

        // ViewAnimationUtils.createCircularReveal exists only from API 21, so older devices get
        // only the property animator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The native reveal starts from the current radius, so reveal info must already be set
            // before this is called.
            CircularRevealWidget.RevealInfo revealInfo = revealCircles.getRevealInfo();
            // Without a current RevealInfo there is no start radius for the native reveal, so it
            // fails early. It does not pass a null radius on.
            if (revealInfo == null) {
                throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
            }
            // The center is truncated to whole pixels here, so a center x of 10.7 becomes 10.
            Animator foregroundAnimator = ViewAnimationUtils.createCircularReveal((View) revealCircles,
                    (int) centerX, (int) centerY, revealInfo.radius, radius);
            // A duration or interpolator set on the returned AnimatorSet applies to both children,
            // so the property reveal and the native reveal stay in step. For example, going from a
            // current radius of 0 to 300 grows both circles together.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(backgroundAnimator, foregroundAnimator);
            return set;
        }
        // Below API 21 the reveal shows only through the widget's own drawing of the animated
        // RevealInfo.
        return backgroundAnimator;
    }
}
