/*
 * Unlike the image library's controller, which loads through its caching image pipeline, this sets
 * bundled drawables at once and fetches others on a new thread, uncached.
 */
package com.facebook.drawee.c;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.imagepipeline.request.ImageRequest;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the image library's controller: shows its request's image in a view, a bundled
 * drawable at once, an http(s) image fetched off the main thread.
 */
public class a {

    private final ImageRequest request;

    public a(ImageRequest request) {
        this.request = request;
    }

    public void show(final ImageView view) {
        if (request == null) {
            return;
        }
        if ("res".equals(request.uri.getScheme())) {
            view.setImageResource(Integer.parseInt(request.uri.getLastPathSegment()));
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(request.uri.toString()).openStream()) {
                    final android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(in);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception ex) {
                    Log.w("DraweeController", "image not loaded: " + request.uri, ex);
                }
            }
        }).start();
    }
}
