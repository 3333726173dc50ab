package b.a.a.a.c.a;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import app.reveal.d;
import app.reveal.f;

/**
 * Every reveal call goes through i, and no null check guards it outside isOpaque and draw.
 */
public class a_2 extends a.d.a.a_2 implements f
{
    private d i;

    @Override
    public void a()
    {
        i.a();
        throw null;
    }

    @Override
    public void b()
    {
        i.b();
        throw null;
    }

    @Override
    public boolean isOpaque()
    {
        // With i unset, opacity comes from the superclass alone.
        if (i != null) {
            i.f();
            throw null;
        }
        return super.isOpaque();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // With i unset, drawing falls back to the superclass, so the drawable still renders
        // without reveal state.
        if (i != null) {
            i.a(canvas);
            throw null;
        }
        super.draw(canvas);
    }

    @Override
    public void setRevealInfo(f.d revealInfo)
    {
        i.a(revealInfo);
        throw null;
    }

    @Override
    public f.d getRevealInfo()
    {
        i.e();
        throw null;
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable)
    {
        i.a(drawable);
        throw null;
    }

    public Drawable getCircularRevealOverlayDrawable()
    {
        i.c();
        throw null;
    }

    @Override
    public void setCircularRevealScrimColor(int color)
    {
        i.a(color);
        throw null;
    }

    @Override
    public int getCircularRevealScrimColor()
    {
        i.d();
        throw null;
    }
}
