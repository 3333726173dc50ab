/*
 * A CardView that lets CircularRevealHelper take over drawing and opacity so it can be clipped to
 * a growing or shrinking circle. The helper calls back into actualDraw and actualIsOpaque for the
 * plain card. Reveal state and the scrim and overlay settings live in the helper, and this class
 * only forwards them.
 */
package com.er.mo.apps.screenlock.circularreveal.cardview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Every reveal call goes through helper, and no null check guards it outside isOpaque and draw.
 */
public class CircularRevealCardView extends CardView implements CircularRevealWidget
{
    /**
     * Assigned only after super returns in the two-argument constructor, which the one-argument
     * constructor also goes through. Any override reached while CardView's constructor runs sees
     * it still null.
     */
    private CircularRevealHelper helper;

    public CircularRevealCardView(Context context)
    {
        this(context, null);
    }

    public CircularRevealCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The helper keeps a reference to this view and uses it for the actual drawing.
        helper = new CircularRevealHelper(this);
    }

    @Override
    public void buildCircularRevealCache()
    {
        helper.buildCircularRevealCache();
    }

    @Override
    public void destroyCircularRevealCache()
    {
        helper.destroyCircularRevealCache();
    }

    @Override
    public boolean isOpaque()
    {
        // With helper unset, opacity comes from the superclass alone.
        if (helper != null) {
            return helper.isOpaque();
        }
        return super.isOpaque();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // With helper unset, drawing falls back to the superclass, so the drawable still renders
        // without reveal state.
        if (helper != null) {
            helper.draw(canvas);
            return;
        }
        super.draw(canvas);
    }

    @Override
    public void setRevealInfo(CircularRevealWidget.RevealInfo revealInfo)
    {
        helper.setRevealInfo(revealInfo);
    }

    @Override
    public CircularRevealWidget.RevealInfo getRevealInfo()
    {
        return helper.getRevealInfo();
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable)
    {
        helper.setCircularRevealOverlayDrawable(drawable);
    }

    public Drawable getCircularRevealOverlayDrawable()
    {
        return helper.getCircularRevealOverlayDrawable();
    }

    @Override
    public void setCircularRevealScrimColor(int color)
    {
        helper.setCircularRevealScrimColor(color);
    }

    @Override
    public int getCircularRevealScrimColor()
    {
        return helper.getCircularRevealScrimColor();
    }

    /**
     * The helper calls this to paint the unclipped card. It goes to super.draw because calling
     * draw would route back into the helper and recurse.
     */
    @Override
    public void actualDraw(Canvas canvas)
    {
        super.draw(canvas);
    }

    /**
     * The helper asks for plain opacity here, going to super for the same reason as actualDraw.
     */
    @Override
    public boolean actualIsOpaque()
    {
        return super.isOpaque();
    }
}
