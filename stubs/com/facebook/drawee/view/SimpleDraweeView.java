package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.c.a;

/**
 * Stand-in for the image library's image view: setting a controller shows its image.
 */
public class SimpleDraweeView extends ImageView {

    private a controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public a getController() {
        return controller;
    }

    public void setController(a controller) {
        this.controller = controller;
        if (controller != null) {
            controller.show(this);
        }
    }
}
