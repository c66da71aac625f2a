package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the card library's card header (shrunk name i): a layout id and a title held in A;
 * a(View) fills the inflated header layout.
 */
public class i {

    protected final Context context;
    public final int layoutId;
    public String A;

    public i(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public void a(String title) {
        A = title;
    }

    public void a(View view) {
    }
}
