/*
 * Checks how AspectRatioImageView measures itself under Robolectric. With only the flags
 * attribute, it derives the missing side from a 200x100 drawable (ratio 2:1). With a width ratio
 * and a reference view id, it also caps its size at that fraction of the ancestor with that id.
 * view() builds the attribute set and sets the drawable, and spec() turns a size into an AT_MOST
 * bound.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView view(String flags, String widthRatio, int referenceId) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arFlags, flags);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.arWidthRatio, widthRatio)
                    .addAttribute(R.attr.arReferenceView, "@android:id/" + activity.getResources().getResourceEntryName(referenceId));
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Every expected size follows from this 200x100 bitmap: a side of 400 wide gives 200 high.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int spec(int size) {
        // AT_MOST lets the view choose any size up to the bound, so the ratio can shrink one side.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void fitsBothSidesToTheDrawableRatio() {
        AspectRatioImageView view = view("width|height", null, 0);
        // Both sides are free within 400x400, so width 400 gives height 400 / 2 = 200.
        view.measure(spec(400), spec(400));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        AspectRatioImageView widthOnly = view("width", null, 0);
        // The width is forced to exactly 300, so only the height is derived: 300 / 2 = 150.
        widthOnly.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), spec(400));
        assertEquals(150, widthOnly.getMeasuredHeight());
    }

    @Test
    public void capsTheSizeAtAFractionOfTheReferenceAncestor() {
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(android.R.id.content);
        // The reference ancestor is 300 wide, so a ratio of 0.5 caps the width at 150 and the
        // height at 75.
        outer.setLayoutParams(new ViewGroup.LayoutParams(300, 1000));
        FrameLayout inner = new FrameLayout(activity);
        // inner sits between the view and outer, so the lookup must climb past the direct parent.
        outer.addView(inner);
        AspectRatioImageView view = view("width|height", "0.5", android.R.id.content);
        inner.addView(view);
        view.measure(spec(400), spec(400));
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // width only: the width is capped with the height, so the drawable ratio holds
        AspectRatioImageView widthOnly = view("width", "0.5", android.R.id.content);
        inner.addView(widthOnly);
        // Even with an EXACTLY 400 width spec, the cap at 150 wins.
        widthOnly.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), spec(400));
        assertEquals(150, widthOnly.getMeasuredWidth());
        assertEquals(75, widthOnly.getMeasuredHeight());

        // no ancestor has the id: the walk ends above the window's root and nothing is capped
        AspectRatioImageView lone = view("width|height", "0.5", android.R.id.list);
        // Setting the content view gives lone real parents up to the window root, so the id lookup
        // has a chain to walk.
        activity.setContentView(lone);
        lone.measure(spec(400), spec(400));
        assertEquals(400, lone.getMeasuredWidth());
    }
}
