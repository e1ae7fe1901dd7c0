/*
 * Sizes an ImageView so that one or both of its sides follow the drawable's proportions. The
 * constructor reads four settings from XML attributes: which sides to derive, an optional ancestor
 * id and two scale ratios. onMeasure first shrinks the available content size to fit that
 * ancestor's size times the ratios. It then turns the drawable's intrinsic size into EXACTLY
 * measure specs for super.onMeasure. When there is no drawable, no usable intrinsic size or no
 * side chosen, the incoming specs are passed through unchanged.
 */
package com.sydetro.avicii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can derive one or both of its dimensions from the
 * drawable's aspect ratio. The available size can optionally be bounded by
 * the scaled size of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of dimensionToMatch; matchHeight below comes from bit 2, so a value of 3
     * derives both sides.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Id of the ancestor whose size can bound this view, or NO_ID.
     */
    private final int referenceViewId;
    /**
     * Factors applied to the ancestor's width and height; both default to 1, and while both stay
     * at 1 the ancestor is never consulted.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // The attribute is read twice and masked: 1 gives width only, 2 gives height only, 3 gives
        // both, and 0 keeps plain ImageView sizing.
        this.matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 1) == 1);
        this.matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 2) == 2);
        // When this attribute is absent the ancestor search below is skipped.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // All values are already copied into final fields, so the TypedArray can be returned to
        // the pool here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = this.getPaddingLeft()
                + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop()
                + this.getPaddingBottom();
        // Starts as the spec size minus padding, in content pixels; it can be negative when the
        // padding is larger than the spec size.
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
                - horizontalPadding;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec)
                - verticalPadding;

        if (this.referenceViewId != NO_ID) {

            // The reference id alone does nothing; at least one ratio must differ from 1.0 for the
            // bound to apply.
            if (this.widthRatio != 1.0d || this.heightRatio != 1.0d) {
                // look for the ancestor with the reference id and bound the
                // available size by its scaled size
                View referenceView = this.getParent() instanceof View
                        ? (View) this.getParent() : null;

                while (referenceView != null) {
                    if (referenceView.getId() == this.referenceViewId) {
                        ViewGroup.LayoutParams params = referenceView.getLayoutParams();
                        double refWidth = 0d;
                        double refHeight = 0d;

                        // With no layout params the loop still stops at the matching ancestor, but
                        // the available size is left unbounded.
                        if (params != null) {

                            // fall back to the measured size when the layout
                            // size is not a fixed value
                            refWidth = params.width > 0 ? params.width
                                    : referenceView.getMeasuredWidth();
                            // Example: layout width 400, widthRatio 0.5 and 20 px of horizontal
                            // padding give 400*0.5-20 = 180, so an available width of 300 drops to
                            // 180.
                            refWidth = (refWidth * this.widthRatio)
                                    - horizontalPadding;

                            refHeight = params.height > 0 ? params.height
                                    : referenceView.getMeasuredHeight();
                            refHeight = (refHeight * this.heightRatio)
                                    - verticalPadding;

                            // A zero or negative reference size sets no bound, and the available
                            // size is only ever shrunk, never grown.
                            if (refWidth > 0) {
                                if (measuredWidth > refWidth) {
                                    measuredWidth = refWidth;
                                }
                            }

                            if (refHeight > 0) {
                                if (measuredHeight > refHeight) {
                                    measuredHeight = refHeight;
                                }
                            }
                        }

                        // stop searching
                        break;
                    }

                    // Moves up one ancestor per pass until the id matches or the parent chain
                    // ends at a parent that is not a view (the window's root).
                    referenceView = referenceView.getParent() instanceof View
                            ? (View) referenceView.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {

            // The available size must already be final here, because every branch below derives
            // its numbers from measuredWidth and measuredHeight.
            if (this.matchWidth && this.matchHeight) {
                // scale both dimensions to fit, keeping the aspect ratio
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so only positive sizes are scaled;
                // otherwise the incoming specs are used.
                if (intrinsicWidth > 0d && intrinsicHeight > 0d) {
                    // The smaller ratio makes the image fit in both directions. Example: 300x200
                    // available and a 100x50 drawable give min(3, 4) = 3, so the content is
                    // 300x150. Math.abs keeps the factor non-negative when padding exceeds the
                    // spec.
                    double factor = Math.min(
                            Math.abs(measuredWidth / intrinsicWidth),
                            Math.abs(measuredHeight / intrinsicHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and then the
                    // padding is added back to give the full view size.
                    width = (int) ((intrinsicWidth * factor) + 0.5d)
                            + horizontalPadding;
                    heightMode = MeasureSpec.EXACTLY;
                    height = (int) ((intrinsicHeight * factor) + 0.5d)
                            + verticalPadding;
                    widthMode = MeasureSpec.EXACTLY;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode),
                            MeasureSpec.makeMeasureSpec(height, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (this.matchWidth) {
                // the height follows the available width
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0d) {
                    // Example: 300 px available and a 100x50 drawable give 0.5 + 300*50/100 =
                    // 150.5, which truncates to 150, plus the vertical padding.
                    height = (int) (0.5d + measuredWidth * d.getIntrinsicHeight()
                            / intrinsicWidth)
                            + verticalPadding;
                    heightMode = MeasureSpec.EXACTLY;
                    // The width spec goes through unchanged, so the parent still decides the width
                    // while the height is pinned.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchHeight) {
                // the width follows the available height
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0d) {
                    // Mirrors the width case: with 200 px available and a 100x50 drawable the
                    // width is 0.5 + 200*100/50 = 400, plus the horizontal padding.
                    width = (int) (0.5d + measuredHeight * d.getIntrinsicWidth()
                            / intrinsicHeight)
                            + horizontalPadding;
                    widthMode = MeasureSpec.EXACTLY;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, widthMode),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // keep ImageView's measurement
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // no drawable set
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
