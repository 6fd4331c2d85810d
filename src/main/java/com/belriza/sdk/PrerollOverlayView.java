/*
 * Builds the pre-roll overlay: the app view pinned to the top, a white, shadowed description with
 * a fixed line count below it, and an OK button captioned with the campaign's pre-roll button
 * text. The constructor runs the parent and then createSubviews, which uses the margins and line
 * count that computeViewSizes chooses for device type and orientation. setOnButtonClickedListener
 * wires the button, and also the whole view when the creative is tappable.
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

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;
import com.belriza.util.UIHelper;

@SuppressLint("ViewConstructor")
@TargetApi(5)
public class PrerollOverlayView extends AppOverlayView {
	private TextView mDescription;

	public PrerollOverlayView(Context context, CampaignInfo campaignInfo, boolean landscape) {
		// A preroll takes its app info from the campaign and is never rotated.
		super(context, campaignInfo, campaignInfo.getAppInfo(), landscape, 0);
		createSubviews();
	}
	
	/**
	 * The button always gets the listener. The overlay itself gets it only when the campaign's
	 * creative is tappable.
	 */
	public void setOnButtonClickedListener(View.OnClickListener listener) {
		mButtonOk.setOnClickListener(listener);
		if (mCampaignInfo.isTappableCreative()) {
			setOnClickListener(listener);
		}
	}
	
	@Override
	protected void computeViewSizes() {	
		super.computeViewSizes();
		
		// Phone portrait.
		mViewSize.appViewTopMargin = dpToPixels(80);
		mViewSize.descriptionLines = 4;
		mViewSize.descriptionTopMargin = dpToPixels(35);
		mViewSize.buttonBottomMargin = dpToPixels(80);
		
		if (mIsTablet) {
			mViewSize.appViewTopMargin = dpToPixels(120);
			mViewSize.descriptionTopMargin = dpToPixels(60);
			mViewSize.buttonBottomMargin = dpToPixels(120);
			
			if (mLandscape) {
				mViewSize.appViewTopMargin = dpToPixels(70);
				mViewSize.descriptionLines = 2;
				mViewSize.descriptionTopMargin = dpToPixels(45);
				mViewSize.buttonBottomMargin = dpToPixels(55);
			}
		} else {
			if (mLandscape) {
				mViewSize.appViewTopMargin = dpToPixels(45);
				mViewSize.descriptionLines = 2;
				mViewSize.descriptionTopMargin = dpToPixels(20);
				mViewSize.buttonBottomMargin = dpToPixels(30);
			}
		}
	}
	
	@Override
	protected void createSubviews() {
		super.createSubviews();

		// Setup description of app.
		mDescription = new TextView(getContext());
		mDescription.setText(mCampaignInfo.getPrerollDescription());
		mDescription.setTextSize(UIHelper.getFontSize(mIsTablet));
		mDescription.setTextColor(Color.WHITE);
		mDescription.setGravity(Gravity.CENTER_HORIZONTAL);
		mDescription.setLineSpacing(0, 1.2f);
		// The fixed line count gives the description the same height whatever the length of the
		// pre-roll text.
		mDescription.setLines(mViewSize.descriptionLines);
		RelativeLayout.LayoutParams descriptionViewParams =
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The description sits under the sibling whose id is APP_VIEW's ordinal, separated from it
		// by descriptionTopMargin.
		descriptionViewParams.addRule(RelativeLayout.BELOW, AppViewId.APP_VIEW.ordinal());
		descriptionViewParams.topMargin = mViewSize.descriptionTopMargin;
		descriptionViewParams.leftMargin = descriptionViewParams.rightMargin = mViewSize.sideMargin;
		mDescription.setLayoutParams(descriptionViewParams);
		UIHelper.applyShadow(mDescription);

		// Setup action button.
		mButtonOk.setText(mCampaignInfo.getPrerollButtonText());

		RelativeLayout.LayoutParams appViewParams = (RelativeLayout.LayoutParams) mAppView.getLayoutParams();
		// This pins the app view to the top through the params it already holds. Unlike in the
		// post-roll overlay, no heading sits above it.
		appViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		mContainer.addView(mAppView);
		mContainer.addView(mDescription);
		mContainer.addView(mButtonOk);
	}
}
