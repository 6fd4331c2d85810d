/*
 * Checks how JsonResponseFactory reads bid responses. parseCachedResponse reads the html, the size
 * and the URLs, and keeps external_args as a string. parseExternalArgs turns that string into the
 * media file, campaign id, duration and tracking URLs. A response with no external_args must give
 * an empty string whose parse yields defaults, and null or non-JSON input must throw
 * ParseException.
 */
package com.tordetec.appsponsorsdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonResponseFactoryTest {
    private final JsonResponseFactory factory = new JsonResponseFactory();

    @Test
    public void parsesBidResponseAndItsExternalArgs() throws Exception {
        // The input has unquoted keys and single-quoted strings, so the parse must accept this
        // lenient syntax.
        AdMetadataObject ad = factory.parseCachedResponse("{html: '<b>ad</b>', width: 320, height: 480,"
                + " click_url: 'http://c', win_url: 'http://w', external_args: {vast_media_file: 'http://v.mp4',"
                + " VXLClientConnectionOptionCampaignId: 12, vast_duration: 30,"
                + " vast_track_url_videoStateTrack25: 'http://t25', vast_track_url_end: 'http://e'}}");
        assertEquals("<b>ad</b>", ad.getHtml());
        assertEquals(320, ad.getWidth());
        assertEquals("http://w", ad.getWinUrl());

        ExternalArgsObject args = factory.parseExternalArgs(ad.getExternalArgs());
        assertEquals("http://v.mp4", args.getVastMediaFile());
        assertEquals(12, args.getVoxelCampaignId());
        assertEquals(30, args.getVastDuration());
        // vast_max_latency is absent from the input, so 500 is its default.
        assertEquals(500, args.getVastMaxLatency());
        assertEquals("http://e", args.getVastTrackUrlEnd());
        // Of the tracking URLs, only videoStateTrack25 lands in getTrackUrls, since
        // vast_track_url_end has its own getter; the expected text writes each slash as \/.
        assertEquals("{\"vast_track_url_videoStateTrack25\":\"http:\\/\\/t25\"}", args.getTrackUrls().toString());
    }

    @Test
    public void missingExternalArgsGiveDefaultsAndBadJsonFails() throws Exception {
        AdMetadataObject ad = factory.parseCachedResponse("{html: 'x'}");
        // With no external_args the field is an empty string, not null, and parsing that string
        // gives 0 and "" instead of failing.
        assertEquals("", ad.getExternalArgs());
        ExternalArgsObject args = factory.parseExternalArgs(ad.getExternalArgs());
        assertEquals(0, args.getVoxelCampaignId());
        assertEquals("", args.getVastMediaFile());

        for (String bad : new String[] {null, "not json"}) {
            try {
                factory.parseCachedResponse(bad);
                fail("parsed " + bad);
            } catch (ParseException expected) {
            }
        }
    }
}
