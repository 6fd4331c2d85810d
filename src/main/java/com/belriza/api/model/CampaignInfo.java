/*
 * Typed view over one campaign's JSON that turns server fields into enums, defaults and fallback
 * texts on each call instead of caching them. The only cached piece is the creative list, built
 * lazily by loadCreatives on first use and reused afterwards. getCreatives, getCreativeByType and
 * getCreativeByOrientation all go through it. Nested app data is wrapped in a fresh AppInfo on
 * each request. Equality and hashing depend only on the campaign id, so instances with different
 * JSON but the same id are interchangeable in sets and maps.
 */
package com.belriza.api.model;

import com.belriza.sdk.Config;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CampaignInfo implements CampaignBasicInfo {

	/**
	 * getPrerollType decodes by ordinal, so the server's 0, 1 and 2 map to this declaration order;
	 * reordering or inserting constants changes that mapping.
	 */
	public enum PrerollType {
		NONE, 
		STATIC, 
		BLURRED_APP
	}
	
	/**
	 * Decoded by ordinal in getPostrollType, so declaration order is the server mapping.
	 */
	public enum PostrollType {
		NONE,
		TIMER,
		BUTTON
	}

    public enum ClosePosition {
        TOP_LEFT("tl"),
        TOP_RIGHT("tr"),
        BOTTOM_LEFT("bl"),
        BOTTOM_RIGHT("br");

        /**
         * Short code the server sends in session_close_pos and preroll_close_pos.
         */
        String value;
        ClosePosition(String value) {
            this.value = value;
        }

        /**
         * Matches the code linearly. An unknown code or null matches nothing and returns null,
         * which both callers turn into TOP_RIGHT.
         */
        static ClosePosition getByValue(String value) {
            for (ClosePosition pos : values()) {
                if (pos.value.equals(value)) {
                    return pos;
                }
            }
            return null;
        }

        public boolean isTop(){
            return this == TOP_LEFT || this == TOP_RIGHT;
        }

        public boolean isLeft(){
            return this == TOP_LEFT || this == BOTTOM_LEFT;
        }
    }


    
    /**
     * Image variant of a campaign. assetKey does not come from the JSON; loadCreatives fills it in
     * after fromJSON.
     */
    public static class Creative {
    	public static final String TYPE_VIDEO_PREROLL = "video_preroll";
    	
    	private String type;
    	private String assetKey;
    	private int width;
    	private int height;
    	private String imageURL;
    	    	
    	/**
    	 * Null input yields null; a missing width or height reads as 0.
    	 */
    	private static Creative fromJSON(JSONWrapper data) {
    		if (data == null) {
    			return null;
    		}
    		
    		Creative c = new Creative();
    		c.type = data.getString("creative_type");
    		c.width = data.getInt("width", 0);
    		c.height = data.getInt("height", 0);
    		c.imageURL = data.getString("image_url");
    		return c;
    	}

		private Creative() {
		}
		
		public String getType() {
            return type;
        }

		public String getAssetKey() {
            return assetKey;
        }

		public int getWidth() {
            return width;
        }

		public int getHeight() {
            return height;
        }

		public String getImageURL() {
            return imageURL;
        }
		
		/**
		 * True only for the four device-and-orientation types, which are the same names
		 * getCreativeByOrientation builds.
		 */
		public boolean isForStaticPreroll() {
			if (getType() == null) {
				return false;
			}
			return "phone_portrait".equals(getType()) || "phone_landscape".equals(getType()) ||
					"tablet_portrait".equals(getType()) || "tablet_landscape".equals(getType());
		}
    }




    protected JSONWrapper mData;

    /**
     * Null until loadCreatives runs. After that it is a non-null list, empty when the JSON has no
     * creatives object.
     */
    private List<Creative> mCreatives;
    
    public CampaignInfo(JSONWrapper data) {
        mData = data;
    }
    
    public boolean isValid() {
        // A missing campaign_id reads as 0, so such a campaign is invalid.
        return getCampaignId() != 0;
    }

    @Override
    public long getCampaignId() {
        return mData.getLong("campaign_id", 0);
    }

    @Override
    public int getDuration() {
        return mData.getInt("duration", 0);
    }
    
    public String getStore() {
        return mData.getString("store");
    }

    public String getStoreId() {
        return mData.getString("store_id");
    }

    @Override
    public String getSuccessURL() {
        return mData.getString("success_url");
    }

    public boolean  isTappableCreative() {
        return mData.getBoolean("tappable_creative",true);
    }

    public boolean isTappablePostroll() {
        return mData.getBoolean("tappable_creative_postroll",false);
    }
    
    // null for rewarded campaigns
    public ClosePosition getSessionClosePosition() {
        // For other campaigns, a missing or unrecognised code falls back to TOP_RIGHT; for
        // example, "xx" gives TOP_RIGHT.
        if (isRewarded()) {
            return null;
        }
        ClosePosition pos = ClosePosition.getByValue(mData.getString("session_close_pos"));
        return pos == null ? ClosePosition.TOP_RIGHT : pos;
    }
    
    /**
     * The text for the download button.
     */
    public String getDownloadButtonText() {
        String buttonText = mData.getString("download_button");
        return buttonText == null ? "Download":buttonText;
    }

    /**
     * The text for the dismiss button.
     */
    public String getDismissButtonText() {
        String buttonText = mData.getString("dismiss_button");

        return buttonText == null ? "Not Now":buttonText;
    }
    
    public boolean shouldDimBackground() {
        return mData.getBoolean("dim_background", true);
    }

    public String getPlayButtonColor() {
        return mData.getString("play_button_color");
    }

    public PrerollType getPrerollType() {
        // Example: preroll_type 2 gives BLURRED_APP, while 7 or a negative value matches no
        // ordinal and falls back to NONE.
        int serverValue = mData.getInt("preroll_type", 0);
        for (PrerollType p : PrerollType.values()) {
            if (p.ordinal() == serverValue) {
                return p;
            }
        }
        return PrerollType.NONE;
    }

    public boolean isRewarded() {
        return mData.getBoolean("rewarded", false);
    }

    
    public boolean hasPreroll() {
        return getPrerollType() != PrerollType.NONE;
    }

    public ClosePosition getPrerollClosePosition() {
        ClosePosition pos = ClosePosition.getByValue(mData.getString("preroll_close_pos"));
        return pos == null ? ClosePosition.TOP_RIGHT : pos;
    }

    public int getPrerollCloseDelay() {
        return mData.getInt("preroll_close_delay", 0);
    }

    /**
     * @return seconds before a session can be closed: 0 at once, a negative value never
     */
    public int getCloseDelay() {
        return mData.getInt("close_delay", 0);
    }

    public String getPrerollButtonText() {
        return mData.getString("preroll_button");
    }

    public String getPrerollDescription() {
        return mData.getString("preroll_description");
    }

    public boolean getPrerollAudioEnabled() {
        return mData.getBoolean("preroll_audio_enabled",false);
    }

    public PostrollType getPostrollType() {
        // Uses the same ordinal scheme as getPrerollType: 1 is TIMER, 2 is BUTTON, and anything
        // else is NONE.
        int postRollNumber=  mData.getInt("postroll_type", 0);

        for (PostrollType type : PostrollType.values()) {
            if (postRollNumber == type.ordinal()) {
                return type;
            }
        }
        return PostrollType.NONE;
    }
    
    public boolean hasPostroll() {
        return getPostrollType() != PostrollType.NONE;
    }

    public String getPostrollButtonText() {
        return mData.getString("postroll_overlay_text");
    }

    public String getPostrollTitle() {
        String title = mData.getString("postroll_overlay_title");
        return title == null ? "Thanks for Playing!" : title;
    }
    
    public AppInfo getAppInfo() {
        JSONWrapper appData = mData.getObject("app");

        if (appData == null) {
            return null;
        } else {
            // Each call builds a new AppInfo, so width and height set on one instance are not seen
            // through the next.
            return new AppInfo(appData);
        }

    }

    @Override
    public String getBundleId() {
        // Null when the campaign has no app object.
        AppInfo appInfo = getAppInfo();
        if (appInfo == null) {
            return null;
        } else {
            return appInfo.getBundleId();
        }
    }

    public List<Creative> getCreatives() {
    	// Loading first guarantees mCreatives is non-null; the caller receives the cached list
    	// itself.
    	loadCreatives();
		return mCreatives;
	}
    
    public Creative getCreativeByType(String tag) {
    	for (Creative c : getCreatives()) {
    		// Calling equals on tag keeps creatives with a null type from matching.
    		if (tag.equals(c.getType())) {
    			return c;
    		}
    	}
    	return null;
    }
    
    public Creative getCreativeByOrientation(Config.Orientation orientation) {
		// Called directly because the loop reads mCreatives, which is null before the first load.
		loadCreatives();
		// Builds the type name from device type and orientation; for example, PHONE and PORTRAIT
		// become phone_portrait. Locale.ENGLISH keeps the lowercasing independent of the user's
		// language rules.
		String bucketNeeded = (Config.getDeviceType().toString() + "_" + orientation.toString()).toLowerCase(Locale.ENGLISH);
		for (Creative c : mCreatives) {
			if (bucketNeeded.equals(c.getType())) {
				return c;
			}
		}
		return null;
	}

    protected void loadCreatives() {
    	// Lazy and one-shot: once built, the list is kept for the life of the object.
    	if (mCreatives != null) {
    		return;
    	}
    	
    	// Assigned before the lookup so that a missing creatives object still leaves an empty list
    	// and stops repeated parsing.
    	mCreatives = new ArrayList<Creative>();
    	
    	JSONWrapper creatives = mData.getObject("creatives");
    	if (creatives == null) {
    		return;
    	}

        // Each key is used only to fetch its entry; a creative's type comes from its creative_type
        // field.
        for (Iterator<String> iterator = creatives.keys(); iterator.hasNext();) {
            String key = iterator.next();
            Creative c = Creative.fromJSON(creatives.getObject(key));
            // Example: campaign 42 with type phone_landscape gets campaign_42_phone_landscape_img.
            c.assetKey = String.format("campaign_%d_%s_img", getCampaignId(), c.getType());
            mCreatives.add(c);
        }
    	
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XORing its two halves; for example, id 5 gives 31 + 5
		// = 36.
		result = prime * result + (int) (getCampaignId() ^ (getCampaignId() >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
            return true;
        }

		if (obj == null) {
            return false;
        }

		// Requires an exact class match, so a subclass instance is not equal to a plain
		// CampaignInfo even when the ids match.
		if (getClass() != obj.getClass()) {
            return false;
        }

		CampaignInfo other = (CampaignInfo) obj;

		// Only the id is compared, matching hashCode.
		if (getCampaignId() != other.getCampaignId()) {
            return false;
        }

		return true;
	}
	
	
}
