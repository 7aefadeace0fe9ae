/*
 * Tests the topic list, topic creation and deletion against the stub server. `openList()` builds
 * `Huati` and returns its list through a one-element array, so lambdas can read the list after the
 * method assigns it. `subjects()` reads the adapter's backing list, while `row()` searches only
 * the rows actually on screen, so callers call `Topics.settle()` first. Topics dated in the future
 * are removed afterwards because the stub state is shared with other tests.
 */
package com.mp.zaipang.topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.CreateHuati;
import com.mp.zaipang.Huati;
import com.mp.zaipang.HuatiDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.adapter.HuatiAdapter;
import com.mp.zaipang.user.Login;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HuatiTest {

	private Huati openList(ListView[] list) {
		Huati huati = Robolectric.buildActivity(Huati.class).setup().get();
		list[0] = (ListView) huati.findViewById(R.id.huati_listview);
		TestSupport.waitFor(() -> TestSupport.adapter(list[0]) != null, "the topic list");
		// Settling lays out the list so `row()` can find children on screen.
		Topics.settle();
		return huati;
	}

	private static List<String> subjects(ListView list) {
		List<String> subjects = new ArrayList<String>();
		for (Map<String, String> row : ((HuatiAdapter) TestSupport.adapter(list)).mList) subjects.add(row.get("subject"));
		return subjects;
	}

	/** The row on screen that shows the subject. */
	private static View row(ListView list, String subject) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.huati_item_title);
			if (title != null && title.getText().toString().equals(subject)) return list.getChildAt(i);
		}
		// A topic that is in the adapter but scrolled off screen also lands here.
		throw new AssertionError("no row " + subject + " on screen");
	}

	@Test
	public void browseTopicsPagesRefreshesAndOpensOne() throws Exception {
		TestSupport.loginSeededUser1();
		// Twelve topics at fixed old times, one second apart, sit below the new one; `翻页话题0` is
		// the oldest.
		for (int i = 0; i < 12; i++) Topics.addTopic("2", "翻页话题" + i, 1500000000L + i);
		String tid = Topics.addTopic("2", "新话题", Topics.now());
		ListView[] list = new ListView[1];
		Huati huati = openList(list);

		// The first page holds 10 topics, so the oldest of the 13 is not among them.
		assertEquals(10, subjects(list[0]).size());
		assertFalse(subjects(list[0]).contains("翻页话题0"));
		View newest = row(list[0], "新话题");
		assertEquals("新", ((TextView) newest.findViewById(R.id.huati_item_photo)).getText().toString());
		assertEquals(View.VISIBLE, newest.findViewById(R.id.huati_item_new).getVisibility());

		// scrolled to its end, the list appends the next page, up to the oldest topic
		while (!subjects(list[0]).contains("翻页话题0")) {
			// Other tests may have left topics in the stub state, so the loop runs until the
			// oldest topic appears rather than a fixed number of pages.
			int shown = subjects(list[0]).size();
			list[0].setSelection(list[0].getCount() - 2);
			Topics.settle();
			((AbsListView.OnScrollListener) list[0]).onScrollStateChanged(list[0], AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			TestSupport.waitFor(() -> subjects(list[0]).size() > shown, "the next page");
		}

		// pulled down: page 1 again, with a topic posted meanwhile
		Topics.addTopic("2", "刚发的话题", Topics.now());
		list[0].setSelection(0);
		Topics.settle();
		TestSupport.pullDown(list[0], 400);
		TestSupport.waitFor(() -> subjects(list[0]).get(0).equals("刚发的话题"), "the refreshed list");
		// Pulling down replaces the list with page 1 instead of appending to it, so there are 10
		// rows again.
		assertEquals(10, subjects(list[0]).size());

		Topics.settle();
		newest = row(list[0], "新话题");
		newest.performClick();
		// Clicking a topic clears its new dot at once.
		assertEquals(View.GONE, newest.findViewById(R.id.huati_item_new).getVisibility());
		Intent opened = TestSupport.next(huati, HuatiDetail.class);
		assertEquals(tid, opened.getStringExtra("tid"));

		// read, the topic without replies stays without its dot in the reloaded list
		ActivityController<HuatiDetail> detail = Robolectric.buildActivity(HuatiDetail.class, opened).setup();
		TestSupport.waitFor(() -> TestSupport.adapter((ListView) detail.get().findViewById(R.id.huati_detail_listview)) != null, "the topic");
		detail.pause().stop().destroy();
		List<Map<String, String>> shown = ((HuatiAdapter) TestSupport.adapter(list[0])).mList;
		TestSupport.pullDown(list[0], 400);
		// The reference is compared, so the wait ends when the adapter holds a new list from the
		// reload.
		TestSupport.waitFor(() -> ((HuatiAdapter) TestSupport.adapter(list[0])).mList != shown, "the reloaded list");
		// After the detail screen has been opened, the server reports the topic with an unread
		// count of `"0"`.
		assertEquals("0", ((HuatiAdapter) TestSupport.adapter(list[0])).mList.stream().filter(row -> row.get("tid").equals(tid)).findFirst().get().get("unread"));
	}

	@Test
	public void createdTopicIsHeldAndShownInTheReloadedList() throws Exception {
		TestSupport.loginSeededUser1();
		ListView[] list = new ListView[1];
		Huati huati = openList(list);

		huati.findViewById(R.id.huati_add).performClick();
		Intent intent = shadowOf(huati).getNextStartedActivity();
		CreateHuati create = (CreateHuati) TestSupport.start(intent);
		((EditText) create.findViewById(R.id.create_huati_edit)).setText("周末一起爬山");
		create.findViewById(R.id.create_huati_submit).performClick();
		TestSupport.waitFor(() -> create.isFinishing(), "the topic to be created");

		Map<String, String> topic = StubServer.state().find("topics", "subject", "周末一起爬山");
		assertEquals("1", topic.get("authorid"));
		assertEquals("李明", topic.get("author"));
		// The create screen's result is delivered back to the list by hand; that result is what
		// makes the list reload.
		shadowOf(huati).receiveResult(intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		TestSupport.waitFor(() -> subjects(list[0]).get(0).equals("周末一起爬山"), "the reloaded list");
	}

	@Test
	public void createTopicNeedsALoginAndAName() throws Exception {
		// The server is started but no one logs in, so the add button sends the user to `Login`.
		TestSupport.startServer();
		ListView[] list = new ListView[1];
		Huati huati = openList(list);
		huati.findViewById(R.id.huati_add).performClick();
		TestSupport.next(huati, Login.class);

		CreateHuati create = Robolectric.buildActivity(CreateHuati.class).setup().get();
		EditText name = (EditText) create.findViewById(R.id.create_huati_edit);
		name.setText("  ");
		// A name of only spaces is refused before any request.
		create.findViewById(R.id.create_huati_submit).performClick();
		assertEquals("请输入话题名称", ShadowToast.getTextOfLatestToast());

		// a uid is saved but the server's session has gone: the server refuses the topic
		create.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", "1").commit();
		name.setText("没有会话的话题");
		create.findViewById(R.id.create_huati_submit).performClick();
		TestSupport.waitForToast("创建失败");
		// After the server refuses, the screen stays open so the user can retry.
		assertFalse(create.isFinishing());
		assertNull(StubServer.state().find("topics", "subject", "没有会话的话题"));
	}

	@Test
	public void listWithTheServerDownSaysSo() {
		TestSupport.startServer();
		StubServer.stop();
		try {
			Huati huati = Robolectric.buildActivity(Huati.class).setup().get();
			TestSupport.waitForToast("网络不可用，请检查网络设置");
			// The progress view is hidden after the failed load.
			assertEquals(View.GONE, huati.findViewById(R.id.huati_progress).getVisibility());
		} finally {
			TestSupport.startServer();
		}
	}

	@Test
	public void longPressDeletesOnlyOwnTopic() throws Exception {
		TestSupport.loginSeededUser1();
		// Both topics are dated slightly in the future so they top the list and are on screen;
		// mine comes first.
		String mine = Topics.addTopic("1", "要删除的话题", Topics.now() + 100);
		String others = Topics.addTopic("2", "别人的话题", Topics.now() + 99);
		try {
			ListView[] list = new ListView[1];
			openList(list);

			row(list[0], "别人的话题").performLongClick();
			// A long press on another user's topic opens no dialog.
			assertNull(ShadowDialog.getLatestDialog());

			row(list[0], "要删除的话题").performLongClick();
			assertEquals("确定删除该话题吗", TestSupport.dialogTap(R.id.delete_dialog_ok));
			// The row is dropped from the list right after confirming, before the server answers.
			assertFalse(subjects(list[0]).contains("要删除的话题"));
			TestSupport.waitFor(() -> StubServer.state().find("topics", "tid", mine) == null, "the server to delete it");
			// Deleting a topic on the server also removes its posts.
			assertTrue(StubServer.state().select("posts", "tid", mine).isEmpty());
		} finally {
			// dated in the future, it would stay above the topics that other tests post now
			StubServer.state().remove("topics", "tid", others);
			StubServer.state().remove("posts", "tid", others);
		}
	}
}
