/*
 * Shows a full-screen translucent dialog for a campaign whose creative is a still image already in
 * the SDK's asset cache. The constructor picks the creative for the current orientation and throws
 * FileNotFoundException unless that file is fully downloaded, then builds the views once. show
 * reports the display to the ad listener. The play button, a tappable creative, the dismiss button
 * and Back all lead into finish, which reports an interstitial event and dismisses the dialog. For
 * a click it then hands the install to the listener or to the app store, and it always tells the
 * listener that the ad closed.
 */
package com.belriza.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.util.UIHelper;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The preroll of a campaign with a static creative: the cached image for the device's
 * orientation, a play button that asks for the install and a dismiss button. There is no
 * streamed session.
 */
public class VoxelStaticPreroll extends Dialog implements VoxelAppDialog {
    private final Activity mActivity;
    private final CampaignInfo mCampaignInfo;
    private final String mCreativePath;
    /**
     * Set when the object is built, not when it is shown; finish subtracts it to get
     * time_to_action in milliseconds, so any wait before show is included.
     */
    private final long mCreatedTime = System.currentTimeMillis();
    /**
     * Optional: every use checks it for null, so the dialog works without a listener, and a click
     * then always opens the store.
     */
    private AdListener mAdListener;

    /**
     * @throws FileNotFoundException when the creative for the current orientation is not cached
     *         or is still downloading
     */
    public VoxelStaticPreroll(Activity activity, CampaignInfo campaign) throws FileNotFoundException {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mActivity = activity;
        mCampaignInfo = campaign;

        // Maps the device orientation onto Config.Orientation by constant name; valueOf throws
        // IllegalArgumentException if a name has no match.
        Config.Orientation orientation = Config.Orientation.valueOf(
                DeviceInfo.getCurrentOrientation(activity).name());
        CampaignInfo.Creative creative = campaign.getCreativeByOrientation(orientation);
        AssetManager assets = VoxelSDK.getAssetManager();
        // A campaign with no creative for this orientation and an unavailable asset manager end as
        // the same checked exception, so the caller has a single failure to handle.
        if (creative == null || assets == null) {
            throw new FileNotFoundException("No static creative for " + orientation);
        }
        // An inner-class instance tied to this manager; it supplies both the partial-download file
        // and the final path used below.
        AssetManager.FetchItem item = assets.new FetchItem(creative.getAssetKey(), creative.getImageURL());
        // A creative still downloading is not cached; isCached would delete it as a stale partial file.
        if (item.getIncompleteFile().exists() || !item.isCached()) {
            throw new FileNotFoundException("Static creative not cached: " + creative.getAssetKey());
        }
        // Only a fully cached file gets here. Its absolute path is kept because createViews
        // decodes the image from that path.
        mCreativePath = item.getPath().getAbsolutePath();
        // The views are built once, here, and nothing in this class rebuilds them, so the image
        // stays the one chosen for the orientation at construction.
        createViews();
    }

    /**
     * Ignored, because nothing in this dialog depends on a config.
     */
    @Override
    public void setAppConfig(VoxelAppConfig config) {
    }

