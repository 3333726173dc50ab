package b.a.a.a.c;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Keeps the widget's reveal cache for the length of one reveal animation.
 */
final class a_2 extends AnimatorListenerAdapter
{
    private final CircularRevealWidget reveal;

    a_2(CircularRevealWidget reveal)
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
