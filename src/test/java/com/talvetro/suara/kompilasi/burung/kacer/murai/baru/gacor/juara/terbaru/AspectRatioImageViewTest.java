/*
 * Robolectric tests that build an AspectRatioImageView from attribute sets, give it a 200 by 100
 * drawable, force exact measure specs and check the measured size. The first test checks that the
 * view keeps the drawable's 2:1 ratio. The second limits the width to a ratio of an ancestor found
 * by id, and shows the limit has no effect when no such ancestor is present.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * AspectRatioImageView sizes itself from its drawable and its layout's attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every view made here carries a drawable with an intrinsic size of 200 by 100, so each
     * expected size below follows a width-to-height ratio of 2.
     */
    private AspectRatioImageView view(AttributeSet attributes) {
        AspectRatioImageView view = new AspectRatioImageView(app, attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both specs are EXACTLY, so any measured size other than the one requested comes from the
     * view's own measuring.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void followsItsDrawablesRatio() {
        AspectRatioImageView both = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        // With both sides adjustable and a 300 by 300 spec, the width stays 300 and the height
        // becomes 300 / 2 = 150.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        AspectRatioImageView width = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build());
        // With only width in adjust, a 400 by 50 spec still yields a height of 200, which is 400 /
        // 2, so the requested 50 does not hold.
        measure(width, 400, 50);
        assertEquals(200, width.getMeasuredHeight());
    }

    @Test
    public void staysWithinARatioOfItsRelativeView() {
        FrameLayout frame = new FrameLayout(app);
        frame.setId(R.id.music_controls);
        frame.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        AspectRatioImageView capped = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.relativeView, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        frame.addView(capped);
        // With the 300-wide frame as ancestor and widthRatio 0.5, the width is limited to 150, and
        // the drawable's ratio then gives 150 / 2 = 75.
        measure(capped, 300, 300);
        assertEquals(150, capped.getMeasuredWidth());
        assertEquals(75, capped.getMeasuredHeight());
        // In a window without that ancestor, the limits stay as measured.
        AspectRatioImageView unmatched = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.relativeView, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        measure(unmatched, 300, 300);
        // The result of 300 by 150 matches the first case of followsItsDrawablesRatio, so the 150
        // by 75 limit above came only from the matching ancestor.
        assertEquals(300, unmatched.getMeasuredWidth());
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}
