/*
 * Collects request options for a popup ad and accepts only names from two fixed whitelists. Public
 * names go into a map that callers read through a read-only view. The two private names, zone type
 * and precache-at-init, are kept internally and read only through getZoneType and isPrecache.
 * setOptions passes each entry through both setters, and because the name sets do not overlap,
 * each accepted key lands in exactly one map.
 */
package com.tordetec.appsponsorsdk.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PopupAdOptions {

	/**
	 * getZoneType returns "2" for a rewarded zone and falls back to the non-rewarded "1" for any
	 * other value.
	 */
	public static final String APS_REWARDED_ZONE_TYPE = "2";
	private static final String APS_NON_REWARDED_ZONE_TYPE = "1";

	private static final String APS_OPTION_ZONE_TYPE = "zone_type";
	private static final String APS_OPTION_PRECACHE_AT_INIT = "precache_at_init";
	/**
	 * setPrivateOption drops any name that is not in this set.
	 */
	private static final Set<String> privateOptionsNames;

	public static final String APS_OPTION_KEYWORDS_KEY = "keywords";
	public static final String APS_OPTION_PLATFORM_KEY = "pf";
	public static final String APS_OPTION_PUB_UID_KEY = "pub_uid";
	public static final String APS_OPTION_LATITUDE_KEY = "latitude";
	public static final String APS_OPTION_LONGITUDE_KEY = "longitude";
	public static final String APS_OPTION_U_ZIP_KEY = "u_zip";
	public static final String APS_OPTION_U_CITY_KEY = "u_city";
	public static final String APS_OPTION_U_COUNTRY_KEY = "u_country";
	public static final String APS_OPTION_YOB_KEY = "yob";
	public static final String APS_OPTION_GENDER_KEY = "gender";
	public static final String APS_OPTION_ZIP_KEY = "zip";
	public static final String APS_OPTION_CITY_KEY = "city";
	public static final String APS_OPTION_METRO_KEY = "metro";
	public static final String APS_OPTION_REGION_KEY = "region";
	public static final String APS_OPTION_COUNTRY_KEY = "country";
	public static final String APS_OPTION_AD_ID_KEY = "adid";
	public static final String APS_OPTION_IS_TEST_KEY = "isTest";

	private static final Set<String> publicOptionsNames;

	static {
		publicOptionsNames = new HashSet<>();
		publicOptionsNames.add(APS_OPTION_KEYWORDS_KEY);
		publicOptionsNames.add(APS_OPTION_PLATFORM_KEY);
		publicOptionsNames.add(APS_OPTION_PUB_UID_KEY);
		publicOptionsNames.add(APS_OPTION_LATITUDE_KEY);
		publicOptionsNames.add(APS_OPTION_LONGITUDE_KEY);
		publicOptionsNames.add(APS_OPTION_U_ZIP_KEY);
		publicOptionsNames.add(APS_OPTION_U_CITY_KEY);
		publicOptionsNames.add(APS_OPTION_U_COUNTRY_KEY);
		publicOptionsNames.add(APS_OPTION_YOB_KEY);
		publicOptionsNames.add(APS_OPTION_GENDER_KEY);
		publicOptionsNames.add(APS_OPTION_ZIP_KEY);
		publicOptionsNames.add(APS_OPTION_CITY_KEY);
		publicOptionsNames.add(APS_OPTION_METRO_KEY);
		publicOptionsNames.add(APS_OPTION_REGION_KEY);
		publicOptionsNames.add(APS_OPTION_COUNTRY_KEY);
		publicOptionsNames.add(APS_OPTION_AD_ID_KEY);
		publicOptionsNames.add(APS_OPTION_IS_TEST_KEY);

		privateOptionsNames = new HashSet<>();
		privateOptionsNames.add(APS_OPTION_ZONE_TYPE);
		privateOptionsNames.add(APS_OPTION_PRECACHE_AT_INIT);
	}

	/**
	 * Independent of the "keywords" public option: setKeywords does not touch publicOptions, and
	 * setPublicOption does not change this field.
	 */
	private String keywords = "";

	private final Map<String, String> publicOptions = new HashMap<>();
	private final Map<String, String> privateOptions = new HashMap<>();

	/**
	 * Null values and names outside publicOptionsNames are silently ignored, and a repeated name
	 * overwrites the earlier value.
	 */
	public void setPublicOption(String name, String value) {
		if (value == null) {
			return;
		}
		if (publicOptionsNames.contains(name)) {
			publicOptions.put(name, value);
		}
	}

	private void setPrivateOption(String name, String value) {
		if (value == null) {
			return;
		}
		if (privateOptionsNames.contains(name)) {
			privateOptions.put(name, value);
		}
	}

	public void setOptions(Map<String, Object> aOptions) {
		for (Map.Entry<String, Object> option : aOptions.entrySet()) {
			// Values are cast to String, so a non-String value throws ClassCastException before
			// either setter runs for that entry. A null value passes the cast and is then ignored.
			setPublicOption(option.getKey(), (String) option.getValue());
			setPrivateOption(option.getKey(), (String) option.getValue());
		}
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getZoneType() {
		String type = privateOptions.get(APS_OPTION_ZONE_TYPE);
		// Example: a missing value or "3" becomes "1", and "2" stays "2"; matching is exact, so "
		// 2" also becomes "1".
		if (!APS_REWARDED_ZONE_TYPE.equals(type) && !APS_NON_REWARDED_ZONE_TYPE.equals(type)) {
			type = APS_NON_REWARDED_ZONE_TYPE;
		}
		return type;
	}

	public Boolean isPrecache() {
		// True only when the option was set and Boolean.valueOf reads it as true, that is "true"
		// in any letter case; "yes" or "1" give false.
		return privateOptions.containsKey(APS_OPTION_PRECACHE_AT_INIT) &&
		        Boolean.valueOf(privateOptions.get(APS_OPTION_PRECACHE_AT_INIT));
	}

	public Map<String, String> getPublicOptions() {
		// A view, not a copy: later setPublicOption calls show through it, but callers cannot
		// modify the map.
		return Collections.unmodifiableMap(this.publicOptions);
	}
}
