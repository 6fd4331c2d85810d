package com.belriza.sdk;

/**
 * Contains all the configurable properties of the SDK as enums
 *
 */
public class Config {

	// NOTE: Currently always returns PHONE.
	public static DeviceType getDeviceType() {
		return DeviceType.PHONE;
	}

	public static int getFormFactor() {
		// Always 1 while getDeviceType returns PHONE. TABLET maps to 2. The final return is needed
		// because javac does not treat an enum switch as exhaustive.
		switch(getDeviceType()) {
			case PHONE:
				return 1;
			case TABLET:
				return 2;
		}
		return 1;
	}

	public static String getStore() {
		return "google_play";
	}

	public enum Orientation {
		PORTRAIT, LANDSCAPE
	};

	public static enum DeviceType {
		PHONE, TABLET
	}
}
