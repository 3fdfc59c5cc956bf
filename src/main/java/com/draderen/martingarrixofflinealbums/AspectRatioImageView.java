package com.draderen.martingarrixofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes one dimension from the other using the drawable's intrinsic aspect ratio, optionally
 * capped by an ancestor's size scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean widthDriven;
    private final boolean heightDriven;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The driven attribute is a flag set: bit 0 makes height follow width, bit 1 makes width
        // follow height, and a value of 3 fits the image inside both.
        widthDriven = ((a.getInt(R.styleable.AspectRatioImageView_driven, 0) & 0x01) == 0x01); // bit0 set for widthDriven
        heightDriven = ((a.getInt(R.styleable.AspectRatioImageView_driven, 0) & 0x02) == 0x02); // bit1 set for heightDriven

        //noinspection ResourceType
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        // Both ratios default to 1.0, and with both at 1.0 the ancestor lookup is skipped even
        // when a target id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Available space excludes padding; padding is added back whenever an EXACTLY spec is
        // built.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Sometimes, you may want to set the size of an ImageView via
        // a target's dimensions, factored by widthRatio & heightRatio for one or the other.
        if ( targetViewId != View.NO_ID && ( widthRatio != 1.0f || heightRatio != 1.0f ) ) {
            ViewParent parent = getParent();

            // Only ancestors are searched, stopping at the first one whose id matches, so a
            // sibling or child can never be the target.
            while (parent instanceof View) {
                View view = (View) parent;
                //noinspection ResourceType
                if (view.getId() == targetViewId) {
                    ViewGroup.LayoutParams targetLayout = view.getLayoutParams();

                    if ( targetLayout != null ) {
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // target's last measured size.
                        double targetWidth = ( targetLayout.width > 0 ) ? targetLayout.width : view.getMeasuredWidth();
                        double targetHeight = (targetLayout.height > 0) ? targetLayout.height : view.getMeasuredHeight();

                        double aWidth = targetWidth * widthRatio - hPadding;
                        double aHeight = targetHeight * heightRatio - vPadding;

                        // The cap only ever shrinks the space. Target width 400, ratio 0.5,
                        // padding 20 gives 180, so an available 300 becomes 180.
                        if (aWidth > 0 && availableWidth > aWidth)
                            availableWidth = aWidth;

                        if (aHeight > 0 && availableHeight > aHeight)
                            availableHeight = aHeight;
                    }
                    break;
                }
                parent = view.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if ( drawable == null ) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        /* If neither width or height driven, then this is a no-op call to super.
         * If width driven, the height is determined by the width.
         * If height driven, the width is determined by the height.
         * If both width and height driven, the element fits in a defined rectangle given padding.
         */

        if ( widthDriven && heightDriven )
        {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();

            // A drawable without an intrinsic size reports a value of 0 or less and gets default
            // measuring.
            if ( intrinsicWidth > 0 && intrinsicHeight > 0 )
            {
                // The smaller scale keeps the drawable within both the available width and height.

                double scale = Math.min( Math.abs( availableWidth / intrinsicWidth ),
                        Math.abs( availableHeight / intrinsicHeight ) );

                // Adding 0.5 before the int cast rounds to nearest. Intrinsic 200x100 in 300x120
                // gives scale min(1.5, 1.2) = 1.2, so 240x120 plus padding.
                super.onMeasure( MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * scale) + 0.5) + hPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * scale) + 0.5) + vPadding, MeasureSpec.EXACTLY) );
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else if ( widthDriven )
        {
            double intrinsicWidth = drawable.getIntrinsicWidth();

            if ( intrinsicWidth > 0 )
            {
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // The width spec passes through unchanged; the ancestor cap only affects the
                // computed height. Width 300 with intrinsic 200x100 gives h = 150.5, so 150.
                double h = (availableWidth * intrinsicHeight / intrinsicWidth) + 0.5;

                super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)h + vPadding, MeasureSpec.EXACTLY) );
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else if ( heightDriven )
        {
            double intrinsicHeight = drawable.getIntrinsicHeight();

            if ( intrinsicHeight > 0 )
            {
                double intrinsicWidth = drawable.getIntrinsicWidth();

                // Mirror of the width-driven case: height 120 with intrinsic 200x100 gives w =
                // 240.5, so 240.
                double w = (availableHeight * intrinsicWidth / intrinsicHeight) + 0.5;

                super.onMeasure( MeasureSpec.makeMeasureSpec((int)w + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec );
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
