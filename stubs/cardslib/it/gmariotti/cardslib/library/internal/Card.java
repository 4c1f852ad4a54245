/*
 * Stand-in for cardslib's Card (cardslib is not served by any registry here), written from the calls
 * of this app's fragments: a card model with a header and a shadow flag.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {

	private final Context context;
	protected CardHeader mCardHeader;
	private boolean shadow = true;

	public Card(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** Whether the card shows its shadow. */
	public void a(boolean shadow) {
		this.shadow = shadow;
	}

	public boolean isShadow() {
		return shadow;
	}

	public CardHeader getCardHeader() {
		return mCardHeader;
	}
}
