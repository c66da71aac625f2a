package com.facebook.drawee.a.a;

import com.facebook.drawee.c.b_2;

/**
 * Stand-in for the image library's entry point (shrunk name a): a() gives a new controller
 * builder.
 */
public final class a_2 {

    private a_2() {
    }

    public static b_2 a() {
        return new b_2();
    }
}
