/*
 * Callbacks reporting how a video cache attempt ended: ready, ready with a playable Uri, no file,
 * or an error code.
 */
package com.tordetec.appsponsorsdk.video;

import android.net.Uri;

/**
 * Hears how caching a video file went.
 */
public interface VideoCacheHelperListener {
    void onFileReady();

    void onCacheError(int errorCode);

    void onNoCacheFileFound();

    void onFileReadyToPlay(Uri uri);
}
