/*
 * Locates the app-specific Downloads folder on external storage and builds file names and file
 * URIs inside it.
 */
package com.wellaren.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/**
 * The app's download folder on external storage, and the names of the files saved there.
 */
public class DownloadHelper {

    private final Context context;

    public DownloadHelper(Context context) {
        this.context = context;
    }

    private File getFolder() {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public void createDownloadFolder() {
        // mkdirs does nothing when the folder already exists.
        getFolder().mkdirs();
    }

    public String getFileName(String contentDisposition, String url, String mimeType) {
        // URLUtil takes the URL first and the Content-Disposition second, the reverse of this
        // method's own order.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public Uri getFileUri(String filename) {
        // The file need not exist yet.
        return Uri.fromFile(new File(getFolder(), filename));
    }
}
