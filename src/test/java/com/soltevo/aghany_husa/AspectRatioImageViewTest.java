/*
 * Measures AspectRatioImageView under Robolectric with a ShapeDrawable of set intrinsic size, so
 * only the drawable's width-to-height ratio and the measure specs decide the expected sizes. The
 * view helper builds the attributes: adjust takes flag text such as "width|height", and a
 * widthRatio always comes with relativeTo pointing at the toolbar id.
 */
package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String adjust, String widthRatio, int drawableWidth, int drawableHeight) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.relativeTo, "@id/toolbar");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The shape needs no bitmap; its intrinsic size alone gives the ratio.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void sizesFromTheDrawableRatio() {
        AspectRatioImageView both = view("width|height", null, 100, 50);
        // 100x50 is 2:1; with 300 available each way, the width fills 300 and the height is 300 *
        // 50 / 100 = 150.
        measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView widthOnly = view("width", null, 100, 60);
        // The width is fixed at 200, and 200 * 60 / 100 gives a 120 height, well within the 1000
        // bound.
        measure(widthOnly, 200, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(200, widthOnly.getMeasuredWidth());
        assertEquals(120, widthOnly.getMeasuredHeight());

        // In a scroll container one side is UNSPECIFIED, so the other side alone bounds the view.
        AspectRatioImageView scrolled = view("width|height", null, 100, 50);
        measure(scrolled, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
        // Now the height is fixed at 100, and the 2:1 ratio gives a 200 width.
        measure(scrolled, 0, MeasureSpec.UNSPECIFIED, 100, MeasureSpec.EXACTLY);
        assertEquals(200, scrolled.getMeasuredWidth());
        assertEquals(100, scrolled.getMeasuredHeight());
    }

    @Test
    public void relativeToAncestorNarrowsTheBound() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.toolbar);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        AspectRatioImageView view = view("width|height", "0.5", 100, 100);
        parent.addView(view);
        // The expected 200 is 0.5 of the 400 width set on the toolbar-id ancestor, far below the
        // 1000 spec; the square drawable makes the height match.
        measure(view, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // In a window without that ancestor the walk ends at the root and the spec alone bounds it.
        AspectRatioImageView alone = view("width|height", "0.5", 100, 100);
        activity.setContentView(alone);
        measure(alone, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(300, alone.getMeasuredWidth());
    }
}