    @Override
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    @Override
    public void show() {
        // onAdDisplayed fires after super.show, and every call to show reports it again.
        super.show();
        if (mAdListener != null) {
            mAdListener.onAdDisplayed(mCampaignInfo);
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a close, like the dismiss button, and goes through finish instead of the
        // default cancel.
        finish(VoxelAppDialogImpl.USER_ACTION_CLOSE);
    }

    private void createViews() {
        // Must run before setContentView at the end of this method, because a window feature
        // cannot be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The campaign chooses between a dimmed backdrop and a fully transparent one behind the
        // image.
        getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.parseColor(mCampaignInfo.shouldDimBackground() ? "#B2000000" : "#00000000")));
        // One listener is shared by the play button and, when the campaign allows it, the image,
        // so both report the same click action.
        View.OnClickListener install = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(VoxelAppDialogImpl.USER_ACTION_CLICK);
            }
        };

        FrameLayout root = new FrameLayout(getContext());
        ImageView creative = new ImageView(getContext());
        creative.setImageDrawable(new BitmapDrawable(getContext().getResources(), mCreativePath));
        // FIT_CENTER keeps the whole image visible at its own aspect ratio, leaving bars along the
        // longer screen side.
        creative.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A tap on the image counts as an install click only when the campaign marks its creative
        // tappable; otherwise the image ignores taps.
        if (mCampaignInfo.isTappableCreative()) {
            creative.setOnClickListener(install);
        }
        root.addView(creative, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        // The phone button height, turned into pixels, is the unit for both buttons and for the
        // bottom margin; at density 2.0, 44 dp gives 88 px.
        int height = UIHelper.dpToPixels(getContext().getResources().getDisplayMetrics(),
                UIHelper.getButtonHeight(false));

        Button play = UIHelper.createSolidButton(getContext());
        String playText = mCampaignInfo.getPrerollButtonText();
        // Falls back to a fixed label when the campaign supplies no preroll text.
        play.setText(playText != null ? playText : "Play");
        String playColor = mCampaignInfo.getPlayButtonColor();
        // A campaign color replaces the rounded, pressed-aware background from createSolidButton
        // with a flat one. Color.parseColor throws IllegalArgumentException on a string it cannot
        // read.
        if (playColor != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor(playColor));
            play.setBackground(background);
        }
        play.setOnClickListener(install);
        // The play button is four button heights wide: at 88 px high it is 352 px wide.
        buttons.addView(play, new LinearLayout.LayoutParams(height * 4, height));

        Button dismiss = UIHelper.createButton(getContext());
        // The dismiss label comes straight from the campaign, with no default text.
        dismiss.setText(mCampaignInfo.getDismissButtonText());
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(VoxelAppDialogImpl.USER_ACTION_CLOSE);
            }
        });
        buttons.addView(dismiss, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));

        // The button column sits at the bottom centre over the image, raised by one button height
        // from the edge.
        FrameLayout.LayoutParams buttonsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        buttonsParams.bottomMargin = height;
        root.addView(buttons, buttonsParams);
        setContentView(root);
    }

    /**
     * Reports the user's action, closes, and for a click asks for the install: the listener
     * may take it, otherwise the store opens.
     */
    private void finish(String userAction) {
        // Guards against a second report: once the first call has dismissed the dialog, later
        // clicks or Back do nothing.
        if (!isShowing()) {
            return;
        }
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("user_action", userAction);
        // The orientation at the moment of the action, lowercased under a fixed locale so the
        // value does not change with the device language.
        payload.put("orientation", DeviceInfo.getCurrentOrientation(mActivity).toString().toLowerCase(Locale.ENGLISH));
        payload.put("type", "static");
        // Milliseconds since construction: a dialog built at 10000 and clicked at 13500 reports
        // 3500.
        payload.put("time_to_action", System.currentTimeMillis() - mCreatedTime);
        VoxelSDK.reportEvent("interstitial", mCampaignInfo, payload);

        // Dismissed before the store opens and before the listener hears onAdClosed, so both
        // happen with the dialog already gone.
        dismiss();
        // The listener gets the first say: if onInstallRequested returns true, it has taken the
        // install and the store stays closed. A close action skips this step entirely.
        if (VoxelAppDialogImpl.USER_ACTION_CLICK.equals(userAction)
                && (mAdListener == null || !mAdListener.onInstallRequested(mCampaignInfo))) {
            VoxelAppDialogImpl.launchAppStore(mActivity, mCampaignInfo, mCampaignInfo.getAppInfo());
        }
        // onAdClosed follows every action, whether click or close, and always comes after any
        // install handling.
        if (mAdListener != null) {
            mAdListener.onAdClosed(mCampaignInfo);
        }
    }
}
