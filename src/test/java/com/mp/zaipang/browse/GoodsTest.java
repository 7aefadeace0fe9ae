/*
 * Tests of a shop's goods menu, with one tab per goods type and paging inside each tab, and of a
 * goods detail with its cart counter. The cart is the static MyApplication.shopList, cleared
 * before and after each test so counts do not carry over. Tests that change stub-server records,
 * such as a shop's goods types or a copied goods row, put them back in finally. Grids are read
 * through their adapters, counting only the non-null items.
 */
package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.inHeaders;
import static com.mp.zaipang.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.GoodsDetail;
import com.mp.zaipang.GoodsMenu;
import com.mp.zaipang.ImagePagerActivity;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.MyApplication;

import stubserver.StubServer;

/** A shop's goods by category, and a goods detail with its cart counter. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

	@Before
	public void server() {
		TestSupport.startServer();
		MyApplication.shopList.clear();
	}

	@After
	public void emptyCart() {
		MyApplication.shopList.clear();
	}

	/** The goods (not the filler cells) that the grid shows. */
	private static int goods(GridView grid) {
		// A grid without an adapter yet counts 0, and null items are the grid's filler cells, so
		// they are skipped.
		int n = 0;
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItem(i) != null) n++;
		}
		return n;
	}

	private static String name(GridView grid, int i) {
		// Builds a fresh cell from the adapter, so the name can be read without the grid being
		// laid out.
		View cell = grid.getAdapter().getView(i, null, grid);
		return ((TextView) cell.findViewById(R.id.check_detail_goods_item_name)).getText().toString();
	}

	@Test
	public void goodsMenuHasATabPerGoodsTypeThatPagesAndOpensTheGoods() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsMenu.class).putExtra("tid", "1").putExtra("name", "老街烧烤");
		GoodsMenu menu = Robolectric.buildActivity(GoodsMenu.class, intent).setup().get();
		ViewPager pager = menu.findViewById(R.id.goods_menu_viewpager);
		// The pager must have both tab pages and the first grid its two goods before anything is
		// read.
		TestSupport.waitFor(() -> pager.getChildCount() == 2 && goods((GridView) pager.getChildAt(0)) == 2, "the first tab's goods");
		assertEquals("烤串", pager.getAdapter().getPageTitle(0));
		assertEquals("饮品", pager.getAdapter().getPageTitle(1));
		GridView first = (GridView) pager.getChildAt(0);
		assertEquals("羊肉串（10串）", name(first, 0));

		// scrolled to the bottom: the next page
		menu.onScroll(first, 0, first.getCount(), first.getCount());
		menu.onScrollStateChanged(first, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> goods(first) == 3, "the second page");
		assertEquals("烤馒头片", name(first, 2));

		pager.setCurrentItem(1);
		GridView second = (GridView) pager.getChildAt(1);
		TestSupport.waitFor(() -> goods(second) == 1, "the second tab's goods");
		assertEquals("酸梅汤", name(second, 0));

		second.getAdapter().getView(0, null, second).findViewById(R.id.check_detail_goods_item_image).performClick();
		Intent detail = next(menu, GoodsDetail.class);
		assertEquals("43", detail.getStringExtra("tid"));
	}

	@Test
	public void goodsDetailShowsItsImagesAndCountsWhatIsAddedToTheCart() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetail.class).putExtra("tid", "41");
		Activity a = Robolectric.buildActivity(GoodsDetail.class, intent).setup().get();
		ListView list = a.findViewById(R.id.goods_detail_listview);
		TestSupport.waitFor(() -> list.getAdapter() != null, "the goods");
		assertEquals("羊肉串（10串）", ((TextView) inHeaders(list, R.id.goods_detail_header_title)).getText().toString());
		assertEquals("￥30.00", ((TextView) inHeaders(list, R.id.goods_detail_header_price)).getText().toString());
		assertEquals("精选羊后腿肉。", ((TextView) inHeaders(list, R.id.goods_detail_header_desc)).getText().toString().trim());
		TestSupport.find(inHeaders(list, R.id.pdlh_header_viewpager),
				v -> (CommonUtil.SERVER_IP + "data/attachment/goods/yangrou_1.jpg").equals(v.getTag())).performClick();
		next(a, ImagePagerActivity.class);

		TextView count = inHeaders(list, R.id.goods_detail_header_count);
		TextView cart = a.findViewById(R.id.goods_detail_car_count);
		// The cart and the counter are updated through the main looper, so a second of looper time
		// runs those updates before the texts are checked.
		inHeaders(list, R.id.goods_detail_header_add_car).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1", count.getText().toString());
		assertEquals("1", cart.getText().toString());
		inHeaders(list, R.id.goods_detail_header_count_add).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2", count.getText().toString());
		// Two of the 30.00 item give a total of 60.0, and the cart entry's shopcount becomes "2".
		assertEquals("总价 ￥60.0", ((TextView) a.findViewById(R.id.goods_detail_car_price)).getText().toString());
		assertEquals("2", MyApplication.shopList.get(0).get("shopcount"));
		// The minus button updates the counter, the cart badge and shopcount without any idling.
		inHeaders(list, R.id.goods_detail_header_count_cut).performClick();
		assertEquals("1", count.getText().toString());
		assertEquals("1", cart.getText().toString());
		assertEquals("1", MyApplication.shopList.get(0).get("shopcount"));
	}

	@Test
	public void goodsMenuTabsKeepTheirOwnTypeAndGoods() throws Exception {
		// a shop without goods types opens with no tabs
		GoodsMenu none = Robolectric.buildActivity(GoodsMenu.class, menu("2")).setup().get();
		ViewPager empty = none.findViewById(R.id.goods_menu_viewpager);
		TestSupport.waitFor(() -> empty.getAdapter() != null, "the shop's types");
		assertEquals(0, empty.getAdapter().getCount());

		// a type that lacks its id is left out; the others keep their titles and goods
		Map<String, String> shop = StubServer.state().find("shops", "tid", "1");
		String types = shop.get("goodstypes");
		// substring(1) drops the list's opening bracket so that the id-less type becomes the first
		// element. For example, "[{x}]" becomes "[{\"typename\":\"套餐\"},{x}]". The menu must skip
		// it and still show the 2 seed tabs.
		shop.put("goodstypes", "[{\"typename\":\"套餐\"}," + types.substring(1));
		try {
			GoodsMenu menu = Robolectric.buildActivity(GoodsMenu.class, menu("1")).setup().get();
			ViewPager pager = menu.findViewById(R.id.goods_menu_viewpager);
			TestSupport.waitFor(() -> pager.getChildCount() == 2 && goods((GridView) pager.getChildAt(0)) == 2, "the first tab's goods");
			assertEquals(2, pager.getAdapter().getCount());
			assertEquals("烤串", pager.getAdapter().getPageTitle(0));
			assertEquals("饮品", pager.getAdapter().getPageTitle(1));

			// the next page of the first tab and the second tab load at the same time
			GridView first = (GridView) pager.getChildAt(0), second = (GridView) pager.getChildAt(1);
			menu.onScroll(first, 0, first.getCount(), first.getCount());
			menu.onScrollStateChanged(first, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			pager.setCurrentItem(1);
			// Three seconds of wall-clock time pass with both loads started before the results are
			// polled.
			Thread.sleep(3000);
			TestSupport.waitFor(() -> goods(first) == 3 && goods(second) == 1, "both loads");
			assertEquals("烤馒头片", name(first, 2));
			assertEquals("酸梅汤", name(second, 0));
		} finally {
			shop.put("goodstypes", types);
		}
	}

	@Test
	public void goodsWithoutImagesStillGoIntoTheCart() {
		// A copy of goods 41 without a gallery must still go into the cart, with an empty image
		// field.
		Map<String, String> goods = TestSupport.copyThread("goods", "41");
		goods.remove("gallery");
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetail.class).putExtra("tid", goods.get("tid"));
			Activity a = Robolectric.buildActivity(GoodsDetail.class, intent).setup().get();
			ListView list = a.findViewById(R.id.goods_detail_listview);
			TestSupport.waitFor(() -> list.getAdapter() != null, "the goods");
			inHeaders(list, R.id.goods_detail_header_add_car).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals("1", ((TextView) a.findViewById(R.id.goods_detail_car_count)).getText().toString());
			assertEquals("", MyApplication.shopList.get(0).get("image"));

			// the cart was emptied elsewhere: the counter's + adds it again
			MyApplication.shopList.clear();
			inHeaders(list, R.id.goods_detail_header_count_add).performClick();
			assertEquals("1", MyApplication.shopList.get(0).get("shopcount"));
		} finally {
			// Removes the copied goods row so later tests see only the seed goods.
			StubServer.state().table("goods").remove(goods);
		}
	}

	/**
	 * Builds a GoodsMenu intent for a shop tid with a fixed shop name.
	 */
	private static Intent menu(String shoptid) {
		return new Intent(RuntimeEnvironment.getApplication(), GoodsMenu.class).putExtra("tid", shoptid).putExtra("name", "店");
	}
}
