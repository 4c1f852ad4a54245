/*
 * Stand-in for cardslib's CardHeader (cardslib is not served by any registry here), written from the
 * calls of this app's fragments: a title and the layout that the card view inflates for the header.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {

	protected String mTitle;
	private final int innerLayout;

	public CardHeader(Context context, int innerLayout) {
		// The context is ignored in this stub, unlike cardslib's CardHeader, which keeps it.
		this.innerLayout = innerLayout;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getInnerLayout() {
		return innerLayout;
	}

	/** Binds the inflated header layout; subclasses fill its views. */
	public void setupInnerViewElements(View view) {
	}
}
