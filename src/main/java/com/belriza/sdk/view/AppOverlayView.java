/*
 * Builds an overlay that shows an app's icon, name, category and star rating, together with a
 * dismiss button and an OK button. The constructor sets a translucent background and then computes
 * pixel sizes into a ViewSize. createSubviews then builds the views, positioning them with
 * RelativeLayout rules that refer to ids taken from AppViewId ordinals. The close-button image and
 * the app icon are fetched asynchronously from the SDK's asset manager. The OK button and dismiss
 * group start invisible: onOverlayPresented slides the OK button in, and setDismissVisible fades
 * the dismiss group in or out.
 */
package com.belriza.sdk.view;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.AssetManager;
import com.belriza.sdk.StaticAsset;
import com.belriza.sdk.VoxelSDK;
import com.belriza.util.SimpleAnimatorListener;
import com.belriza.util.UIHelper;

/**
 * ViewPropertyAnimator, used below through animate(), exists only from API 12.
 */
@TargetApi(12)
public abstract class AppOverlayView extends OverlayView {

    /**
     * NONE takes ordinal 0, so every id set below is nonzero. RelativeLayout reads an anchor id of
     * 0 as no rule, so reordering these values would break the RIGHT_OF and BELOW rules.
     */
    public enum AppViewId {
        NONE,
        ICON,
        NAME,
        CATEGORY,
        DISMISS,
        APP_VIEW,
        HEADING
    }

    /** Default duration for transition animations. */
    protected static final int ANIMATION_DURATION = 600;

    /**
     * Holds pixel values. computeViewSizes does not set appViewTopMargin, buttonBottomMargin,
     * headingTopMargin, descriptionTopMargin or descriptionLines, so they stay 0 unless an
     * override sets them.
     */
    public class ViewSize {
        public int buttonWidth;
        public int dismissButtonSize;
        public int dismissIconSize;
        public int dismissMargin;
        public int appIconSize;
        public int appIconMargin;
        public int appTextMaxWidth;
        public int appTextMargin;
        public int appRatingSize;
        public int appViewTopMargin;
        public int descriptionLines;
        public int descriptionTopMargin;
        public int sideMargin;
        public int headingTopMargin;
        public int buttonBottomMargin;

        protected ViewSize() {
        }
    }

    protected CampaignInfo mCampaignInfo;
    protected AppInfo mAppInfo;

    protected FrameLayout mButtonDismissGroup;
    protected Button mButtonOk;
    protected Button mButtonDismiss;
    protected ImageView mDismissIcon;
    protected RelativeLayout mAppView;
    protected ImageView mAppIcon;
    protected TextView mAppName;
    protected TextView mAppCategory;
    protected StarRatingView mAppRating;

    protected ViewSize mViewSize;

    /**
     * computeViewSizes and getBackgroundColor run inside the constructor. Subclass overrides of
     * them therefore run before the subclass's own field initializers.
     */
    public AppOverlayView(Context context, CampaignInfo campaignInfo, AppInfo appInfo, boolean landscape, int rotationDegrees) {
        super(context, landscape, rotationDegrees);

        mViewSize = new ViewSize();

        mCampaignInfo = campaignInfo;
        mAppInfo = appInfo;

        // The string must be a format Color.parseColor accepts, or the constructor throws
        // IllegalArgumentException.
        setBackgroundColor(Color.parseColor(getBackgroundColor()));

        computeViewSizes();
    }

    /**
     * ARGB with alpha 0x7F gives black at about half opacity.
     */
    protected String getBackgroundColor() {
        return "#7F000000";
    }

    public Button getButtonOk() {
        return mButtonOk;
    }

    public Button getButtonDismiss() {
        return mButtonDismiss;
    }

    /**
     * INVISIBLE keeps the buttons' layout space, so the other views do not shift.
     */
    public void hideButtons() {
        mButtonDismissGroup.setVisibility(View.INVISIBLE);
        mButtonOk.setVisibility(View.INVISIBLE);
    }

