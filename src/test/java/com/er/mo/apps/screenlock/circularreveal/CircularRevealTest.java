/*
 * Robolectric tests check that a reveal card view keeps its reveal state and paints its scrim and
 * overlay when drawn. They also check that the compat reveal animator builds the reveal cache on
 * start, drops it at the end and leaves the radius at its target. A shared log records the cache
 * hooks in call order. Tests that need a laid-out card use a helper that attaches a 200 by 200
 * card and idles the main looper first.
 */
package com.er.mo.apps.screenlock.circularreveal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.er.mo.apps.screenlock.circularreveal.cardview.CircularRevealCardView;
import com.google.android.material.circularreveal.CircularRevealWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircularRevealTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own activity and an empty
     * log.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    /** A reveal card on screen that notes when its reveal cache is built and dropped. */
    private CircularRevealCardView attachedCard() {
        CircularRevealCardView card = new CircularRevealCardView(activity) {
            @Override
            public void buildCircularRevealCache() {
                calls.add("build");
                super.buildCircularRevealCache();
            }

            @Override
            public void destroyCircularRevealCache() {
                calls.add("destroy");
                super.destroyCircularRevealCache();
            }
        };
        activity.setContentView(card, new ViewGroup.LayoutParams(200, 200));
        // Runs pending main-thread work, such as layout, so the card has its size before a test
        // uses it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return card;
    }

    @Test
    public void cardKeepsRevealStateAndDrawsIt() {
        CircularRevealCardView card = new CircularRevealCardView(activity);
        ColorDrawable overlay = new ColorDrawable(Color.RED);
        card.setRevealInfo(new CircularRevealWidget.RevealInfo(10, 20, 5));
        card.setCircularRevealScrimColor(Color.BLUE);
        card.setCircularRevealOverlayDrawable(overlay);
        assertEquals(5, card.getRevealInfo().radius, 0);
        assertEquals(Color.BLUE, card.getCircularRevealScrimColor());
        assertSame(overlay, card.getCircularRevealOverlayDrawable());

        List<Integer> painted = new ArrayList<>();
        // Both drawRect overloads are overridden so the fill is recorded whichever one the card
        // calls; only the paint colour is kept and nothing is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                painted.add(paint.getColor());
            }

            @Override
            public void drawRect(Rect rect, Paint paint) {
                painted.add(paint.getColor());
            }
        };
        card.draw(canvas);
        // Blue is the scrim colour and red the overlay drawable, so both layers were painted.
        assertTrue(painted.contains(Color.BLUE));
        assertTrue(painted.contains(Color.RED));
    }

    @Test
    public void revealAnimatorRunsWithCacheListener() {
        CircularRevealCardView card = attachedCard();
        // The reveal starts at radius 0, centred at 100,100, the middle of the card, and grows to
        // 50.
        card.setRevealInfo(new CircularRevealWidget.RevealInfo(100, 100, 0));
        Animator reveal = CircularRevealCompat.createCircularReveal(card, 100, 100, 50);
        reveal.addListener(CircularRevealCompat.createCircularRevealListener(card));
        reveal.start();
        // The start hook runs inside start(), so build is logged before any time passes.
        assertEquals(List.of("build"), calls);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("build", "destroy"), calls);
        // A small tolerance allows for floating-point interpolation of the final radius.
        assertEquals(50, card.getRevealInfo().radius, 0.01);
    }

    @Test(expected = IllegalStateException.class)
    public void revealWithoutRevealInfoIsRefused() {
        // This card never gets reveal info, so creating the animator throws.
        CircularRevealCompat.createCircularReveal(attachedCard(), 100, 100, 50);
    }
}
