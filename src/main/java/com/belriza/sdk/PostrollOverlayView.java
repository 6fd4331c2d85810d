/*
 * Builds the post-roll overlay: a white, shadowed heading with the campaign's post-roll title, the
 * app view placed below it, and an OK button, over a translucent black background. The constructor
 * runs the parent constructor and then createSubviews. createSubviews reads the margins that
 * computeViewSizes picks for the four tablet/phone and landscape/portrait cases. Callers then
 * attach one click handler with setOnButtonClickedListener.
 */
package com.belriza.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;
import com.belriza.util.UIHelper;

/**
*  View that displays app install call to action. 
*/
@SuppressLint("ViewConstructor")
@TargetApi(11)
public class PostrollOverlayView extends AppOverlayView {
	protected static final String TAG = "PostrollOverlayView";
	
	private TextView mHeading;

	public PostrollOverlayView(Context context, CampaignInfo campaignInfo, AppInfo appInfo, boolean landscape, int rotationDegrees) {
		super(context, campaignInfo, appInfo, landscape, rotationDegrees);
		createSubviews();
	}
	
	/**
	 * The OK button always gets the listener. When the campaign marks the post-roll as tappable,
	 * the whole overlay gets the same listener too, so a tap anywhere fires it.
	 */
	public void setOnButtonClickedListener(View.OnClickListener listener) {
		mButtonOk.setOnClickListener(listener);
		if (mCampaignInfo.isTappablePostroll()) {
			setOnClickListener(listener);
		}
	}
	
	@Override
	protected void computeViewSizes() {
		super.computeViewSizes();
		// Each of the four branches replaces the same three margins after the parent's values. For
		// example, a phone in portrait gets headingTopMargin 160dp, appViewTopMargin 30dp and
		// buttonBottomMargin 120dp.
		if (mIsTablet) {
			if (mLandscape) {
				mViewSize.appViewTopMargin = dpToPixels(25);
				mViewSize.buttonBottomMargin = dpToPixels(70);
				mViewSize.headingTopMargin = dpToPixels(100);
			} else {
				mViewSize.appViewTopMargin = dpToPixels(60);
				mViewSize.buttonBottomMargin = dpToPixels(200);
				mViewSize.headingTopMargin = dpToPixels(260);
			}
		} else {
			if (mLandscape) {
				mViewSize.appViewTopMargin = dpToPixels(20);
				mViewSize.buttonBottomMargin = dpToPixels(35);
				mViewSize.headingTopMargin = dpToPixels(55);
			} else {
				mViewSize.appViewTopMargin = dpToPixels(30);
				mViewSize.buttonBottomMargin = dpToPixels(120);
				mViewSize.headingTopMargin = dpToPixels(160);
			}
		}
	}
	
	@Override
	protected void createSubviews() {
		super.createSubviews();

		// Setup button to download app.
		String buttonCaption = "Install Now";
		// Only the BUTTON post-roll type uses the campaign's own button text. Every other type
		// keeps "Install Now".
		if (mCampaignInfo.getPostrollType() == CampaignInfo.PostrollType.BUTTON) {
			buttonCaption = mCampaignInfo.getPostrollButtonText();
		}
		mButtonOk.setText(buttonCaption);

		// Setup heading with the postroll title.
		mHeading = new TextView(getContext());
		mHeading.setText(mCampaignInfo.getPostrollTitle());
		mHeading.setTextSize(UIHelper.getFontSize(mIsTablet));
		mHeading.setTextColor(Color.WHITE);
		mHeading.setGravity(Gravity.CENTER_HORIZONTAL);
		// The heading needs this id so that the app view's BELOW rule further down can find it
		// among the container's children.
		mHeading.setId(AppViewId.HEADING.ordinal());
		RelativeLayout.LayoutParams headingParams =
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headingParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headingParams.topMargin = mViewSize.headingTopMargin;
		headingParams.leftMargin = headingParams.rightMargin = mViewSize.sideMargin;
		mHeading.setLayoutParams(headingParams);
		UIHelper.applyShadow(mHeading);

		// This edits the params object the app view already holds, so those params must be
		// RelativeLayout params or the cast throws ClassCastException.
		RelativeLayout.LayoutParams appViewParams = (RelativeLayout.LayoutParams) mAppView.getLayoutParams();
		appViewParams.addRule(RelativeLayout.BELOW, AppViewId.HEADING.ordinal());
		
		mContainer.addView(mHeading);
		mContainer.addView(mAppView);
		mContainer.addView(mButtonOk);
	}

	@Override
	protected String getBackgroundColor() {
		// This is an ARGB string: alpha 0x99 (153 of 255, about 60% opaque) over black.
		return "#99000000";
	}
}
