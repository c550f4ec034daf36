/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads styled
 * attributes: the fit bits, an optional ancestor id and two ratios. onMeasure starts from the
 * measured space minus padding and may cap it by a fraction of that ancestor's size. It then
 * derives the missing dimension from the drawable's intrinsic size and passes EXACTLY specs to
 * ImageView. It falls back to default measuring when there is no drawable, no fit flag, or a
 * non-positive intrinsic size.
 */
package com.garberex.yegorcreedsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view subclass which can maintain its aspect ratio according to the source image size.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * When set, the width follows the incoming spec and the height is derived from it.
     */
    private final boolean fitWidth;
    /**
     * When set, the height follows the incoming spec and the width is derived from it.
     */
    private final boolean fitHeight;
    /**
     * The fraction of the target ancestor's width used as an upper bound on this view's width.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * The id of the ancestor whose size caps this view, or NO_ID.
     */
    private final int targetViewId;

    /**
     * This is the inflation constructor, and it delegates with no default style.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled only after the last attribute read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit set: 1 enables fitWidth, 2 enables fitHeight, 3 enables both.
        fitWidth = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (ta.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means no target view. Both ratios default to 1, which also skips the target
        // lookup below.
        targetViewId = ta.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double maxWidth;
        double maxHeight;

        // Padding is removed so that scaling works on the content area, and it is added back when
        // the final specs are built.
        int maxHorizontalPadding = getPaddingLeft() + getPaddingRight();
        int maxVerticalPadding = getPaddingTop() + getPaddingBottom();

        maxWidth = MeasureSpec.getSize(widthMeasureSpec) - maxHorizontalPadding;
        maxHeight = MeasureSpec.getSize(heightMeasureSpec) - maxVerticalPadding;

        // The ancestor walk is skipped when no target is set or when both ratios are 1.
        if (targetViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            View view = (View) parent;
            while (view != null) {
                if (view.getId() == targetViewId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        // A positive layout size is a fixed size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used for them. For
                        // example, a width of 600 with ratio 0.5 and padding 20 gives a cap of
                        // 280.
                        double w = (params.width > 0 ? params.width : view.getMeasuredWidth()) * widthRatio;
                        double h = (params.height > 0 ? params.height : view.getMeasuredHeight()) * heightRatio;
                        // Subtract extra padding
                        w -= maxHorizontalPadding;
                        h -= maxVerticalPadding;
                        // The cap only ever shrinks the bounds, and a non-positive result is
                        // ignored.
                        if (w > 0 && maxWidth > w) {
                            maxWidth = w;
                        }
                        if (h > 0 && maxHeight > h) {
                            maxHeight = h;
                        }
                    }
                    // Only the nearest ancestor with the matching id is used.
                    break;
                } else {
                    // The walk ends at the window's root, whose parent is no View.
                    parent = view.getParent();
                    view = parent instanceof View ? (View) parent : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        // With no drawable there is nothing to scale, so ImageView measures normally.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }


        // Scales by the smaller ratio so the image fits both bounds. A 200x100 image in 368x368
        // gives scales 1.84 and 3.68, so it becomes 368x184.
        if (fitWidth && fitHeight) {
            double scaledWidth;
            double scaledHeight;

            double w = drawable.getIntrinsicWidth();
            double h = drawable.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1, which would make the scaling
            // meaningless.
            if (w <= 0 || h <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double widthScale = Math.abs(maxWidth / w);
            double heightScale = Math.abs(maxHeight / h);
            double ratio = Math.min(widthScale, heightScale);
            scaledWidth = ratio * w;
            scaledHeight = ratio * h;

            // Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY forces these
            // sizes, with padding included.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (scaledWidth + 0.5)) + maxHorizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) (scaledHeight + 0.5)) + maxVerticalPadding, MeasureSpec.EXACTLY));
        } else if (fitWidth) {
            double old_width = drawable.getIntrinsicWidth();
            if (old_width <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double old_height = drawable.getIntrinsicHeight();
            double new_width = maxWidth;
            // For example, a 200x100 image with a maxWidth of 300 gets a height of 150.
            int new_height = (int) (new_width * old_height / old_width + 0.5);

            // The width spec passes through unchanged, and only the height is forced.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(new_height + maxVerticalPadding, MeasureSpec.EXACTLY));
        } else if (fitHeight) {
            double old_height = drawable.getIntrinsicHeight();
            if (old_height <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double old_width = drawable.getIntrinsicWidth();
            double new_height = maxHeight;
            // For example, a 200x100 image with a maxHeight of 50 gets a width of 100.
            int new_width = (int) (new_height * old_width / old_height + 0.5);

            super.onMeasure(MeasureSpec.makeMeasureSpec(new_width + maxHorizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            // With no fit bit, the view measures like a plain ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
