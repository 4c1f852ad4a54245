/*
 * Stand-in for cardslib's CardWithList (cardslib is not served by any registry here), written from the
 * calls of this app's fragments: a card with a header and a list of rows, each bound by the card.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {

	private List<ListObject> children;

	public CardWithList(Context context) {
		super(context);
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	/** Binds one row's object to the row view inflated from getChildLayoutId(). */
	public abstract View setupChildView(ListObject object, View convertView);

	public abstract int getChildLayoutId();

	public void init() {
		mCardHeader = initCardHeader();
		initCard();
		children = initChildren();
	}

	public List<ListObject> getChildren() {
		return children;
	}

	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public interface OnItemClickListener {
		void onItemClick(ListObject object);
	}

	public static class DefaultListObject implements ListObject {

		private OnItemClickListener onItemClickListener;

		/**
		 * The parent card is dropped in this stub, unlike cardslib, which keeps it as the object's
		 * parent card.
		 */
		public DefaultListObject(Card parent) {
		}

		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
			this.onItemClickListener = onItemClickListener;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return onItemClickListener;
		}
	}
}
