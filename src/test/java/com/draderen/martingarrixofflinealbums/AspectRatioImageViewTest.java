/*
 * Measures an AspectRatioImageView holding a 2:1 bitmap under different driven attributes and
 * measure specs, and checks the size it reports. Each case builds the view from an attribute set,
 * so the view's attribute parsing is exercised as well. The last case nests the view in a
 * FrameLayout carrying the target id to test the width cap that comes from its ratio attribute.
 */
package com.draderen.martingarrixofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The view's measuring rules for a 200 x 100 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Only supplies a Context and Resources; the activity is never started.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200 x 100 bitmap gives the view a width-to-height ratio of 2.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesOneSideFromTheOther() {
        int exactWidth = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int exactHeight = MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY);
        // AT_MOST 1000 leaves the other side free, so the driven rule alone decides it.
        int anyWidth = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        int anyHeight = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

        // Width is exactly 300, so height = 300 / 2 = 150.
        assertEquals("width-driven", "300x150", measure(view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.driven, "width").build()), exactWidth, anyHeight));
        // Height is exactly 120, so width = 120 * 2 = 240.
        assertEquals("height-driven", "240x120", measure(view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.driven, "height").build()), anyWidth, exactHeight));
        // Both sides are exact: 300 wide would need 150 high, which exceeds 120, so height wins
        // and width shrinks to 240.
        assertEquals("both: fits inside", "240x120", measure(view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.driven, "width|height").build()), exactWidth, exactHeight));

        // A target ancestor 400 wide at widthRatio 0.5 caps the width used for the height at 200.
        AspectRatioImageView capped = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.driven, "width")
                .addAttribute(R.attr.targetViewId, "@id/tracks")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.tracks);
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        target.addView(capped);
        // Height is 200 / 2 = 100, while the exact spec still fixes the measured width at 300; the
        // target is never measured, so the 400 can only come from its layout params.
        assertEquals("target-capped", "300x100", measure(capped, exactWidth, anyHeight));
    }
}
