package com.facebook.drawee.a.a;

/**
 * Stand-in for the image library's pipeline controller builder (shrunk name c).
 */
public class c extends com.facebook.drawee.c.b_2 {
}
