/*
 * Measures an ImageView so its drawable keeps its own aspect ratio inside the space the parent
 * offers. The constructor reads the adjust flags, an optional ancestor id and two size fractions
 * from XML attributes once. onMeasure then narrows the available content box by that ancestor's
 * size, if one is set, and passes exact specs to ImageView's own measurement for the chosen axis
 * or axes.
 */
package com.bribera.laguindia.populer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of the first attribute, while bit 2 sets adjustHeight; a value of 3 enables
     * both, and 0 leaves measurement to ImageView.
     */
    private final boolean adjustWidth;

    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size caps this view, or -1 when none is given; -1 skips the
     * ancestor search entirely.
     */
    private final int referenceViewId;

    /**
     * Fractions of the ancestor's width and height, each defaulting to 1.0; when both are 1 the
     * ancestor is not consulted.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        adjustWidth = (array.getInt(0, 0) & 0x01) == 0x01;
        adjustHeight = (array.getInt(0, 0) & 0x02) == 0x02;
        referenceViewId = array.getResourceId(2, -1);
        widthRatio = array.getFloat(3, 1.0f);
        heightRatio = array.getFloat(1, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // limit the available size by a fraction of the size of an ancestor view
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the parents one at a time and stops at the first one with a matching id; a
            // parent that is not a View, or running out of ancestors, ends the search with no
            // limit applied.
            final ViewParent first = getParent();
            View parent = first instanceof View ? (View) first : null;
            while (parent != null) {
                if (parent.getId() == referenceViewId) {
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double referenceWidth, referenceHeight;
                        // A positive layout width is a fixed size, but MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. For example, 400 wide with ratio 0.5 and 20 of padding caps the
                        // content width at 180.
                        if (lp.width > 0)
                            referenceWidth = lp.width;
                        else
                            referenceWidth = parent.getMeasuredWidth();
                        referenceWidth *= widthRatio;
                        referenceWidth -= paddingX;

                        if (lp.height > 0)
                            referenceHeight = lp.height;
                        else
                            referenceHeight = parent.getMeasuredHeight();
                        referenceHeight *= heightRatio;
                        referenceHeight -= paddingY;

                        // The ancestor can only shrink the limit, and a reference of zero or less
                        // is ignored.
                        if (referenceWidth > 0 && maxWidth > referenceWidth)
                            maxWidth = referenceWidth;

                        if (referenceHeight > 0 && maxHeight > referenceHeight)
                            maxHeight = referenceHeight;
                    }
                    break;
                }
                final ViewParent next = parent.getParent();
                parent = next instanceof View ? (View) next : null;
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // Fits both axes by the smaller scale. For example, a 300 by 100 box and a 200
                    // by 100 drawable give scales 1.5 and 1.0, so the image is 200 by 100 plus
                    // padding.
                    final double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back because the limits excluded it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w * scale + 0.5) + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (h * scale + 0.5) + paddingY, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustWidth) {
                final double raw = d.getIntrinsicWidth();
                if (raw > 0) {
                    // The height is derived from the available width, for example 300 wide with a
                    // 200x100 drawable gives 150 tall; the width spec keeps its mode at that width.
                    final double desiredWidth = maxWidth * d.getIntrinsicHeight() / raw;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) maxWidth + paddingX, widthSpecMode), MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5) + paddingY, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustHeight) {
                final double raw = d.getIntrinsicHeight();
                if (raw > 0) {
                    // Mirror case: the width is derived from the available height, and the height
                    // spec keeps its mode at that height.
                    final double desiredHeight = maxHeight * d.getIntrinsicWidth() / raw;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5) + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) maxHeight + paddingY, heightSpecMode));
                    return;
                }
            }
        }

        // Reached when there is no drawable, no adjust flag is set, or the drawable reports no
        // positive intrinsic size; the incoming specs are then used unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
