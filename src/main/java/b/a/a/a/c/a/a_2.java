package b.a.a.a.c.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Every reveal call goes through i, and no null check guards it outside isOpaque and draw.
 */
public class a_2 extends CardView implements CircularRevealWidget
{
    private CircularRevealHelper i;

    public a_2(Context context)
    {
        this(context, null);
    }

    public a_2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        i = new CircularRevealHelper(this);
    }

    @Override
    public void buildCircularRevealCache()
    {
        i.buildCircularRevealCache();
    }

    @Override
    public void destroyCircularRevealCache()
    {
        i.destroyCircularRevealCache();
    }

    @Override
    public boolean isOpaque()
    {
        // With i unset, opacity comes from the superclass alone.
        if (i != null) {
            return i.isOpaque();
        }
        return super.isOpaque();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // With i unset, drawing falls back to the superclass, so the drawable still renders
        // without reveal state.
        if (i != null) {
            i.draw(canvas);
            return;
        }
        super.draw(canvas);
    }

    @Override
    public void setRevealInfo(CircularRevealWidget.RevealInfo revealInfo)
    {
        i.setRevealInfo(revealInfo);
    }

    @Override
    public CircularRevealWidget.RevealInfo getRevealInfo()
    {
        return i.getRevealInfo();
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable)
    {
        i.setCircularRevealOverlayDrawable(drawable);
    }

    public Drawable getCircularRevealOverlayDrawable()
    {
        return i.getCircularRevealOverlayDrawable();
    }

    @Override
    public void setCircularRevealScrimColor(int color)
    {
        i.setCircularRevealScrimColor(color);
    }

    @Override
    public int getCircularRevealScrimColor()
    {
        return i.getCircularRevealScrimColor();
    }

    @Override
    public void actualDraw(Canvas canvas)
    {
        super.draw(canvas);
    }

    @Override
    public boolean actualIsOpaque()
    {
        return super.isOpaque();
    }
}
