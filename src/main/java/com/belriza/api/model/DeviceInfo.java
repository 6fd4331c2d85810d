/*
 * Collects device facts. A static helper works out the current orientation from display rotation
 * and size, and getCurrentDevice builds one cached DeviceInfo on its first successful call. That
 * build reads the OS version, the Android ID, manufacturer, model, system locale and screen
 * metrics. It then classifies the device as phone or tablet from the screen size class and, for
 * large screens, the physical diagonal. Later calls return the same instance, so the stored screen
 * size reflects the orientation at first build.
 */
package com.belriza.api.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

@TargetApi(8)
public class DeviceInfo {

    public enum FormFactor {
        /**
         * The server codes are explicit, so reordering the constants does not change what
         * getServerValue returns.
         */
        PHONE(1), TABLET(2);

        int serverValue;
        FormFactor(int value) {
            serverValue = value;
        }

        public int getServerValue() {
            return serverValue;
        }
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }


    public static Orientation getCurrentOrientation(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();

        int screenWidth;
        int screenHeight;

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Infers the device's natural orientation: at rotation 0 or 180 the current shape is the
        // natural one, while at 90 or 270 it is swapped. A square screen counts as not naturally
        // portrait.
        boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && screenHeight > screenWidth ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && screenWidth > screenHeight);
        // Example: a phone at ROTATION_0 reporting 1080x1920 is naturally portrait and returns
        // PORTRAIT. A tablet that is naturally 1920x1200, turned to ROTATION_90, reports
        // 1200x1920, is judged not naturally portrait, and returns PORTRAIT.
        if (naturalPortrait) {
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    return Orientation.PORTRAIT;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    return Orientation.LANDSCAPE;
                // An unexpected rotation value falls back to the natural orientation.
                default:
                    return Orientation.PORTRAIT;
            }
        }
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    return Orientation.LANDSCAPE;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    return Orientation.PORTRAIT;
                default:
                    return Orientation.LANDSCAPE;
            }
        }
    }

	// diagonal in inches above which a large screen counts as a tablet
	public static final float TABLET_SIZE = 6.5f;
	
	/**
	 * Process-wide cache, filled by the first getCurrentDevice call that has a context.
	 */
	static DeviceInfo deviceInfo;
	
	// full name of the device
	String name;
	// manufacturer (Motorola)
	String manufacturer;
	// model (Moto X)
	String model;

	/**
	 * Pixel size captured at build time; it is not refreshed when the device later rotates.
	 */
	int screenWidth;
	int screenHeight;
	
	FormFactor formFactor;

	String platform;
	String platformVersion;

	// this is the device's os locale not necessarily the application's
	String locale;

	String deviceId;
	String deviceIdType;
	
	private DeviceInfo() {

	}
	
	public static DeviceInfo getCurrentDevice(Context context) {

		// The cached instance is returned whatever context is passed, including null.
		if (deviceInfo != null) {
			return deviceInfo;
		}
		
		// With no cached instance and no context nothing can be read, so null is returned and
		// nothing is cached.
		if (context == null) {
			return null;
		}
		
		deviceInfo = new DeviceInfo();
		deviceInfo.platform = "android";
		deviceInfo.platformVersion = Build.VERSION.RELEASE;

		String androidId = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		deviceInfo.deviceId = androidId;
		deviceInfo.deviceIdType = "android_id";

		deviceInfo.manufacturer = Build.MANUFACTURER;
		deviceInfo.model = Build.MODEL;
		deviceInfo.locale = Locale.getDefault().toString();
		
		// Avoids repeating the maker when the model string already starts with it; for example,
		// manufacturer Acme with model Acme One gives Acme One, not Acme Acme One.
		if (deviceInfo.model.startsWith(deviceInfo.manufacturer)) {
			deviceInfo.name = deviceInfo.model;
		} else {
			deviceInfo.name = deviceInfo.manufacturer + " " + deviceInfo.model;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		// Compares the masked screen size class, so small and normal layouts stay phones.
		boolean xlarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean large = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		double dpi = metrics.densityDpi;

		deviceInfo.screenWidth = screenWidth;
		deviceInfo.screenHeight = screenHeight;

		// Phone is the default; only the two checks below can change it to tablet.
		deviceInfo.formFactor = FormFactor.PHONE;
		// xlarge screens are always tablets
		if (xlarge) {
			deviceInfo.formFactor = FormFactor.TABLET;
		} else if (large) {

			// large screens count as tablets above 6.5 inches diagonal
			double diagonal = Math.sqrt(screenWidth * screenWidth + screenHeight
					* screenHeight);
			// The diagonal is in pixels, and dividing by densityDpi gives inches. For
			// example, 1280x800 at 160 dpi is about 1509 px, or 9.4 in, so the device counts as a
			// tablet.
			if (diagonal/ dpi > TABLET_SIZE) {
				deviceInfo.formFactor = FormFactor.TABLET;
			}
		}

		return deviceInfo;
	}

	public String getName() {
		return name;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public FormFactor getFormFactor() {
		return formFactor;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public String getLocale() {
		return locale;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceIdType() {
		return deviceIdType;
	}

	
}