    /**
     * Assumes createSubviews has already run, since mButtonDismissGroup is used directly.
     */
    public void setDismissVisible(boolean visible, boolean animated) {
        if (animated) {
            try {
                // The group is made visible first, so a fade-in can be seen. A fade-out hides it
                // only when its animation ends.
                mButtonDismissGroup.setVisibility(View.VISIBLE);
                // Starts from the opposite alpha, so each call animates the full range: 0 to 1 to
                // show, 1 to 0 to hide.
                mButtonDismissGroup.setAlpha(visible ? 0f : 1f);
                ViewPropertyAnimator bgAnimator = mButtonDismissGroup.animate();
                bgAnimator.alpha(visible ? 1f : 0f).setDuration(ANIMATION_DURATION);
                if (!visible) {
                    bgAnimator.setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mButtonDismissGroup.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    // The animator keeps its listener, so an earlier fade-out's must not hide this one.
                    bgAnimator.setListener(null);
                }
            } catch (Exception ignored) {
            }
        } else {
            // Without animation the change is immediate, and alpha is left as it was.
            mButtonDismissGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onOverlayPresented() {
        mButtonOk.setVisibility(View.VISIBLE);
        // Moves the button one container width to the right, then animates it back to 0 over 400
        // ms. If the container has no width yet, the button simply appears in place.
        mButtonOk.setTranslationX(mContainer.getWidth());
        try {
            mButtonOk.animate().translationX(0f)
                    .setDuration(400)
                    .setInterpolator(UIHelper.getInterpolator());
        } catch (Exception ignored) {
        }
    }

    /**
     * Results for sideMargin: phone portrait 20dp, phone landscape 35dp, tablet portrait 40dp,
     * tablet landscape 80dp. Tablet values replace every phone default set above.
     */
    protected void computeViewSizes() {
        mViewSize.buttonWidth = dpToPixels(180);
        mViewSize.dismissButtonSize = dpToPixels(30);
        mViewSize.dismissIconSize = dpToPixels(10);
        mViewSize.dismissMargin = dpToPixels(8);
        mViewSize.appIconSize = dpToPixels(60);
        mViewSize.appIconMargin = dpToPixels(15);
        mViewSize.appTextMaxWidth = dpToPixels(130);
        mViewSize.appTextMargin = dpToPixels(5);
        mViewSize.appRatingSize = dpToPixels(10);
        mViewSize.sideMargin = dpToPixels(20);

        if (mIsTablet) {
            mViewSize.buttonWidth = dpToPixels(300);
            mViewSize.dismissButtonSize = dpToPixels(40);
            mViewSize.dismissIconSize = dpToPixels(14);
            mViewSize.dismissMargin = dpToPixels(18);
            mViewSize.appIconSize = dpToPixels(100);
            mViewSize.appIconMargin = dpToPixels(20);
            mViewSize.appTextMaxWidth = dpToPixels(200);
            mViewSize.appTextMargin = dpToPixels(8);
            mViewSize.appRatingSize = dpToPixels(15);
            mViewSize.sideMargin = dpToPixels(40);

            if (mLandscape) {
                mViewSize.sideMargin = dpToPixels(80);
            }
        } else if (mLandscape) {
            mViewSize.sideMargin = dpToPixels(35);
        }
    }

    @Override
    protected void createSubviews() {
        // The parent runs first, and the views below are added into mContainer.
        super.createSubviews();

        mButtonDismissGroup = new FrameLayout(getContext());

        RelativeLayout.LayoutParams dismissGroupParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The campaign's close position picks the corner. The vertical and horizontal choices are
        // independent, so all four corners are possible.
        if (mCampaignInfo.getPrerollClosePosition().isTop()) {
            dismissGroupParams.topMargin = mViewSize.dismissMargin;
            dismissGroupParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            dismissGroupParams.bottomMargin = mViewSize.dismissMargin;
            dismissGroupParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }


        if (mCampaignInfo.getPrerollClosePosition().isLeft()) {
            dismissGroupParams.leftMargin = mViewSize.dismissMargin;
            dismissGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            dismissGroupParams.rightMargin = mViewSize.dismissMargin;
            dismissGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        mButtonDismissGroup.setLayoutParams(dismissGroupParams);
        mButtonDismissGroup.setVisibility(View.INVISIBLE);
        // The dismiss group and app views get fixed ids from AppViewId, so sibling rules can
        // anchor to them.
        mButtonDismissGroup.setId(AppViewId.DISMISS.ordinal());
        mContainer.addView(mButtonDismissGroup);

        mButtonDismiss = UIHelper.createButton(getContext(), UIHelper.CLOSE_COLOR);
        FrameLayout.LayoutParams dismissButtonParams = new FrameLayout.LayoutParams(
                mViewSize.dismissButtonSize, mViewSize.dismissButtonSize);
        mButtonDismiss.setLayoutParams(dismissButtonParams);
        mButtonDismissGroup.addView(mButtonDismiss);

        mDismissIcon = new ImageView(getContext());
        FrameLayout.LayoutParams dismissIconParams = new FrameLayout.LayoutParams(
                mViewSize.dismissIconSize, mViewSize.dismissIconSize);
        dismissIconParams.gravity = Gravity.CENTER;
        mDismissIcon.setLayoutParams(dismissIconParams);
        mDismissIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The callback may run after this method returns. On failure the icon view is left without
        // an image.
        VoxelSDK.getAssetManager().fetchStaticAsset(StaticAsset.SESSION_CLOSE_BUTTON,
                new AssetManager.SimpleFetchListener() {
                    @Override
                    public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
                        if (!success) {
                            return;
                        }
                        mDismissIcon.setImageDrawable(new BitmapDrawable(getContext().getResources(),
                                item.getPath().getAbsolutePath()));
                    }
                });

        mButtonDismissGroup.addView(mDismissIcon);

        mAppView = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams appViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        appViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // appViewTopMargin is 0 unless an override of computeViewSizes sets it.
        appViewParams.topMargin = mViewSize.appViewTopMargin;
        mAppView.setId(AppViewId.APP_VIEW.ordinal());

        mAppView.setLayoutParams(appViewParams);

        mAppIcon = new ImageView(getContext());
        RelativeLayout.LayoutParams iconImageParams = new RelativeLayout.LayoutParams(mViewSize.appIconSize, mViewSize.appIconSize);
        iconImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconImageParams.rightMargin = mViewSize.appIconMargin;
        mAppIcon.setLayoutParams(iconImageParams);
        mAppIcon.setId(AppViewId.ICON.ordinal());
        mAppIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // With no AppInfo, the name and category are set to null text, the icon fetch receives a
        // null icon, and the rating is 0.
        String appName = null;
        AppIcon appIcon = null;
        if (mAppInfo != null) {
            appIcon = mAppInfo.getIcon();
            appName = mAppInfo.getName();
        }

        VoxelSDK.getAssetManager().fetchAppIcon(appIcon, new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
                if (!success) {
                    return;
                }

                BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), item.getPath().getAbsolutePath());
                mAppIcon.setImageDrawable(drawable);
            }
        });

        mAppView.addView(mAppIcon);

        mAppName = new TextView(getContext());
        RelativeLayout.LayoutParams appNameParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        appNameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The name sits right of the icon. Category and rating stack below it, each also right of
        // the icon, forming a text column beside the icon.
        appNameParams.addRule(RelativeLayout.RIGHT_OF, AppViewId.ICON.ordinal());
        mAppName.setLayoutParams(appNameParams);
        mAppName.setMaxWidth(mViewSize.appTextMaxWidth);
        mAppName.setId(AppViewId.NAME.ordinal());
        mAppName.setText(appName);
        mAppName.setTextSize(UIHelper.getFontSize(mIsTablet));
        mAppName.setTextColor(Color.WHITE);
        UIHelper.applyShadow(mAppName);
        mAppView.addView(mAppName);

        mAppCategory = new TextView(getContext());
        RelativeLayout.LayoutParams appCategoryParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        appCategoryParams.addRule(RelativeLayout.BELOW, AppViewId.NAME.ordinal());
        appCategoryParams.addRule(RelativeLayout.RIGHT_OF, AppViewId.ICON.ordinal());
        appCategoryParams.bottomMargin = mViewSize.appTextMargin;
        mAppCategory.setLayoutParams(appCategoryParams);
        mAppCategory.setId(AppViewId.CATEGORY.ordinal());
        mAppCategory.setText(mAppInfo != null ? mAppInfo.getCategory() : null);
        mAppCategory.setTextSize(UIHelper.getFontSize(mIsTablet));
        mAppCategory.setTextColor(Color.parseColor("#FFBBBBBB"));
        UIHelper.applyShadow(mAppCategory);
        mAppView.addView(mAppCategory);

        mAppRating = new StarRatingView(getContext(), mViewSize.appRatingSize);
        RelativeLayout.LayoutParams appRatingParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        appRatingParams.addRule(RelativeLayout.BELOW, AppViewId.CATEGORY.ordinal());
        appRatingParams.addRule(RelativeLayout.RIGHT_OF, AppViewId.ICON.ordinal());
        mAppRating.setLayoutParams(appRatingParams);
        mAppRating.setRating(mAppInfo != null ? mAppInfo.getRating() : 0);

        mAppView.addView(mAppRating);

        mButtonOk = UIHelper.createSolidButton(getContext());
        RelativeLayout.LayoutParams okButtonParams = new RelativeLayout.LayoutParams(
                mViewSize.buttonWidth, dpToPixels(UIHelper.getButtonHeight(mIsTablet)));
        okButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        okButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        okButtonParams.bottomMargin = mViewSize.buttonBottomMargin;
        mButtonOk.setLayoutParams(okButtonParams);
        mButtonOk.setMaxLines(1);

        // Stays hidden until onOverlayPresented makes it visible and slides it in.
        mButtonOk.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so touches do not reach views behind the overlay.
        super.onTouchEvent(event);
        return true;
    }
}
