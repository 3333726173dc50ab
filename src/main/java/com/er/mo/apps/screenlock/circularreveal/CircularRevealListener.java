package com.er.mo.apps.screenlock.circularreveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Keeps the widget's reveal cache for the length of one reveal animation.
 */
final class CircularRevealListener extends AnimatorListenerAdapter
{
    private final CircularRevealWidget reveal;

    CircularRevealListener(CircularRevealWidget reveal)
    {
        this.reveal = reveal;
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
        reveal.buildCircularRevealCache();
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        reveal.destroyCircularRevealCache();
    }
}
