/*
 * Measures AspectRatioImageView under Robolectric with a 2:1 drawable and checks the size it
 * settles on. It does this first for each dimensionToMatch value, then when a widthRatio scales an
 * ancestor found by referenceViewId. Width is always given exactly and height as an upper bound,
 * except where a test builds its own specs.
 */
package com.sydetro.avicii;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view showing a 200x100 drawable, built from the given attributes. */
    private AspectRatioImageView view(String flags, String widthRatio, String reference) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionToMatch, flags);
        // The reference id is only set together with a ratio, so passing null for widthRatio
        // leaves both unset.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.referenceViewId, reference);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // 200 by 100 gives a width-to-height ratio of 2, which every expected size below follows.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void eachFlagDerivesTheOtherDimensionFromTheAspectRatio() {
        // Flag 1: the exact width of 300 fixes the height at 300 / 2 = 150.
        AspectRatioImageView width = view("1", null, null);
        measure(width, 300, 1000);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // Flag 2 works the other way: the exact height of 150 gives a width of 150 * 2 = 300,
        // inside the 1000 bound.
        AspectRatioImageView height = view("2", null, null);
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        // Flag 3 with a 300 by 300 box: a width of 300 needs only 150 of height, so the width
        // wins.
        AspectRatioImageView both = view("3", null, null);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aReferenceAncestorBoundsTheSpaceByItsScaledSize() {
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(context);
        reference.addView(middle);
        // The ratio 0.5 of the 400-wide reference gives 200, narrower than the 300 offered, so the
        // view measures 200 by 100.
        AspectRatioImageView view = view("3", "0.5", "@id/recycler");
        middle.addView(view);

        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // No ancestor has the id: the search ends at the window, and nothing bounds the space
        AspectRatioImageView unbounded = view("3", "0.5", "@id/seekbar");
        Robolectric.setupActivity(Activity.class).setContentView(unbounded);
        measure(unbounded, 300, 300);
        assertEquals(300, unbounded.getMeasuredWidth());
    }
}
