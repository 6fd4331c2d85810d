/*
 * Runs in two modes chosen by the intent. With a "url" extra, onCreate only starts
 * ReportAdClickedTask on that url. Otherwise setupAdUrl parses Voxel arguments from the serialized
 * entity and then does one of three things: it finishes on blank HTML, shows a Voxel interstitial
 * when a campaign id and the interstitial flag are set and the campaign can run, or builds a
 * dimmed layout with a base64-loaded web view and a close button. A page start other than the
 * inline data url counts as a click and either switches to a Voxel dialog or closes and relaunches
 * this activity in the url mode. Events go out as PopupAdMessage strings to the entity's
 * controller channel, and win and click urls get a sub4 suffix.
 */
package com.tordetec.appsponsorsdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordetec.appsponsorsdk.json.ExternalArgsObject;
import com.tordetec.appsponsorsdk.json.JsonResponseFactory;
import com.tordetec.appsponsorsdk.json.ParseException;
import com.tordetec.appsponsorsdk.messaging.MessageCenter;
import com.tordetec.appsponsorsdk.model.PopupAdActivityEntity;
import com.tordetec.appsponsorsdk.model.message.PopupAdMessage;
import com.tordetec.appsponsorsdk.net.ReportAdClickedTask;
import com.tordetec.appsponsorsdk.net.WinURLPageTask;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;
import com.tordetec.appsponsorsdk.utils.Base64;
import com.tordetec.appsponsorsdk.utils.GooglePlayServicesChecker;
import com.tordetec.appsponsorsdk.view.AdWebView;
import com.tordetec.appsponsorsdk.view.Drawables;
import com.belriza.sdk.VoxelSDK;

import java.io.UnsupportedEncodingException;

/**
 * Displays a popup ad, either as HTML in a web view or as a Voxel interstitial. When started with
 * a "url" extra it reports the ad click instead.
 */
@SuppressLint("NewApi")
@TargetApi(11)
public class PopupAdActivity extends Activity {
  private static final String TAG = "TORDETEC." + PopupAdActivity.class.getSimpleName();

  private static final String APS_URL_KEY = "url";

  /**
   * Null when started by startNewTaskActivity, which puts only the url extra.
   */
  private PopupAdActivityEntity activityEntity;
  private RelativeLayout relativeLayout;
  private JsonResponseFactory jsonResponseFactory;
  /**
   * Both stay 0 unless setupVoxel parses external arguments; above 0 means a campaign id is
   * present or the interstitial is enabled.
   */
  private int voxelCampaignID = 0;
  private int voxelInterstitialEnabled = 0;

  public static final String APS_POPUP_ACTIVITY_ENTITY_KEY = "popupActivityEntity";
  private WebView webview;
  /**
   * Captured in setupOrientation and restored in finish only when needToResetOrientation was set
   * there.
   */
  private int originalOrientation;
  private boolean needToResetOrientation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (SettingsManagerFactory.getPublicSettingsManager(this).isPlayServicesCheckEnabled()) {
      GooglePlayServicesChecker.checkPlayServices(this);
    }

