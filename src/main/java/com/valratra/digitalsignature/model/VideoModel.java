/*
 * Holds one video's name, path and Uri, each set once by the constructor and never changed; only
 * the Uri has a getter.
 */
package com.valratra.digitalsignature.model;

import android.net.Uri;

/** One video file of the local folder. */
public class VideoModel {
    private final String name;
    private final String path;
    private final Uri videoUri;

    public VideoModel(String name, String path, Uri videoUri) {
        this.name = name;
        this.path = path;
        this.videoUri = videoUri;
    }

    public Uri getVideoUri() {
        return videoUri;
    }
}
