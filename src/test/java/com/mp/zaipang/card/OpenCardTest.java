/*
 * Checks that My's card row opens MyCard when the stored card status is "1" and MyCardNo when it
 * is "0". Both cases run in one test, logging in a fresh user and building a new My between them
 * so that the second click reads the new status.
 */
package com.mp.zaipang.card;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.My;
import com.mp.zaipang.user.MyCard;
import com.mp.zaipang.user.MyCardNo;

@RunWith(RobolectricTestRunner.class)
public class OpenCardTest {

	@Test
	public void cardRowOpensMyCardWhenBoundElseMyCardNo() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		TestSupport.newCard(user, true);
		TestSupport.setCardStatus("1");
		My my = Robolectric.buildActivity(My.class).setup().get();
		my.findViewById(R.id.my_card).performClick();
		TestSupport.next(my, MyCard.class);

		TestSupport.newLoggedInUser();
		// The status is set explicitly here rather than left to the new user.
		TestSupport.setCardStatus("0");
		my = Robolectric.buildActivity(My.class).setup().get();
		my.findViewById(R.id.my_card).performClick();
		TestSupport.next(my, MyCardNo.class);
	}
}
