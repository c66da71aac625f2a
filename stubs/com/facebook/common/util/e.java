package com.facebook.common.util;

import android.net.Uri;

/**
 * Stand-in for the image library's Uri helper (shrunk name e): a(id) is the Uri of a bundled
 * drawable.
 */
public final class e {

    private e() {
    }

    public static Uri a(int resourceId) {
        return new Uri.Builder().scheme("res").path(String.valueOf(resourceId)).build();
    }
}
