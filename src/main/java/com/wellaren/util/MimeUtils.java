package com.wellaren.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeUtils {

    private MimeUtils() {
    }

    /**
     * The MIME type from the URL's file extension; null when there is none or it is unknown.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
