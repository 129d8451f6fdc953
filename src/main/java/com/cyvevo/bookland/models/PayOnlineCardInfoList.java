package com.cyvevo.bookland.models;

import java.util.ArrayList;

/**
 * Holds the list of saved cards; the getter returns the stored list itself and is null until set.
 */
public class PayOnlineCardInfoList {
	private ArrayList<PayOnlineCardInfo> cardsList;

	public ArrayList<PayOnlineCardInfo> getCardsList() {
		return cardsList;
	}

	public void setCardsList(ArrayList<PayOnlineCardInfo> cardsList) {
		this.cardsList = cardsList;
	}

}
