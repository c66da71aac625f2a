package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

/**
 * Stand-in for the card library's card with a list (shrunk name a): subclasses give a() the
 * header, b() the setup, c() the rows, d() the row layout, and a(row, view) fills a row's view.
 * A() builds the card from them.
 */
public abstract class a_2 extends b_2 {

    /** A row of the card. */
    public interface c {
    }

    /** A row's tap listener. */
    public interface d {
        void a(c row);
    }

    /** A row built with its card; a(d) sets its tap listener. */
    public static class a_3 implements c {
        protected final b_2 card;
        public d listener;

        public a_3(b_2 card) {
            this.card = card;
        }

        public void a(d listener) {
            this.listener = listener;
        }
    }

    public i cardHeader;
    public List<c> cardRows;
    public boolean useProgressBar = true;

    public a_2(Context context) {
        super(context);
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c> c();

    public abstract int d();

    public abstract View a(c row, View view);

    protected void a(boolean useProgressBar) {
        this.useProgressBar = useProgressBar;
    }

    public void A() {
        cardHeader = a();
        b();
        cardRows = c();
    }
}
