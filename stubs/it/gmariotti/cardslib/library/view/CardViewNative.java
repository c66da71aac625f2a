package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.prototypes.a_2;

/**
 * Stand-in for the card library's card view: shows the card's header layout, filled by the
 * header, and one row layout per row, filled by the card; a tap on a row reaches its listener.
 */
public class CardViewNative extends LinearLayout {

    private b_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public b_2 getCard() {
        return card;
    }

    public void setCard(b_2 card) {
        this.card = card;
        removeAllViews();
        if (!(card instanceof a_2)) {
            return;
        }
        a_2 listCard = (a_2) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (listCard.cardHeader != null) {
            View header = inflater.inflate(listCard.cardHeader.layoutId, this, false);
            listCard.cardHeader.a(header);
            addView(header);
        }
        for (final a_2.c row : listCard.cardRows) {
            View rowView = listCard.a(row, inflater.inflate(listCard.d(), this, false));
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row instanceof a_2.a_3 && ((a_2.a_3) row).listener != null) {
                        ((a_2.a_3) row).listener.a(row);
                    }
                }
            });
            addView(rowView);
        }
    }

    public void a(b_2 card) {
        setCard(card);
    }
}
