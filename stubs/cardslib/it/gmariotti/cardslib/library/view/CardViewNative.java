/*
 * Stand-in for cardslib's CardViewNative (cardslib is not served by any registry here), written from
 * the calls of this app's fragments: a CardView that shows a card's header and, for a CardWithList, one
 * row per list object; a tap on a row reaches that object's listener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends CardView {

	private final float shadowElevation;
	private Card card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		shadowElevation = getCardElevation();
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
		removeAllViews();
		setCardElevation(card.isShadow() ? shadowElevation : 0);
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (card.getCardHeader() != null) {
			View header = inflater.inflate(card.getCardHeader().getInnerLayout(), content, false);
			card.getCardHeader().setupInnerViewElements(header);
			content.addView(header);
		}
		if (card instanceof CardWithList) {
			final CardWithList listCard = (CardWithList) card;
			for (final CardWithList.ListObject object : listCard.getChildren()) {
				View row = listCard.setupChildView(object, inflater.inflate(listCard.getChildLayoutId(), content, false));
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (object.getOnItemClickListener() != null)
							object.getOnItemClickListener().onItemClick(object);
					}
				});
				content.addView(row);
			}
		}
	}

	/** Shows the new card in place of the one shown. */
	public void replaceCard(Card card) {
		setCard(card);
	}
}