    Bundle extrasBundle = getIntent().getExtras();
    activityEntity = (PopupAdActivityEntity) getIntent().getSerializableExtra(APS_POPUP_ACTIVITY_ENTITY_KEY);
    jsonResponseFactory = new JsonResponseFactory();
    boolean shouldSendWinUrl = true;
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // A missing url extra counts as empty, so the display path runs.
    String adUrl = (extrasBundle.getString(APS_URL_KEY) != null) ? extrasBundle.getString(APS_URL_KEY) : "";
    if (!adUrl.isEmpty()) {
      ReportAdClickedTask task = new ReportAdClickedTask(this);
      // From Honeycomb on, the task runs on the thread pool instead of the default executor.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adUrl);
      } else {
        task.execute(adUrl);
      }
    } else {
      // A non-null saved state means the activity is being recreated, so the win url is not
      // reported a second time.
      if (savedInstanceState != null) {
        shouldSendWinUrl = false;
      }

      setupAdUrl(shouldSendWinUrl);
    }

  }

  @Override
  protected void onStart() {
    super.onStart();
    VoxelSDK.onStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    VoxelSDK.onStop(this);
  }

  private void setupAdUrl(boolean shouldSendWinUrl) {
    String adHtml = activityEntity.getHtml();
    // Voxel fields must be parsed first, because the branch below and getSub4String both read
    // them.
    setupVoxel(activityEntity.getExternalArguments());
    Log.d(TAG, "SDK actitivy html content " + adHtml);
    int adWidth = activityEntity.getWidth();
    int adHeight = activityEntity.getHeight();
    // Blank HTML calls finish directly, so no result is set and no will_disappear message is
    // posted.
    if (adHtml == null || adHtml.trim().isEmpty()) {
      finish();
    } else if (voxelCampaignID > 0 && voxelInterstitialEnabled > 0 && canRunVoxelAd()) {
      Log.d(TAG, "SDK flow VoxelSDK.displayInterstitial");
      // The win url is not sent here; the listener's onAdDisplayed sends it, and a false return
      // from VoxelSDK closes the popup.
      if (!displayInterstitial()) {
        finishPopup();
      }
    } else {
      // setupRelativeLayout must run before setupWebViewClient, which needs the web view it
      // creates.
      setupOrientation();
      setupRelativeLayout(adHtml, adWidth, adHeight);
      if (shouldSendWinUrl) {
        WinURLPageTask winUrlPageTask = new WinURLPageTask();
        // Example: with campaign id 12 that can run and the interstitial disabled, the requested
        // url is the win url followed by &sub4=2.
        winUrlPageTask.execute(activityEntity.getWinUrl() + getSub4String());
      }
      setupWebViewClient();
      setContentView(relativeLayout);
    }
  }

  @Override
  public void onBackPressed() {
    // Voxel flows report closing through their own listeners, so Back closes as the close button
    // does only when the HTML ad shows; the click-report mode shows none.
    if (webview != null) {
      // Posted in the same order as a close-button tap followed by finishPopup.
      sendMessage("close_btn_clicked");
      sendMessage("will_disappear");
    }

    super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Landscape ads use SCREEN_ORIENTATION_USER, leaving rotation to the user's setting; any other
    // value locks portrait.
    setRequestedOrientation((activityEntity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  private void setupRelativeLayout(String adHtml, int adWidth, int adHeight) {
    // dp to pixels; example: 300 dp at density 2.0 gives 600 px.
    int actualWidthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth,
        getResources().getDisplayMetrics());
    int actualHeightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adHeight,
        getResources().getDisplayMetrics());

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Enable hardware acceleration for the window
      int flag = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
      getWindow().setFlags(flag, flag);
    }

    relativeLayout = new RelativeLayout(this);
    relativeLayout.setPadding(0, 0, 0, 0);
    WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT);
    relativeLayout.setLayoutParams(layoutParam);

    // Insertion order is drawing order: dimmer below, web view above it, close button on top, and
    // the button needs the web view's id for its alignment rules.
    setupDimmerView();
    setupWebView(adHtml, actualWidthInPixels, actualHeightInPixels);
    setupCloseButton();
  }

  private void setupWebViewClient() {
    webview.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView webview, String url, Bitmap favicon) {
        super.onPageStarted(webview, url, favicon);
        onAdPageStarted(webview, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning false lets the WebView go on to load the url, and that load's start reaches
        // onAdPageStarted, where it is treated as a click.
        webView.stopLoading();
        return false;
      }
    });
  }

  private void onAdPageStarted(WebView webview, String url) {
    // The inline ad is loaded as a data: url, so only its own start contains data:text/html and
    // indexOf gives -1 for any other page.
    int loadedUrlIndex = url.indexOf("data:text/html");
    // Any page other than the inline ad content means the ad was clicked
    if (loadedUrlIndex <= -1) {
      webview.stopLoading();
      sendMessage("ad_clicked");

      // Unlike setupAdUrl, this path needs no interstitial flag; a runnable campaign is enough.
      if (voxelCampaignID > 0 && canRunVoxelAd()) {
        Log.d(TAG, "SDK flow VoxelSDK.createSessionDialog");
        Log.i(TAG, "start voxel flow");
        // Dimmer, web view and close button are all removed; the popup stays open until the Voxel
        // listener reports onAdClosed.
        relativeLayout.removeAllViews();
        VoxelSDK.displayInterstitial(this, voxelCampaignID, new VoxelAdListener(
            new VoxelAdListener.VoxelAdStateListener() {

              @Override
              public void onInstallRequested() {
                startNewTaskActivity();

              }

              @Override
              public void onAdClosed() {

                finishPopup();
              }
            }));
      } else {
        // Without Voxel, the popup closes and the click url is handed to a new instance of this
        // activity.
        finishPopup();
        startNewTaskActivity();
      }
    }
  }

  private void startNewTaskActivity() {
    // The new instance gets only the url extra, so it takes the click-report branch of onCreate;
    // starting from the application context requires FLAG_ACTIVITY_NEW_TASK.
    Intent intent = new Intent(getApplicationContext(), PopupAdActivity.class);

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(APS_URL_KEY, activityEntity.getClickUrl() + getSub4String());

    startActivity(intent);
  }

  private void setupWebView(String adHtml, int adWidth, int adHeight) {
    webview = new AdWebView(this);
    try {
      // Base64 keeps characters such as # or % in the markup from being read as url syntax by
      // loadData; in the catch, adHtml is still the raw markup because the assignment never
      // completed.
      adHtml = Base64.encodeToString(adHtml.getBytes("UTF-8"), 0);

      webview.loadData(adHtml, "text/html; charset=utf-8", "base64");
    } catch (UnsupportedEncodingException ex) {
      Log.e(TAG, "Unsupported encoding error occured, trying to use UTF-8 encoding.", ex);
      webview.loadData(adHtml, "text/html", "utf-8");
    }

    setupWebViewSize(adWidth, adHeight);

    relativeLayout.addView(webview);
  }

  private void setupWebViewSize(int adWidth, int adHeight) {
    View contentView = findViewById(android.R.id.content);

    int width = contentView.getMeasuredWidth();
    int height = contentView.getMeasuredHeight();

    // Before a layout pass the content view measures 0 by 0, so the display size is used instead:
    // getSize from API 13, getMetrics before that.
    if (width < 1 || height < 1) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        width = size.x;
        height = size.y;
        Log.d(TAG, "level 13+ got device width " + String.valueOf(width) + "and height " + String.valueOf(height));
      } else {
        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        Log.d(TAG, "got device width " + String.valueOf(width) + "and height " + String.valueOf(height));
      }
    }

    webview.getLayoutParams().width = width;
    webview.getLayoutParams().height = height;
  }

  private void setupCloseButton() {
    final int CLOSE_BTN_ID = 259;

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);

    ImageButton closeButton = new ImageButton(this);
    closeButton.setId(CLOSE_BTN_ID);
    closeButton.setPadding(0, 0, 0, 0);
    closeButton.setScaleType(ImageView.ScaleType.CENTER);

    // These rules pin the button to the web view's top-right corner.
    layoutParams.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
    layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
    closeButton.setLayoutParams(layoutParams);

    closeButton.setBackgroundColor(Color.TRANSPARENT);

    BitmapDrawable image = Drawables.CLOSE_BUTTON_SMALL.decodeImage(this);
    Bitmap bm = image.getBitmap();

    // Example: a 20×20 px image is scaled by 1.4 to 28×28 px.
    double scaledWidth = image.getBitmap().getWidth() * 1.4;
    double scaledHeight = image.getBitmap().getHeight() * 1.4;

    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, (int) scaledWidth, (int) scaledHeight, false);

    image = new BitmapDrawable(getResources(), scaledBitmap);

    closeButton.setImageDrawable(image);

    // The extra 50 px enlarges the touch area around the scaled image, which CENTER keeps unscaled
    // in the middle; for the 28 px image the button becomes 78×78 px.
    int closeButtonSize = 50;
    closeButton.getLayoutParams().height = closeButtonSize + image.getBitmap().getHeight();
    closeButton.getLayoutParams().width = closeButtonSize + image.getBitmap().getWidth();

    relativeLayout.addView(closeButton);

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // finishPopup then posts will_disappear after this message.
        sendMessage("close_btn_clicked");
        finishPopup();
      }
    });
  }

  private void setupDimmerView() {
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);

    View dimmerView = new View(this);
    dimmerView.setId(256);
    dimmerView.setBackgroundColor(Color.DKGRAY);
    dimmerView.setLayoutParams(layoutParams);
    // Before Honeycomb there is no setAlpha, so a 3 ms animation with fillAfter holds the view at
    // 0.8 opacity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      dimmerView.setAlpha(.8f);
    } else {
      AlphaAnimation animation = new AlphaAnimation(1.0f, .8f);
      animation.setDuration(3);
      animation.setFillAfter(true);
      dimmerView.startAnimation(animation);
    }

    relativeLayout.addView(dimmerView);
  }

  private void setupOrientation() {
    originalOrientation = getResources().getConfiguration().orientation;
    // A request is made only when the orientation differs, and needToResetOrientation marks it so
    // finish restores only what this activity changed.
    if (originalOrientation != activityEntity.getOrientation()) {
      needToResetOrientation = true;
      setRequestedOrientation(activityEntity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE
          ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * Returns VoxelSDK's result as is; the win url is sent only once the ad is shown, failure and
   * close both end the popup, and install requests open the click url in a new task.
   */
  private boolean displayInterstitial() {
    return VoxelSDK.displayInterstitial(this, voxelCampaignID, new InterstitialAdListener(activityEntity,
        new InterstitialAdListener.InterstitialAdStateListener() {

          @Override
          public void onInstallRequested() {
            startNewTaskActivity();
          }

          @Override
          public void onDisplayFailed() {
            finishPopup();
          }

          @Override
          public void onAdDisplayed() {
            WinURLPageTask winUrlPageTask = new WinURLPageTask();
            winUrlPageTask.execute(activityEntity.getWinUrl() + getSub4String());

          }

          @Override
          public void onAdClosed() {
            finishPopup();
          }
        }));
  }

  private void setupVoxel(String externalArguments) {
    try {
      // externalArguments must be non-null; an empty string leaves both fields at 0, and a
      // ParseException from parseExternalArgs is only logged, leaving them at 0 too.
      if (!externalArguments.isEmpty()) {
        ExternalArgsObject externalArgs = jsonResponseFactory.parseExternalArgs(externalArguments);
        voxelCampaignID = externalArgs.getVoxelCampaignId();
        voxelInterstitialEnabled = externalArgs.getVoxelInterstitialEnabled();
      }
    }

    catch (ParseException e) {
      Log.e(TAG, "Unable to parse voxel arguments", e);
    }
  }

  @Override
  public void finish() {
    if (needToResetOrientation) {
      // Original landscape maps to SCREEN_ORIENTATION_LANDSCAPE and anything else to portrait; on
      // the blank-HTML finish the flag is still false, so nothing changes.
      setRequestedOrientation(originalOrientation == Configuration.ORIENTATION_LANDSCAPE
          ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    super.finish();
  }

  private boolean canRunVoxelAd() {
    // The SDK is asked again on each call, so branch choices and sub4 reflect its answer at that
    // moment.
    return VoxelSDK.canRunCampaign(voxelCampaignID);
  }

  private void finishPopup() {
    // Result code 3 is set before finishing, and overridePendingTransition must come right after
    // finish to apply to this close.
    setResult(3, new Intent());
    sendMessage("will_disappear");
    finish();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * sub4 : Voxel campaign status (0: no voxel campaign, 1: campaign cannot run,
   * 2: campaign can run without interstitial, 3: campaign can run with interstitial)
   */
  private String getSub4String() {
    int sub4Value = 0;
    // Example: campaign id 7 that VoxelSDK cannot run yields &sub4=1 whatever the interstitial
    // flag; no campaign id yields &sub4=0.
    if (voxelCampaignID > 0) {
      if (canRunVoxelAd()) {
        sub4Value = (voxelInterstitialEnabled > 0) ? 3 : 2;
      } else {
        sub4Value = 1;
      }
    }
    return "&sub4=" + Integer.toString(sub4Value);
  }

  private void sendMessage(String msg) {
    // Uses the same controller channel that InterstitialAdListener posts to.
    MessageCenter.getInstance(activityEntity.getControllerId()).sendMessage(new PopupAdMessage(msg));
  }
}
