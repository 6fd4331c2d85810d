package com.belriza.sdk.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.AssetManager;
import com.belriza.sdk.StaticAsset;
import com.belriza.sdk.VoxelAppView;
import com.belriza.sdk.VoxelSDK;
import com.belriza.util.SimpleAnimatorListener;
import com.belriza.util.UIHelper;

/**
 * Displays session content inside of a {@link android.view.Window}.
 */
@SuppressLint("ViewConstructor")
@TargetApi(value = 12)
public class VoxelInterstitialView extends RelativeLayout {

    protected static final String TAG = VoxelInterstitialView.class.getSimpleName();

    public static final int ANIMATION_DURATION = 500;

    // App and device orientations
    protected boolean mAppLandscape;
    protected boolean mDeviceLandscape;

    // Dialog with app content
    private VoxelAppView mVoxelView;

    // Close controls
    private CampaignInfo.ClosePosition mClosePosition;

    // Rotation
    private int mUIRotation;

    // Container for all UI components
    private RelativeLayout mContainer;

    // Bottom bar actions
    private RelativeLayout mBottomBar;
    private Button mButtonDownload;
    private TextView mProgressText;
    private Button mButtonFinish;
    private FrameLayout mButtonFinishGroup;
    private ImageView mFinishIcon;

    // Behavior Overlay
    private OverlayView mOverlayView;

    // External
    private Window mWindow;
    private DisplayMetrics mMetrics;

    // Content display format
    private boolean mIsParentFullScreen;
    private boolean mIsFullScreenMode;
    private boolean mIsTablet;
    private double mContentAspect;

    // Helpers to compute sizes of subviews
    private class ViewSize {
        // Sizes
        int windowWidth;
        int windowHeight;
        int containerWidth;
        int containerHeight;
        int containerLeft;
        int containerTop;
        int buttonHeight;
        int buttonMinWidth;
        int dialogWidth;
        int dialogHeight;
        int finishIconSize;

        // Spacing
        int topMargin;
        int controlHeight;
        int controlMargin;
    }
    private ViewSize mViewSize;

