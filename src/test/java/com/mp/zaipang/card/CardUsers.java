package com.mp.zaipang.card;

import java.util.Map;

import stubserver.State;
import stubserver.StubServer;

/** Test-side records of the card tests: cards of their own on the stub server, so tests do not share state. */
public class CardUsers {

	/** Adds a card with a new number and the user's phone, bound to him or not. */
	public static Map<String, String> newCard(Map<String, String> user, boolean bound) {
		State st = StubServer.state();
		synchronized (st) {
			return st.add("cards", "card_no", st.nextId("card_no", "cards"), "real_name", user.get("username"), "mobile", user.get("phone"),
					"total_amt", "320.00", "bank_amt", "50.00", "r_amt", "250.00", "r_bonus", "70.00", "CardTypeID", "2", "CardTypeName", "普通卡",
					"tradepwd", "123456", "uid", bound ? user.get("uid") : "");
		}
	}
}
