/*
 * Tests the cart kept in MyApplication.shopList, which the shop page CheckDetail, GoodsMenu and
 * GoodsDetail all add to, and its checkout in PayCarOrder. The list is static, so @Before empties
 * it and every badge count starts from zero. The shop helper opens a shop page and waits for the
 * goods grid inside the list's headers. The tests follow the totals from the badge and the cart
 * dialog through PayCarOrder's discount and full-reduction lines to the order the server stores.
 * They also cover a missing price, a total exactly at the reduction threshold, and an empty cart.
 */
package com.mp.zaipang.orders;

import static com.mp.zaipang.TestSupport.clickForToast;
import static com.mp.zaipang.TestSupport.count;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.row;
import static com.mp.zaipang.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.GoodsDetail;
import com.mp.zaipang.GoodsMenu;
import com.mp.zaipang.Pay;
import com.mp.zaipang.PayCarOrder;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.utils.MyApplication;

import stubserver.StubServer;

/** The cart (kept in the app) filled on a shop's page, and its checkout in PayCarOrder. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	@Before
	public void emptyCart() {
		MyApplication.shopList.clear();
	}

	/** Opens the shop's page and waits for its goods grid. */
	private static Activity shop(String tid) throws Exception {
		Activity a = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), CheckDetail.class).putExtra("tid", tid));
		ListView list = a.findViewById(R.id.check_detail_listview);
		// The goods grid sits among the list's headers, so the wait needs both the list's adapter
		// and at least one goods item in that grid.
		TestSupport.waitFor(() -> list.getAdapter() != null && count(TestSupport.inHeaders(list, R.id.check_detail_footer_goods_gridview)) > 0,
				"the shop's goods");
		return a;
	}

	@Test
	public void theCartIsFilledOnTheShopPageAndCheckedOut() throws Exception {
		TestSupport.loginSeededUser1();
		TestSupport.setCardStatus("1");
		Activity a = shop("1");
		GridView goods = TestSupport.inHeaders(a.findViewById(R.id.check_detail_listview), R.id.check_detail_footer_goods_gridview);
		assertEquals("羊肉串（10串）", text(row(goods, 0), R.id.check_detail_goods_item_name));
		row(goods, 0).findViewById(R.id.check_detail_goods_item_add).performClick(); // 羊肉串 30.00
		TestSupport.waitFor(() -> text(a, R.id.check_detail_car_count).equals("1"), "the cart badge");
		row(goods, 1).findViewById(R.id.check_detail_goods_item_add).performClick(); // 烤鸡翅 12.00
		TestSupport.waitFor(() -> text(a, R.id.check_detail_car_count).equals("2"), "the cart badge");
		// 30.00 plus 12.00 gives 42.0.
		assertEquals("总价 ￥42.0", text(a, R.id.check_detail_car_price));

		a.findViewById(R.id.check_detail_car).performClick();
		Dialog cart = ShadowDialog.getLatestDialog();
		ListView lines = cart.findViewById(R.id.check_detail_car_listview);
		assertEquals(2, count(lines));
		for (int i = 0; i < 3; i++) row(lines, 0).findViewById(R.id.car_item_add).performClick();
		row(lines, 1).findViewById(R.id.car_item_cut).performClick(); // the last 烤鸡翅: its line goes
		assertEquals(1, count(lines));
		// 4 × 30.00 gives 120.0 for the one remaining line.
		assertEquals("4|￥120.0", text(row(lines, 0), R.id.car_item_count) + "|" + text(row(lines, 0), R.id.car_item_price));
		assertEquals("总价 ￥120.0", text(a, R.id.check_detail_car_price));

		a.findViewById(R.id.check_detail_car_buy).performClick();
		Activity checkout = TestSupport.start(next(a, PayCarOrder.class));
		ListView items = checkout.findViewById(R.id.pco_listview);
		TestSupport.waitFor(() -> count(items) == 1, "the order's goods");
		assertEquals("老街烧烤", ((TextView) TestSupport.inHeaders(items, R.id.pcoh_name)).getText().toString());
		// 8.5折 keeps 85%, so 120 × 0.15 = 18.0 comes off, leaving 102. That is at least the 100
		// threshold, so 20 more comes off, giving 82.0.
		assertEquals("8.5折|- ￥18.0", ((TextView) TestSupport.inHeaders(items, R.id.pcof_discount)).getText() + "|"
				+ ((TextView) TestSupport.inHeaders(items, R.id.pcof_discount_price)).getText());
		assertEquals("满 100.0元 减 20.0元", ((TextView) TestSupport.inHeaders(items, R.id.pcof_full)).getText().toString());
		assertEquals("合计： ￥82.0", text(checkout, R.id.pco_bottom_allprice));

		checkout.findViewById(R.id.pco_submit).performClick();
		TestSupport.waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null, "the payment screen");
		Map<String, String> order = OrderSupport.order(next(checkout, Pay.class).getStringExtra("orderid"));
		// Cart orders have ordertype 2; extpriceoriginal keeps the 120.00 before discounts, and
		// extcontent lists each line with its count and unit price.
		assertEquals("2|120.00|82.00|[{\"tid\":\"41\",\"subject\":\"羊肉串（10串）\",\"goodsunitcount\":\"4\",\"goodsunitprice\":\"30.00\"}]",
				order.get("ordertype") + "|" + order.get("extpriceoriginal") + "|" + order.get("extprice") + "|" + order.get("extcontent"));
		// Placing the order empties the shared cart.
		assertEquals(0, MyApplication.shopList.size());
	}

	@Test
	public void goodsMenuAndGoodsDetailFillTheSameCart() throws Exception {
		TestSupport.loginSeededUser1();
		TestSupport.setCardStatus("1");
		Activity menu = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), GoodsMenu.class).putExtra("tid", "1").putExtra("name", "老街烧烤"));
		View pager = menu.findViewById(R.id.goods_menu_viewpager);
		// The grid is searched for anywhere under the pager, since each goods type's page builds
		// its own.
		TestSupport.waitFor(() -> count(TestSupport.find(pager, v -> v instanceof GridView)) > 0, "the first type's goods");
		GridView grid = TestSupport.find(pager, v -> v instanceof GridView);
		assertEquals("羊肉串（10串）", text(row(grid, 0), R.id.check_detail_goods_item_name));
		row(grid, 0).findViewById(R.id.check_detail_goods_item_add).performClick();
		TestSupport.waitFor(() -> text(menu, R.id.goods_menu_car_count).equals("1"), "the cart badge");

		// GoodsDetail adds to the same list, so its badge continues from the menu's 1 and becomes
		// 2.
		Activity detail = TestSupport.start(new Intent(menu, GoodsDetail.class).putExtra("tid", "42"));
		ListView list = detail.findViewById(R.id.goods_detail_listview);
		TestSupport.waitFor(() -> list.getAdapter() != null, "the goods");
		TestSupport.inHeaders(list, R.id.goods_detail_header_add_car).performClick();
		TestSupport.waitFor(() -> text(detail, R.id.goods_detail_car_count).equals("2"), "the cart badge");
		// The count button adds a second wings, giving 3 items and 30 + 2 × 12 = 54.
		TestSupport.inHeaders(list, R.id.goods_detail_header_count_add).performClick();
		TestSupport.waitFor(() -> text(detail, R.id.goods_detail_car_count).equals("3"), "the cart badge");
		assertEquals("总价 ￥54.0", text(detail, R.id.goods_detail_car_price));

		detail.findViewById(R.id.goods_detail_car_buy).performClick();
		Activity checkout = TestSupport.start(next(detail, PayCarOrder.class));
		ListView items = checkout.findViewById(R.id.pco_listview);
		TestSupport.waitFor(() -> count(items) == 2, "the order's goods");
		assertEquals("羊肉串（10串）|x 1,烤鸡翅|x 2", text(row(items, 0), R.id.pcoi_name) + "|" + text(row(items, 0), R.id.pcoi_count) + ","
				+ text(row(items, 1), R.id.pcoi_name) + "|" + text(row(items, 1), R.id.pcoi_count));
		assertEquals("合计： ￥45.9", text(checkout, R.id.pco_bottom_allprice)); // 54 at 8.5折, under 100

		// With the card status at "0", buying from the menu shows a dialog asking the user to bind
		// a card instead of opening checkout.
		TestSupport.setCardStatus("0");
		menu.findViewById(R.id.goods_menu_car_buy).performClick();
		assertEquals("你还没有绑定一卡通，是否去绑定？", TestSupport.dialogText());
	}

	@Test
	public void theFullReductionHoldsAtItsThreshold() throws Exception {
		TestSupport.newLoggedInUser();
		Map<String, String> shop = StubServer.state().thread("1");
		// The rule's full amount is set to 102; put returns the seeded rule so the finally block
		// can restore it.
		String rule = shop.put("fullreduction", "{\"status\":\"1\",\"full\":\"102\",\"reduction\":\"20\"}");
		try {
			// The cart line is built directly with the keys the screens store: 4 skewers for a
			// line total of 120.0.
			MyApplication.shopList.add(new HashMap<String, String>(Map.of("tid", "41", "subject", "羊肉串（10串）", "extprice", "30.00",
					"image", "", "shoptid", "1", "shopcount", "4", "shopprice", "120.0")));
			Activity checkout = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), PayCarOrder.class).putExtra("tid", "1"));
			ListView items = checkout.findViewById(R.id.pco_listview);
			TestSupport.waitFor(() -> count(items) == 1, "the order's goods");
			// The reduction row is shown, so the threshold counts when the discounted total equals
			// it: 102 − 20 gives 82.0.
			assertEquals(View.VISIBLE, TestSupport.inHeaders(items, R.id.pcof_full_layout).getVisibility());
			assertEquals("合计： ￥82.0", text(checkout, R.id.pco_bottom_allprice)); // 120 at 8.5折 is 102, the full amount itself
			checkout.findViewById(R.id.pco_submit).performClick();
			TestSupport.waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null, "the payment screen");
			assertEquals("82.00", OrderSupport.order(next(checkout, Pay.class).getStringExtra("orderid")).get("extprice"));
		} finally {
			shop.put("fullreduction", rule);
		}
	}

	@Test
	public void goodsWithoutAPriceCountAsNothingInTheCart() throws Exception {
		TestSupport.loginSeededUser1();
		Map<String, String> wings = StubServer.state().thread("42");
		// The wings' price is blanked, and the old value is kept for the finally block.
		String price = wings.put("extprice", "");
		try {
			Activity a = shop("1");
			GridView goods = TestSupport.inHeaders(a.findViewById(R.id.check_detail_listview), R.id.check_detail_footer_goods_gridview);
			row(goods, 1).findViewById(R.id.check_detail_goods_item_add).performClick();
			// A goods item without a price is still added and counted on the badge.
			TestSupport.waitFor(() -> text(a, R.id.check_detail_car_count).equals("1"), "the cart badge");
			a.findViewById(R.id.check_detail_car).performClick();
			Dialog cart = ShadowDialog.getLatestDialog();
			ListView lines = cart.findViewById(R.id.check_detail_car_listview);
			row(lines, 0).findViewById(R.id.car_item_add).performClick();
			row(lines, 0).findViewById(R.id.car_item_cut).performClick();
			cart.dismiss();
			// After one add and one cut the line holds 1, and with no price its amount is 0.0.
			assertEquals("1|￥0.0", text(row(lines, 0), R.id.car_item_count) + "|" + text(row(lines, 0), R.id.car_item_price));

			// The cart is cleared between sections so each screen starts empty.
			MyApplication.shopList.clear();
			Activity menu = TestSupport.start(new Intent(a, GoodsMenu.class).putExtra("tid", "1").putExtra("name", "老街烧烤"));
			View pager = menu.findViewById(R.id.goods_menu_viewpager);
			TestSupport.waitFor(() -> count(TestSupport.find(pager, v -> v instanceof GridView)) > 1, "the first type's goods");
			row(TestSupport.find(pager, v -> v instanceof GridView), 1).findViewById(R.id.check_detail_goods_item_add).performClick();
			TestSupport.waitFor(() -> text(menu, R.id.goods_menu_car_count).equals("1"), "the cart badge");
			menu.findViewById(R.id.goods_menu_car).performClick();
			row(ShadowDialog.getLatestDialog().findViewById(R.id.check_detail_car_listview), 0).findViewById(R.id.car_item_add).performClick();
			// Two priceless items still total 0.0.
			assertEquals("总价 ￥0.0", text(menu, R.id.goods_menu_car_price));

			MyApplication.shopList.clear();
			Activity detail = TestSupport.start(new Intent(menu, GoodsDetail.class).putExtra("tid", "42"));
			ListView list = detail.findViewById(R.id.goods_detail_listview);
			TestSupport.waitFor(() -> list.getAdapter() != null, "the goods");
			TestSupport.inHeaders(list, R.id.goods_detail_header_add_car).performClick();
			TestSupport.waitFor(() -> text(detail, R.id.goods_detail_car_count).equals("1"), "the cart badge");
			// Cutting the only item in GoodsDetail removes it from the cart entirely.
			TestSupport.inHeaders(list, R.id.goods_detail_header_count_cut).performClick();
			assertEquals(0, MyApplication.shopList.size());
		} finally {
			wings.put("extprice", price);
		}
	}

	@Test
	public void anEmptyCartIsNotCheckedOut() throws Exception {
		TestSupport.loginSeededUser1();
		TestSupport.setCardStatus("1");
		Activity a = shop("1");
		// Buying with an empty cart stops at a toast, and no checkout is opened.
		clickForToast(a, R.id.check_detail_car_buy, "请选择商品");

		// PayCarOrder opened directly on an empty cart shows a zero total, and the server-bound
		// submit is refused on the client.
		Activity checkout = TestSupport.start(new Intent(a, PayCarOrder.class).putExtra("tid", "1"));
		TestSupport.waitFor(() -> text(checkout, R.id.pco_bottom_allprice).length() > 0, "the order form");
		clickForToast(checkout, R.id.pco_submit, "总价不能为0");
	}
}
