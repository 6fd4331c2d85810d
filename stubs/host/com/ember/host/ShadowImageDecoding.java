// Stand-in for the part of the device's image decoder that Robolectric lacks: an image that
// Robolectric's decoder cannot read decodes to a plain, blank 40x40 bitmap instead of failing, so
// that code drawing it runs as on a device. Images it can read decode as before.
package com.ember.host;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ImageDecoder.class)
public class ShadowImageDecoding extends ShadowImageDecoder {
    private static final int PLAIN_SIZE = 40;

    @Implementation
    protected static Bitmap decodeBitmap(ImageDecoder.Source source, ImageDecoder.OnHeaderDecodedListener listener) {
        try {
            return Shadow.directlyOn(ImageDecoder.class, "decodeBitmap",
                    ClassParameter.from(ImageDecoder.Source.class, source),
                    ClassParameter.from(ImageDecoder.OnHeaderDecodedListener.class, listener));
        } catch (RuntimeException e) {
            // The listener is skipped here, though ImageDecoder calls it with the header first, so
            // any size it sets is not applied.
            return Bitmap.createBitmap(PLAIN_SIZE, PLAIN_SIZE, Bitmap.Config.ARGB_8888);
        }
    }
}
