// Stand-in for the Flurry analytics and ads SDK: sessions and events are logged under the tag
// "Flurry"; an ad space fills while a session runs with ads initialized, and its ad shows and closes
// at once, each step told to the listener that the app set.
package com.flurry.android;

public enum FlurryAdType {
    WEB_BANNER,
    WEB_TAKEOVER,
    VIDEO_TAKEOVER
}
