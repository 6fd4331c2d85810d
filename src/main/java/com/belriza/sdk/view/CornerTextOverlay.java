/*
 * Builds a corner overlay: a white, shadowed text label pinned to the top right of the container,
 * over a radial gradient that fades from nearly opaque black at that corner to transparent. The
 * constructor computes the gradient sizes first and then builds the subviews that read them, and
 * setText afterwards only changes the label's text.
 */
package com.belriza.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.util.UIHelper;

/**
 * <p>
 *     Overlay text placed in the top right corner. It renders with a gradient
 * that fades out to transparent from a point in the corner
 * </p>
 */
@SuppressLint("ViewConstructor")
public class CornerTextOverlay extends OverlayView {

    protected TextView mTextView;
    protected int mGradientRadius;
    protected float mGradientCenterX;
    protected float mGradientCenterY;

    public CornerTextOverlay(Context context, boolean landscape, int rotationDegrees) {
        super(context, landscape, rotationDegrees);
        // Sizes must be computed before createSubviews, because the gradient drawable reads the
        // radius and centre fields when it is built.
        computeViewSizes();
        createSubviews();
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    protected void computeViewSizes() {
        // Radius is 3.5 times the font size in dp, converted to pixels; a font size of 16 gives 56
        // dp.
        mGradientRadius = dpToPixels(UIHelper.getFontSize(mIsTablet) * 3.5f);
        // Gradient centre coordinates are fractions of the view's size, so (1, 0) puts the origin
        // at the top right corner.
        mGradientCenterX = 1;
        mGradientCenterY = 0;
    }

    @Override
    protected void createSubviews() {
        super.createSubviews();

        mTextView = new TextView(getContext());
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mTextView.setLayoutParams(textViewParams);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(UIHelper.getFontSize(mIsTablet));
        UIHelper.applyShadow(mTextView);
        int textMarginTop = dpToPixels(UIHelper.getFontSize(mIsTablet) / 4);
        int textMarginSides = dpToPixels(UIHelper.getFontSize(mIsTablet) / 2);
        // Padding keeps the text off the top and right edges; a font size of 16 gives 4 dp on top
        // and 8 dp on the right.
        mTextView.setPadding(0, textMarginTop, textMarginSides, 0);
        mContainer.addView(mTextView);

        // background: radial gradient fading out to transparent from the corner
        int[] colors = new int[] {
                Color.parseColor("#EE000000"),
                Color.parseColor("#00000000")
        };

        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TR_BL, colors);
        shape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        shape.setGradientCenter(mGradientCenterX, mGradientCenterY);
        shape.setGradientRadius(mGradientRadius);
        mContainer.setBackgroundDrawable(shape);
    }
}
