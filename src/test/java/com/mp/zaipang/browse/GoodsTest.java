package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.inHeaders;
import static com.mp.zaipang.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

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
		int n = 0;
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItem(i) != null) n++;
		}
		return n;
	}

	private static String name(GridView grid, int i) {
		View cell = grid.getAdapter().getView(i, null, grid);
		return ((TextView) cell.findViewById(R.id.check_detail_goods_item_name)).getText().toString();
	}

	@Test
	public void goodsMenuHasATabPerGoodsTypeThatPagesAndOpensTheGoods() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsMenu.class).putExtra("tid", "1").putExtra("name", "老街烧烤");
		GoodsMenu menu = Robolectric.buildActivity(GoodsMenu.class, intent).setup().get();
		ViewPager pager = menu.findViewById(R.id.goods_menu_viewpager);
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
		inHeaders(list, R.id.goods_detail_header_add_car).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1", count.getText().toString());
		assertEquals("1", cart.getText().toString());
		inHeaders(list, R.id.goods_detail_header_count_add).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2", count.getText().toString());
		assertEquals("总价 ￥60.0", ((TextView) a.findViewById(R.id.goods_detail_car_price)).getText().toString());
		assertEquals("2", MyApplication.shopList.get(0).get("shopcount"));
		inHeaders(list, R.id.goods_detail_header_count_cut).performClick();
		assertEquals("1", count.getText().toString());
		assertEquals("1", cart.getText().toString());
		assertEquals("1", MyApplication.shopList.get(0).get("shopcount"));
	}
}
