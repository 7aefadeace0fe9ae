package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.count;
import static com.mp.zaipang.TestSupport.inHeaders;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.Promotion;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.utils.CommonUtil;

/** The home feed: its pages, its banners and the flash-sale header. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	private Promotion screen;
	private ListView list;

	@Before
	public void open() {
		TestSupport.startServer();
		screen = Robolectric.buildActivity(Promotion.class).setup().get();
		list = screen.findViewById(R.id.promotion_listview);
		TestSupport.waitFor(() -> count(list) == 2, "the feed's first page");
	}

	private String title(int i) {
		return ((TextView) row(list, i).findViewById(R.id.promotion_item_title)).getText().toString();
	}

	@Test
	public void feedPagesNewestFirstAndARowOpensItsDetail() {
		assertEquals("烤全羊腿", title(0));
		assertEquals("已结束", ((TextView) row(list, 0).findViewById(R.id.promotion_item_surplus)).getText().toString());
		assertEquals("金卡专享双人下午茶", title(1));

		screen.onLoadMore();
		TestSupport.waitFor(() -> count(list) == 3, "the second page after the first");
		assertEquals("烤全羊腿", title(0));
		assertEquals("双人烧烤套餐", title(2));
		assertEquals("仅剩38份", ((TextView) row(list, 2).findViewById(R.id.promotion_item_surplus)).getText().toString());
		assertEquals("￥98.00", ((TextView) row(list, 2).findViewById(R.id.promotion_item_nowprice)).getText().toString());
		assertEquals("￥168.00", ((TextView) row(list, 2).findViewById(R.id.promotion_item_oldprice)).getText().toString());

		screen.onRefresh();
		TestSupport.waitFor(() -> count(list) == 2, "page 1 again");
		row(list, 1).performClick();
		Intent detail = next(screen, PromotionDetail.class);
		assertEquals("12", detail.getStringExtra("tid"));
	}

	@Test
	public void bannersOpenTheShopOrThePromotion() {
		ViewPager pager = inHeaders(list, R.id.promotion_header_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		TestSupport.find(pager, v -> (CommonUtil.SERVER_IP + "data/attachment/banner/laojie.jpg").equals(v.getTag())).performClick();
		Intent shop = next(screen, CheckDetail.class);
		assertEquals("1", shop.getStringExtra("tid"));
		TestSupport.find(pager, v -> (CommonUtil.SERVER_IP + "data/attachment/banner/taocan.jpg").equals(v.getTag())).performClick();
		Intent promotion = next(screen, PromotionDetail.class);
		assertEquals("11", promotion.getStringExtra("tid"));
	}

	@Test
	public void flashSaleHeaderCountsDownToItsEndAndOpensTheSale() {
		TextView price = inHeaders(list, R.id.promotion_header2_price);
		assertEquals("现价 ￥98.00", price.getText().toString());
		assertEquals("距离结束时间", ((TextView) inHeaders(list, R.id.promotion_header2_distance_text)).getText().toString());
		long left = shown();
		assertTrue("shown " + left, Math.abs(left - (1893456000L - System.currentTimeMillis() / 1000)) <= 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(left - 3, shown());

		((View) inHeaders(list, R.id.promotion_header2_layout).getParent()).performClick();
		Intent sale = next(screen, PromotionDetail.class);
		assertEquals("11", sale.getStringExtra("tid"));
		assertEquals("1", sale.getStringExtra("type"));
	}

	/** The countdown shown, in seconds. */
	private long shown() {
		return Long.parseLong(((TextView) inHeaders(list, R.id.promotion_header2_daohour)).getText().toString()) * 3600
				+ Long.parseLong(((TextView) inHeaders(list, R.id.promotion_header2_daomin)).getText().toString()) * 60
				+ Long.parseLong(((TextView) inHeaders(list, R.id.promotion_header2_daomill)).getText().toString());
	}
}
