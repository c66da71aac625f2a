package com.facebook.drawee.c;

import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Stand-in for the image library's controller builder (shrunk name b): a(request) sets the image,
 * a(old controller) the controller it replaces, c() builds the controller.
 */
public class b_2 {

    public boolean d = true;
    protected ImageRequest request;
    protected a oldController;

    public b_2 a(ImageRequest request) {
        this.request = request;
        return this;
    }

    public b_2 a(a oldController) {
        this.oldController = oldController;
        return this;
    }

    public a c() {
        return new a(request);
    }
}
