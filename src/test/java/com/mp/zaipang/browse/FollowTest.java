/*
 * Tests of following threads and shops as 王芳 (uid 2), who is logged in before each test. Follows
 * are made through the follow buttons of detail screens or through the app's DoFollow task, and
 * the follows screen shows them in tabs by kind, with an edit mode that ticks rows and deletes
 * them. The helpers read the stub server's likes table directly, so tests can wait until a follow
 * or unfollow has reached the server. After each test every like of uid 2 is undone the same way,
 * so each test starts with no follows and with the liketimes put back.
 */
package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.count;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.row;
import static com.mp.zaipang.browse.PromotionDetailTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.DoFollow;
import com.mp.zaipang.user.MyFollowed;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.ViewPagerNoScorll;

import stubserver.StubServer;

/** Following from the detail screens, and the follows list with its edit mode. 王芳 (uid 2) follows nothing in the seed. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

	@Before
	public void login() throws Exception {
		TestSupport.startServer();
		TestSupport.login("13900000002", "654321");
	}

	@After
	public void forget() throws Exception {
		// The tids come from the server's likes table and not from what the test meant to follow,
		// so follows left by a failing test are undone as well.
		List<String> tids = new ArrayList<String>();
		for (Map<String, String> like : StubServer.state().select("likes", "uid", "2")) tids.add(like.get("tid"));
		follow(false, tids.toArray(new String[0]));
	}

	/** Follows or unfollows the threads through the app's own request (DoFollow), so that their liketimes follow. */
	private static void follow(boolean like, String... tids) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// One form hash is read from the follows endpoint and shared by every DoFollow task. The
		// tasks run in the background, and waitForAsyncTasks waits for all of them before
		// returning.
		String formhash = new JSONParser(app).makeHttpRequest(CommonUtil.SERVER_IP + "home.php?mod=space&do=threadshoplike&appflag=1", "GET",
				new ArrayList<NameValuePair>()).getJSONObject("data").getString("formhash");
		for (String tid : tids) new DoFollow(app, tid, formhash, like).execute();
		TestSupport.waitForAsyncTasks();
	}

	private static boolean liked(String tid) {
		return StubServer.state().find("likes", "uid", "2", "tid", tid) != null;
	}

	private static int icon(ImageView v) {
		// Gives the resource id the view's drawable was created from, so the icon can be compared
		// with R.drawable ids.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theFollowButtonOfADetailFollowsAndUnfollows() {
		Activity promotion = open(PromotionDetail.class, "13");
		ImageView follow = promotion.findViewById(R.id.promotion_detail_follow);
		assertEquals(R.drawable.follow, icon(follow));
		follow.performClick();
		TestSupport.waitFor(() -> liked("13"), "the like");
		// liketimes on the thread goes from 0 to 1 with the like and back to "0" with the unlike.
		assertEquals("1", StubServer.state().thread("13").get("liketimes"));
		// A newly opened detail shows the followed icon, so the icon reflects the server's state
		// and not only the button just clicked.
		assertEquals(R.drawable.followed, icon(open(PromotionDetail.class, "13").findViewById(R.id.promotion_detail_follow)));
		follow.performClick();
		TestSupport.waitFor(() -> !liked("13"), "the unlike");
		assertEquals("0", StubServer.state().thread("13").get("liketimes"));

		open(CheckDetail.class, "3").findViewById(R.id.check_detail_follow).performClick();
		TestSupport.waitFor(() -> liked("3"), "the shop's like");
	}

	/** The list of the follows tab whose empty text names the kind. */
	private static ListView tab(MyFollowed screen, String kind) {
		ViewPagerNoScorll pager = screen.findViewById(R.id.my_followed_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView nodata = pager.getChildAt(i).findViewById(R.id.my_order_content_nodata);
			if (nodata.getText().toString().contains(kind)) return pager.getChildAt(i).findViewById(R.id.my_order_content_listview);
		}
		return null;
	}

	private static MyFollowed openFollows() {
		MyFollowed screen = Robolectric.buildActivity(MyFollowed.class).setup().get();
		ListView promotions = tab(screen, "活动");
		// The promotions tab's adapter being set is taken as the sign that the screen's first load
		// has returned.
		TestSupport.waitFor(() -> promotions.getAdapter() != null, "the follows");
		return screen;
	}

	@Test
	public void followsAreListedByKindAndTheTickedOnesDeleted() throws Exception {
		MyFollowed empty = openFollows();
		// With nothing followed, the no-data view next to the promotions list is shown.
		assertEquals(View.VISIBLE, ((View) tab(empty, "活动").getParent()).findViewById(R.id.my_order_content_nodata).getVisibility());

		// Follows promotion 11, commodity 21, room 31 and shop 1. The commodities tab must hold
		// both 21 and 31, which makes its count 2.
		follow(true, "11", "21", "31", "1");
		MyFollowed screen = openFollows();
		ViewPagerNoScorll pager = screen.findViewById(R.id.my_followed_viewpager);
		ListView promotions = tab(screen, "活动"), commodities = tab(screen, "套餐");
		TestSupport.waitFor(() -> count(commodities) == 2, "the followed commodities and rooms");
		assertEquals("双人烧烤套餐", ((TextView) row(promotions, 0).findViewById(R.id.my_followed_item_name)).getText().toString());
		assertEquals("现价 ￥98.00", ((TextView) row(promotions, 0).findViewById(R.id.my_followed_item_price)).getText().toString());
		assertEquals("豪华大床房", ((TextView) row(commodities, 0).findViewById(R.id.my_followed_item_name)).getText().toString());
		row(commodities, 0).performClick();
		Intent room = next(screen, HotelDetail.class);
		assertEquals("31", room.getStringExtra("tid"));

		// edit the first tab: tick 双人烧烤套餐 and delete it
		TextView edit = screen.findViewById(R.id.my_followed_edit);
		edit.performClick();
		// Edit mode switches the button text to 完成. In that mode a row click ticks the row instead
		// of opening a screen.
		assertEquals("完成", edit.getText().toString());
		row(promotions, 0).performClick();
		screen.findViewById(R.id.my_followed_delete).performClick();
		// Delete removes the ticked row from the list at once; the unlike reaches the server
		// later, so it is polled.
		assertEquals(0, count(promotions));
		TestSupport.waitFor(() -> !liked("11"), "the unlike of 11");
		edit.performClick();

		// Page 2 is the shops tab, which is loaded when it is shown.
		pager.setCurrentItem(2);
		ListView shops = tab(screen, "商家");
		TestSupport.waitFor(() -> count(shops) == 1, "the followed shop");
		assertEquals("老街烧烤", ((TextView) row(shops, 0).findViewById(R.id.check_item_name)).getText().toString());
		edit.performClick();
		row(shops, 0).performClick();
		screen.findViewById(R.id.my_followed_delete).performClick();
		TestSupport.waitFor(() -> !liked("1"), "the unlike of the shop");
		// The earlier next call took the HotelDetail intent, so no started activity must remain:
		// the clicks in edit mode opened nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aTabWhoseFirstLoadFailedEditsOnceItLoads() throws Exception {
		follow(true, "21");
		MyFollowed screen;
		StubServer.stop();
		try {
			// The first load fails because the server is stopped; the server is restarted before
			// the tab is refreshed.
			screen = Robolectric.buildActivity(MyFollowed.class).setup().get();
			TestSupport.waitForAsyncTasks();
		} finally {
			TestSupport.startServer();
		}
		((ViewPagerNoScorll) screen.findViewById(R.id.my_followed_viewpager)).setCurrentItem(1);
		ListView commodities = tab(screen, "套餐");
		// After a failed first load, a refresh must fill the tab so that edit and delete work on
		// the loaded row.
		screen.onRefresh();
		TestSupport.waitFor(() -> count(commodities) == 1, "the followed commodity");
		screen.findViewById(R.id.my_followed_edit).performClick();
		row(commodities, 0).performClick();
		screen.findViewById(R.id.my_followed_delete).performClick();
		assertEquals(0, count(commodities));
		TestSupport.waitFor(() -> !liked("21"), "the unlike of 21");
	}
}
