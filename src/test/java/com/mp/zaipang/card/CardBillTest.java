/*
 * Tests the bill center, whose tabs come from the server's trade types and whose pages are child
 * activities hosted by a LocalActivityManager, shadowed through @Config. The rows helper waits
 * until a tab's activity has either shown its no-data view or set an adapter. It then renders
 * every row through that adapter and writes the four texts separated by spaces, ending each row
 * with ";". The main test seeds two trades straight into the stub state, opens the center from My,
 * and reads the tab titles and three tabs' lists through the center's private manager field.
 */
package com.mp.zaipang.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.ShadowLocalActivityManager;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.My;
import com.mp.zaipang.user.MyCardBillCenter;
import com.mp.zaipang.utils.MyApplication;

import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public class CardBillTest {

	/** What a tab's list shows: "time company type amount" per row, or "nodata". */
	private static String rows(Activity bill) {
		TestSupport.waitFor(() -> bill.findViewById(R.id.my_card_bill_nodata).getVisibility() == View.VISIBLE
				|| ((ListView) bill.findViewById(R.id.my_card_bill_listview)).getAdapter() != null, "the bill list");
		ListAdapter adapter = ((ListView) bill.findViewById(R.id.my_card_bill_listview)).getAdapter();
		// After the wait, a null adapter can only mean the no-data view became visible.
		if (adapter == null) return "nodata";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null for the recycled view and the parent makes the adapter inflate a fresh
			// row each time, so rows are read without the ListView being laid out.
			View row = adapter.getView(i, null, null);
			for (int id : new int[] { R.id.my_card_bill_item_time, R.id.my_card_bill_item_name, R.id.my_card_bill_item_type, R.id.my_card_bill_item_price }) {
				sb.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.my_card_bill_item_price ? ";" : " ");
			}
		}
		return sb.toString();
	}

	@Test
	public void billRowShowsATabPerTradeTypeWithThatTypesRecords() throws Exception {
		Map<String, String> card = TestSupport.newCard(TestSupport.newLoggedInUser(), true);
		State st = StubServer.state();
		// nextId and add run under the state's lock together, so each id is taken and used in a
		// single step.
		synchronized (st) {
			st.add("cardtrades", "p_h_rid", st.nextId("p_h_rid", "cardtrades"), "card_no", card.get("card_no"), "agentid", "1", "c_time", "2024-06-01 18:00:00",
					"t_type", "1", "dotype", "1", "billid", "B1", "company", "老街烧烤", "total_amt", "66.00", "t_bonus", "0.00", "t_amt", "66.00");
			st.add("cardtrades", "p_h_rid", st.nextId("p_h_rid", "cardtrades"), "card_no", card.get("card_no"), "agentid", "1", "c_time", "2024-06-02 09:30:00",
					"t_type", "2", "dotype", "2", "billid", "B2", "company", "一卡通服务中心", "total_amt", "100.00", "t_bonus", "10.00", "t_amt", "90.00");
		}
		// With status "1" the app treats the card as bound, which this path from My relies on.
		TestSupport.setCardStatus("1");
		My my = Robolectric.buildActivity(My.class).setup().get();
		my.findViewById(R.id.my_bill).performClick();
		MyCardBillCenter center = (MyCardBillCenter) TestSupport.start(TestSupport.next(my, MyCardBillCenter.class));

		ViewGroup tabs = (ViewGroup) ((ViewGroup) center.findViewById(R.id.my_card_bill_center_titles)).getChildAt(0);
		TestSupport.waitFor(() -> tabs.getChildCount() > 0, "the tabs");
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++) titles.append(((TextView) tabs.getChildAt(i)).getText()).append(" ");
		// There are four titles, and each one is followed by a space from the loop, including the
		// last.
		assertEquals("全部 消费 充值 提现 ", titles.toString());

		// The manager is private and is read by reflection; the activity ids A0, A1 and so on
		// follow the tab order.
		LocalActivityManager manager = ReflectionHelpers.getField(center, "manager");
		// The all tab lists the newer trade first. Type 2 shows as recharge and type 1 as
		// consumption, and the amount is total_amt (100.00, not the 90.00 t_amt) with the currency
		// sign appended.
		assertEquals("2024-06-02 09:30:00 一卡通服务中心 充值 100.00元;2024-06-01 18:00:00 老街烧烤 消费 66.00元;", rows(manager.getActivity("A0")));
		// The consumption tab keeps only the t_type 1 trade.
		assertEquals("2024-06-01 18:00:00 老街烧烤 消费 66.00元;", rows(manager.getActivity("A1")));
		// Neither seeded trade is a withdrawal, so that tab shows its no-data view.
		assertEquals("nodata", rows(manager.getActivity("A3")));
	}

	@Test
	public void anAnswerWithoutTabsIsShownAsAFailure() throws Exception {
		// The server is started without logging anyone in, and the cleared cookies make the
		// trade-type request come back without tabs.
		TestSupport.startServer();
		((MyApplication) RuntimeEnvironment.getApplication()).getCookies().clear(); // the session has ended: no trade types come back
		// Clearing earlier toasts lets waitForToast match only a toast raised by this screen.
		ShadowToast.reset();
		MyCardBillCenter center = Robolectric.buildActivity(MyCardBillCenter.class).setup().get();
		TestSupport.waitForToast("网络不可用，请检查网络设置");
		// After the failure toast no adapter was ever set, so no tab pages exist.
		assertNull(((ViewPager) center.findViewById(R.id.my_card_bill_center_viewpager)).getAdapter());
	}
}
