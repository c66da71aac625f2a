package com.facebook.imagepipeline.request;

import android.net.Uri;

/**
 * Stand-in for the image library's request builder: a(Uri) starts one, a() makes the request.
 */
public class ImageRequestBuilder {

    private final Uri uri;

    private ImageRequestBuilder(Uri uri) {
        this.uri = uri;
    }

    public static ImageRequestBuilder a(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public ImageRequest a() {
        return new ImageRequest(uri);
    }
}