    private Runnable mFirstLayoutRunnable;
    /**
     * Fires once, on the first layout pass, and then removes itself. Only the most recent runnable
     * is kept, so if several mode calls arrive before layout, only the last one takes effect.
     */
    private OnLayoutChangeListener mFirstLayoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            // Wait to handle new layout dimensions until initial layout pass completes
            removeOnLayoutChangeListener(mFirstLayoutListener);
            // Inside this listener, this refers to the listener object, not the view. The listener
            // field is cleared before the deferred runnable runs, so the mode setter it calls sees
            // null and does its work instead of deferring again.
            synchronized (this) {
                mFirstLayoutListener = null;
                if (mFirstLayoutRunnable != null) {
                    mFirstLayoutRunnable.run();
                }
            }
        }
    };

    public VoxelInterstitialView(Context context, Window window, boolean isParentFullScreen) {
        super(context);

        mWindow = window;
        mViewSize = new ViewSize();
        mIsParentFullScreen = isParentFullScreen;
        // Registered before any mode call can happen, so setInterstitialMode and setFullScreenMode
        // called right after construction are held back until the view has real bounds.
        addOnLayoutChangeListener(mFirstLayoutListener);

        // Layout sub views
        configureWindow();
        // The order matters: configureWindow sets mMetrics and the window sizes that dpToPixels
        // and computeViewSizes read, and createSubviews builds its views from the sizes computed
        // here.
        computeViewSizes();
        createSubviews();
    }

    /**
     * Sets the call-to-action close button position.
     * @param position {@link com.belriza.api.model.CampaignInfo.ClosePosition}
     */
    public void setClosePosition(CampaignInfo.ClosePosition position) {
        mClosePosition = position;

        // Calculate subview sizes based on values
        computeViewSizes();
        adjustViewSizes();
    }

    /**
     * Returns true if presenting a full-screen dialog.
     * @return true if presenting full-screen dialog
     */
    public boolean isFullScreenMode() {
        return mIsFullScreenMode;
    }

    /**
     * Slides the content out.
     * @param onComplete runnable to execute after it completes
     */
    public void slideOut(final Runnable onComplete) {
        // If nothing is shown, the callback runs at once, with no animation.
        if (mVoxelView.getVisibility() != View.VISIBLE) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        try {
            // Slide the session off the top of the screen
            int destY = (0 - mViewSize.dialogHeight) - mViewSize.containerTop;
            // destY is the same off-screen start position used when showing. The dialog's bottom
            // edge ends up at the window's top edge.
            mVoxelView.animate().y(destY).setDuration(350)
                    .setInterpolator(UIHelper.getInterpolator()).setListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
        } catch (Exception e) {
            // Ignore animation errors
        }
    }

    /**
     * Displays content in interstitial mode.
     * @param animated If true, the interstitial in will be animated.
     * @param dim If true, the background will be dimmed.
     */
    public void setInterstitialMode(final boolean animated, final boolean dim) {
        synchronized (this) {
            if (mFirstLayoutListener != null) {
                // Set a runnable to execute on initial layout pass, since otherwise view boundaries
                // may not be initialized.
                mFirstLayoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setInterstitialMode(animated, dim);
                    }
                };
                return;
            }
        }

        mIsFullScreenMode = false;

        // Set the background dim / color
        setBackgroundDimming(dim);

        // Calculate dialog position
        int controlSize = (mViewSize.containerWidth - mViewSize.dialogWidth) / 2;
        int centerX = controlSize + mViewSize.containerLeft;

        controlSize = (mViewSize.containerHeight - mViewSize.dialogHeight) / 2;
        int centerY = controlSize + mViewSize.containerTop;

        // A hidden dialog first moves just above the top edge, already at centerX, so it slides
        // straight down into place.
        if (mVoxelView.getVisibility() != View.VISIBLE) {
            mVoxelView.setVisibility(View.VISIBLE);
            mVoxelView.setY((0 - mViewSize.dialogHeight) - mViewSize.containerTop);
            mVoxelView.setX(centerX);
        }

        if (animated) {
            try {
                ViewPropertyAnimator animator = mVoxelView.animate();
                animator.setInterpolator(UIHelper.getInterpolator());
                // setListener replaces any listener from an earlier animation on this view, so
                // onOverlayPresented is called once per transition.
                animator.x(centerX).y(centerY).setDuration(ANIMATION_DURATION)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (mOverlayView != null) {
                                    mOverlayView.onOverlayPresented();
                                }
                            }
                        });

                // Slide the button bar off the side of the screen too
                if (mBottomBar.getVisibility() == View.VISIBLE) {
                    ViewPropertyAnimator barAnimator = mBottomBar.animate();
                    barAnimator.setInterpolator(UIHelper.getInterpolator());
                    // The bar slides out to the window's far edge. The window height is used when
                    // rotated because the container's x axis then runs along the window's height.
                    barAnimator.x(isRotated() ? mViewSize.windowHeight : mViewSize.windowWidth)
                            .setDuration(ANIMATION_DURATION)
                            .setListener(new SimpleAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Hide the bar once it is off screen
                                    mBottomBar.setVisibility(View.INVISIBLE);
                                }
                            });
                }
            } catch (Exception e) {
                Log.w(TAG, "error during animation", e);
            }
        } else {
            // Show and position the app view (no animation)
            mVoxelView.setVisibility(View.VISIBLE);
            mVoxelView.setX(centerX);
            mVoxelView.setY(centerY);

            // Hide the bottom bar
            if (mClosePosition != null) {
                mBottomBar.setVisibility(View.INVISIBLE);
            }

            if (mOverlayView != null) {
                mOverlayView.onOverlayPresented();
            }
        }
    }

    /**
     * Displays content in full-screen mode.
     * @param animated If true, animates to the new form factor; otherwise, does not.
     */
    public void setFullScreenMode(final boolean animated) {
        synchronized (this) {
            if (mFirstLayoutListener != null) {
                // Set a runnable to execute on initial layout pass, since otherwise view boundaries
                // may not be initialized.
                mFirstLayoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setFullScreenMode(animated);
                    }
                };
                return;
            }
        }

        // This guard makes repeated calls do nothing. Interstitial mode has no such guard.
        if (isFullScreenMode()) return;

        mIsFullScreenMode = true;

        // Set the background dim / color
        setBackgroundDimming(true);

        // Calculate final dialog position
        float startX = mVoxelView.getX();
        float startY = mVoxelView.getY();
        float left;
        float top;
        int margin = mViewSize.topMargin;
        // A bottom close bar sits below the dialog, so the dialog is raised by the bar's height.
        if (mClosePosition != null && !mClosePosition.isTop()) {
            margin += mViewSize.controlHeight;
        }
        // 0 and 180 are placed the same way. For 90 and 270, the margin is taken from the left or
        // right side instead.
        switch (mUIRotation) {
            case 0: {
                left = (mViewSize.containerWidth - mViewSize.dialogWidth) / 2;
                top = mViewSize.containerHeight - mViewSize.dialogHeight - margin;
                break;
            }
            case 90: {
                left = margin;
                top = (mViewSize.containerHeight - mViewSize.dialogHeight) / 2;
                break;
            }
            case 180: {
                left = (mViewSize.containerWidth - mViewSize.dialogWidth) / 2;
                top = mViewSize.containerHeight - mViewSize.dialogHeight - margin;
                break;
            }
            case 270: {
                left = mViewSize.containerWidth - margin - mViewSize.dialogWidth;
                top = (mViewSize.containerHeight - mViewSize.dialogHeight) / 2;
                break;
            }
            // An unlisted rotation keeps the dialog where it currently is.
            default: {
                left = startX;
                top = startY;
                break;
            }
        }

        float x = left + mViewSize.containerLeft;
        float y = top + mViewSize.containerTop;

        if (mVoxelView.getVisibility() != View.VISIBLE) {
            mVoxelView.setVisibility(VISIBLE);
            mVoxelView.setY((0 - mViewSize.dialogHeight) - mViewSize.containerTop);
        }

        // Show the bottom bar
        if (mClosePosition != null) {
            mBottomBar.setVisibility(VISIBLE);
        }

        if (animated) {
            try {
                ViewPropertyAnimator animator = mVoxelView.animate();
                animator.setInterpolator(UIHelper.getInterpolator());
                animator.x(x).y(y).setDuration(ANIMATION_DURATION)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (mOverlayView != null) {
                                    mOverlayView.onOverlayPresented();
                                }
                            }
                        });

                if (mClosePosition != null) {
                    // Start the bottom bar off screen and slide it in
                    mBottomBar.setX(isRotated() ? mViewSize.windowHeight : mViewSize.windowWidth);
                    // setX above works by setting translationX, so animating translationX to 0
                    // brings the bar back to its laid-out position.
                    ViewPropertyAnimator barAnimator = mBottomBar.animate();
                    barAnimator.setInterpolator(UIHelper.getInterpolator());
                    // The animator keeps its listener, so a slide-out's must not hide the bar again.
                    barAnimator.translationX(0).setDuration(ANIMATION_DURATION).setListener(null);
                }
            } catch (Exception e) {
                Log.w(TAG, "error during animation", e);
            }
        } else {
            // Position the shown view without animation
            mVoxelView.setX(x);
            mVoxelView.setY(y);

            if (mClosePosition != null) {
                mBottomBar.setTranslationX(0);
            }

            if (mOverlayView != null) {
                mOverlayView.onOverlayPresented();
            }
        }
    }

    /**
     * Returns the {@link com.belriza.sdk.VoxelAppView} instance.
     * @return {@link com.belriza.sdk.VoxelAppView}
     */
    public VoxelAppView getVoxelView() {
        return mVoxelView;
    }

    /**
     * Returns the bottom bar {@link android.view.ViewGroup}.
     * @return bottom bar
     */
    public ViewGroup getBottomBar() {
        return mBottomBar;
    }

    /**
     * Returns the download button.
     * @return download button
     */
    public Button getButtonDownload() {
        return mButtonDownload;
    }

    /**
     * Returns the close session button.
     * @return close session button
     */
    public Button getButtonFinish() {
        return mButtonFinish;
    }

    /**
     * Returns the progress label.
     * @return progress label
     */
    public TextView getProgressText() {
        return mProgressText;
    }

    /**
     * Sets content properties used to display it correctly.
     * @param isLandscape true if content is created to be viewed in landscape; otherwise, false
     * @param aspect aspect ratio of content (width/height); 0 will allow content to full scale window
     */
    public void setContentInfo(boolean isLandscape, double aspect) {
        mAppLandscape = isLandscape;
        mContentAspect = aspect;

        // Calculate subview sizes based on values
        computeViewSizes();
        adjustViewSizes();
    }

    /**
     * Set the rotation of all ui elements
     * @param uiRotation rotation in degrees (0, 90, 180, or 270)
     */
    public void setUIRotation(int uiRotation) {
        mUIRotation = uiRotation;
        // The swap below uses isRotated(), which depends only on app vs device orientation, not on
        // uiRotation. The sizes used here are the ones from the previous computeViewSizes run.
        RelativeLayout.LayoutParams params = (LayoutParams) mContainer.getLayoutParams();

        // Re-adjust container dimensions
        if (isRotated()) {
            params.width = mViewSize.containerHeight;
            params.height = mViewSize.containerWidth;
        } else {
            params.width = mViewSize.containerWidth;
            params.height = mViewSize.containerHeight;
        }

        // Use negative margins to keep a container larger than the window centered within it
        if (params.width > mViewSize.windowWidth) {
            // Example: a window 1080 wide holding a rotated container 1920 wide gives margins of
            // -(1920 - 1080) / 2 = -420 on each side, which keeps the container centered.
            params.leftMargin = params.rightMargin = 0 - (params.width - mViewSize.windowWidth) / 2;
        } else {
            params.leftMargin = params.rightMargin = 0;
        }

        if (params.height > mViewSize.windowHeight) {
            params.topMargin = params.bottomMargin = 0 - (params.height - mViewSize.windowHeight) / 2;
        } else {
            params.topMargin = params.bottomMargin = 0;
        }

        mContainer.setLayoutParams(params);

        // The rotation is applied to the container only, so the bar inside it turns while
        // mVoxelView, a sibling of the container, does not.
        mContainer.setRotation(uiRotation);

        // Compute new dimensions
        computeViewSizes();
        adjustViewSizes();
    }

    /**
     * Sets the progress label.
     * @param progress progress value (not displayed)
     * @param text label text
     */
    public void setProgress(float progress, String text) {
        // The progress value is not used; only the text is shown.
        mProgressText.setText(text);
    }

    /**
     * Sets the behavior overlay view.
     * @param overlayView Overlay view
     */
    public synchronized void setOverlay(OverlayView overlayView) {
        // The previous overlay is taken out of the container before a new one is added. Passing
        // null only clears it.
        if (mOverlayView != null) {
            mVoxelView.getContainer().removeView(mOverlayView);
            mOverlayView = null;
        }

        if (overlayView == null) {
            return;
        }

        mOverlayView = overlayView;
        mVoxelView.getContainer().addView(mOverlayView);
    }

    protected void configureWindow() {
        // The dialog doesn't necessarily use all pixels, so use the visible display frame
        // to calculate window sizes during creation.
        Rect windowBounds = new Rect();
        // The visible frame excludes system decorations. It is read before the window attributes
        // are changed below.
        mWindow.getDecorView().getWindowVisibleDisplayFrame(windowBounds);

        // Use the base window animation; the content uses custom animations via view properties.
        mWindow.setWindowAnimations(android.R.style.Animation);

        // Make the window background color invisible
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

        // Pull in display metrics
        Display display = mWindow.getWindowManager().getDefaultDisplay();
        mMetrics = new DisplayMetrics();
        display.getMetrics(mMetrics);

        // Are we a tablet?
        mIsTablet = DeviceInfo.getCurrentDevice(getContext()).getFormFactor() == DeviceInfo.FormFactor.TABLET;

        // On phones inside a non-full-screen parent, the status bar height is subtracted.
        // Orientation is judged after that subtraction.
        mViewSize.windowWidth = windowBounds.width();
        mViewSize.windowHeight = windowBounds.height();

        // What height should the dialog be?
        if (!mIsParentFullScreen && !mIsTablet) {
            // Leave room for the status bar
            mViewSize.windowHeight -= getStatusBarHeight();
        }

        mDeviceLandscape = mViewSize.windowWidth > mViewSize.windowHeight;

        // Calculate the dialog size
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // All other attributes of the current window are kept; only the size is overridden.
        layoutParams.copyFrom(mWindow.getAttributes());
        layoutParams.width = mViewSize.windowWidth;
        layoutParams.height = mViewSize.windowHeight;

        // Set up the window params
        mWindow.setAttributes(layoutParams);
        mWindow.setGravity(Gravity.CENTER);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setClipChildren(false);
    }

    protected void computeViewSizes() {
        // Control layout properties; we'll store these as local variables and use them
        // to compute window sub-sizes.
        if (mAppLandscape) {
            mViewSize.controlMargin = dpToPixels(10);
        } else {
            mViewSize.controlMargin = dpToPixels(15);
        }
        mViewSize.buttonHeight = dpToPixels(UIHelper.getButtonHeight(mIsTablet));
        mViewSize.buttonMinWidth = dpToPixels(180);
        mViewSize.finishIconSize = dpToPixels(11);
        mViewSize.topMargin = dpToPixels(12);
        int containerMargin = dpToPixels(25);

        if (mIsTablet) {
            mViewSize.finishIconSize = dpToPixels(14);
            mViewSize.controlMargin = dpToPixels(20);
            mViewSize.buttonMinWidth = dpToPixels(200);
            mViewSize.topMargin = getStatusBarHeight();
        }

        // With no close position there is no bar, so the dialog also gets the space the controls
        // would have used.
        if (mClosePosition == null) {
            // No close controls
            mViewSize.buttonHeight = 0;
            mViewSize.controlMargin = 0;
        }

        // Compute the total margin
        containerMargin *= 2;

        // Control height
        mViewSize.controlHeight = mViewSize.controlMargin + mViewSize.buttonHeight;

        // Max container width/height
        mViewSize.containerWidth = mViewSize.windowWidth;
        mViewSize.containerHeight = mViewSize.windowHeight;
        if (mIsTablet) {
            int containerMaxWidth = dpToPixels(1000);
            // The tablet cap is 1000dp x 625dp (1000 * 10 / 16), swapped in portrait. At density 2
            // that is 2000x1250 px. On phones the container always equals the window.
            int containerMaxHeight = (int)(containerMaxWidth * 10 / 16f);
            if (mViewSize.containerWidth < mViewSize.containerHeight) {
                int containerTemp = containerMaxWidth;
                containerMaxWidth = containerMaxHeight;
                containerMaxHeight = containerTemp;
            }

            if (mViewSize.containerWidth > containerMaxWidth) {
                mViewSize.containerWidth = containerMaxWidth;
            }

            if (mViewSize.containerHeight > containerMaxHeight) {
                mViewSize.containerHeight = containerMaxHeight;
            }
        }

        // Container left/top
        mViewSize.containerLeft = (mViewSize.windowWidth - mViewSize.containerWidth) / 2;
        // Centers a capped container inside the window. On phones both offsets are 0.
        mViewSize.containerTop = (mViewSize.windowHeight - mViewSize.containerHeight) / 2;

        // When rotated, the container is turned by setUIRotation, so the controls and margins take
        // space from the width instead of the height.
        if (isRotated()) {
            mViewSize.dialogWidth = mViewSize.containerWidth - mViewSize.controlHeight - (mViewSize.topMargin * 2);
            mViewSize.dialogHeight = mViewSize.containerHeight - containerMargin;
        } else {
            mViewSize.dialogWidth = mViewSize.containerWidth - containerMargin;
            mViewSize.dialogHeight = mViewSize.containerHeight - mViewSize.controlHeight - (mViewSize.topMargin * 2);
        }

        // If content has an aspect, optimize for it
        if (mContentAspect > 0) {
            // Calculate the min/max portions of the window
            int min = Math.min(mViewSize.dialogWidth, mViewSize.dialogHeight);
            int max = Math.max(mViewSize.dialogWidth, mViewSize.dialogHeight);

            // The aspect is compared against the short-side/long-side ratio of the dialog box, not
            // against width/height. So a value above 1 always takes the else branch, which shrinks
            // the long side.
            double minRatio = min;
            minRatio /= max;
            // Example with a 1000x600 dialog box (ratio 0.6): an aspect of 0.5 gives min = 1000 *
            // 0.5 = 500, so the content is 1000x500. An aspect of 0.8 gives max = 600 / 0.8 = 750,
            // so the content is 750x600.
            if (mContentAspect < minRatio) {
                // Content is narrower than the window; keep the long side and
                // shrink the short side accordingly.
                min = (int) (max * mContentAspect);
            } else {
                // Content is wider than the window; keep the short side and
                // shrink the long side accordingly.
                max = (int) (min / mContentAspect);
            }

            // Calculate the content width/height
            if (mDeviceLandscape) {
                // The long side is laid along the device's long axis, whatever the app
                // orientation.
                mViewSize.dialogWidth = max;
                mViewSize.dialogHeight = min;
            } else {
                mViewSize.dialogWidth = min;
                mViewSize.dialogHeight = max;
            }

            // Compute the top margin to center the session content
            if (isRotated()) {
                // The margin is recomputed so that the leftover space, after the controls, is
                // split evenly on both sides. Example: container height 1800, control height 200,
                // dialog 1000 gives (1800 - 200 - 1000) / 2 = 300.
                mViewSize.topMargin = (mViewSize.containerWidth - mViewSize.controlHeight - mViewSize.dialogWidth) / 2;
            } else {
                mViewSize.topMargin = (mViewSize.containerHeight - mViewSize.controlHeight - mViewSize.dialogHeight) / 2;
            }
        }
    }

    protected void adjustViewSizes() {
        // Position the Voxel subview
        LayoutParams params = (RelativeLayout.LayoutParams)mVoxelView.getLayoutParams();
        params.width = mViewSize.dialogWidth;
        params.height = mViewSize.dialogHeight;

        // Position controls
        if (mClosePosition == null) {
            mBottomBar.setVisibility(View.INVISIBLE);
        } else {
            // Button bar position and dimensions
            FrameLayout.LayoutParams finishParams = new FrameLayout.LayoutParams(mViewSize.buttonHeight,
                    mViewSize.buttonHeight);
            mButtonFinish.setLayoutParams(finishParams);

            // The bar matches the dialog's width along the container's axis, which is the dialog
            // height when rotated.
            int width = isRotated() ? mViewSize.dialogHeight : mViewSize.dialogWidth;
            LayoutParams barParams = new LayoutParams(width, mViewSize.buttonHeight);

            if (mClosePosition.isTop()) {
                barParams.addRule(ALIGN_PARENT_TOP);
                barParams.topMargin = mViewSize.topMargin;
            } else {
                barParams.addRule(ALIGN_PARENT_BOTTOM);
                barParams.bottomMargin = mViewSize.topMargin;
            }
            barParams.addRule(CENTER_HORIZONTAL);
            mBottomBar.setLayoutParams(barParams);

            LayoutParams finishGroupParams = new LayoutParams(mViewSize.buttonHeight, mViewSize.buttonHeight);
            LayoutParams progressParams = new LayoutParams(mViewSize.buttonHeight, mViewSize.buttonHeight);
            // The progress label and the close group always sit at opposite ends of the bar.
            if (mClosePosition.isLeft()) {
                progressParams.addRule(ALIGN_PARENT_RIGHT);
                finishGroupParams.addRule(ALIGN_PARENT_LEFT);
            } else {
                progressParams.addRule(ALIGN_PARENT_LEFT);
                finishGroupParams.addRule(ALIGN_PARENT_RIGHT);
            }

            mProgressText.setLayoutParams(progressParams);
            mButtonFinishGroup.setLayoutParams(finishGroupParams);
        }
    }

    protected void createSubviews() {
        mVoxelView = new VoxelAppView(getContext());
        LayoutParams params = new LayoutParams(mViewSize.dialogWidth, mViewSize.dialogHeight);
        params.addRule(CENTER_IN_PARENT);
        mVoxelView.setLayoutParams(params);
        mVoxelView.setKeepScreenOn(true);
        mVoxelView.setClipChildren(true);
        // mVoxelView stays invisible until a mode setter positions it. It is added before
        // mContainer, so the container and its bar draw above it.
        mVoxelView.setVisibility(INVISIBLE);
        addView(mVoxelView);

        mContainer = new RelativeLayout(getContext());
        params = new LayoutParams(mViewSize.containerWidth, mViewSize.containerHeight);
        params.addRule(CENTER_IN_PARENT);
        mContainer.setLayoutParams(params);
        mContainer.setClipChildren(false);
        addView(mContainer);

        mBottomBar = new RelativeLayout(getContext());
        mBottomBar.setGravity(Gravity.CENTER_VERTICAL);
        mBottomBar.setVisibility(INVISIBLE);
        mContainer.addView(mBottomBar);

        mProgressText = UIHelper.createButton(getContext());
        mBottomBar.addView(mProgressText);

        mButtonDownload = UIHelper.createButton(getContext());
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                dpToPixels(UIHelper.getButtonHeight(mIsTablet)));
        params.addRule(CENTER_HORIZONTAL);
        mButtonDownload.setLayoutParams(params);
        mButtonDownload.setMinimumWidth(mViewSize.buttonMinWidth);
        mButtonDownload.setText("Download");
        mBottomBar.addView(mButtonDownload);

        mButtonFinishGroup = new FrameLayout(getContext());
        mBottomBar.addView(mButtonFinishGroup);

        mButtonFinish = UIHelper.createButton(getContext(), UIHelper.CLOSE_COLOR);
        mButtonFinish.setPadding(0, 0, 0, 0);
        mButtonFinishGroup.addView(mButtonFinish);

        mFinishIcon = new ImageView(getContext());
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(mViewSize.finishIconSize,
                mViewSize.finishIconSize);
        iconParams.gravity = Gravity.CENTER;
        mFinishIcon.setLayoutParams(iconParams);
        mFinishIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mButtonFinishGroup.addView(mFinishIcon);

        // Fetch close icon
        VoxelSDK.getAssetManager().fetchStaticAsset(StaticAsset.SESSION_CLOSE_BUTTON, new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem results) {
                if (!success) {
                    return;
                }

                // On a failed fetch, the finish button stays without an icon.
                mFinishIcon.setImageDrawable(new BitmapDrawable(getContext().getResources(), results.getPath().getAbsolutePath()));
            }
        });

        // Adjust the size of the controls
        adjustViewSizes();
    }

    protected boolean isRotated() {
        // True when the app orientation differs from the device orientation
        return (mDeviceLandscape != mAppLandscape);
    }

    protected int dpToPixels(float dp) {
        // Adding 0.5 rounds to the nearest pixel. Example: density 2.75 * 10dp = 27.5, which
        // becomes 28.
        return (int) (mMetrics.density * dp + 0.5f);
    }

    /**
     * B2 is an alpha of 178/255, about 70% black. The transparent value clears the dim.
     */
    protected void setBackgroundDimming(boolean dim) {
        // Background dim / color
        setBackgroundColor(Color.parseColor(dim ? "#B2000000" : "#00000000"));
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = getResources().getDimensionPixelSize(resId);
        } else {
            // The fallback is used as 25 raw pixels and is not scaled by density.
            result = 25;
        }

        return result;
    }
}
