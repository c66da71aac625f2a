package com.facebook.drawee.a.a;

/**
 * Stand-in for the image library's entry point (shrunk name a): a() gives a new controller
 * builder.
 */
public final class a_2 {

    private a_2() {
    }

    public static c a() {
        return new c();
    }
}
