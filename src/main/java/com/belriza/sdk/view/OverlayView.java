/*
 * The base view for overlays laid over a session. It records the orientation, the control rotation
 * and whether the device is a tablet, and it gives subclasses one RelativeLayout to fill. A
 * subclass sets its own fields, calls createSubviews and then adds its views to mContainer. The
 * owner then calls setSize with the session view's size, which resizes, centres and turns that
 * container.
 */
package com.belriza.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.DeviceInfo;

/**
 * The base of the overlays drawn over a session: a container that the subclasses fill, sized to
 * the session view and turned by the control rotation.
 */
@SuppressLint("ViewConstructor")
public class OverlayView extends FrameLayout {
    protected boolean mLandscape;
    protected boolean mIsTablet;
    protected int mRotation;
    protected RelativeLayout mContainer;

    /**
     * Subclasses call createSubviews() once their own fields are set.
     *
     * @param rotationDegrees rotation of the controls: 0, 90, 180 or 270
     */
    public OverlayView(Context context, boolean landscape, int rotationDegrees) {
        super(context);
        mLandscape = landscape;
        mRotation = rotationDegrees;
        // Read once at construction and never refreshed.
        mIsTablet = DeviceInfo.getCurrentDevice(context).getFormFactor() == DeviceInfo.FormFactor.TABLET;
    }

    protected int dpToPixels(float dp) {
        // Rounds to the nearest pixel: at density 1.5, 11 dp is 16.5 px and becomes 17.
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    protected void createSubviews() {
        mContainer = new RelativeLayout(getContext());
        mContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContainer);
    }

    public void onOverlayPresented() {
    }

    /**
     * Sizes the container to the session view; at 90 or 270 degrees its sides are swapped and it
     * is kept centred by negative margins before it is turned.
     */
    public void setSize(int width, int height) {
        // Needs createSubviews to have run, since mContainer is null before that. Example: for a
        // 1080x1920 view at 90 degrees, the container is 1920x1080 with left and right margins of
        // -420 and top and bottom margins of 420. Its centre then matches the view's, and
        // setRotation turns it about that centre.
        boolean sideways = mRotation % 180 != 0;
        LayoutParams params = new LayoutParams(sideways ? height : width, sideways ? width : height);
        params.leftMargin = params.rightMargin = (width - params.width) / 2;
        params.topMargin = params.bottomMargin = (height - params.height) / 2;
        mContainer.setLayoutParams(params);
        mContainer.setRotation(mRotation);
    }
}
