package com.facebook.imagepipeline.request;

import android.net.Uri;

/**
 * Stand-in for the image library's image request: the Uri of the image to show.
 */
public class ImageRequest {

    public final Uri uri;

    ImageRequest(Uri uri) {
        this.uri = uri;
    }
}
