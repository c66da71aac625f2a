package com.google.b.a.a.a.a;

/**
 * Stand-in for the toolchain's desugaring helper (shrunk name a): a(Throwable) prints the stack
 * trace.
 */
public final class a_2 {

    private a_2() {
    }

    public static void a(Throwable throwable) {
        throwable.printStackTrace();
    }
}
