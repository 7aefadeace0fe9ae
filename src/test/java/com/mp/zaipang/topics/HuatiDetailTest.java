/*
 * Tests the topic detail screen against the stub server and its relay: `open()` builds
 * `HuatiDetail` through a controller kept in fields, and waits for both the first page of replies
 * and the relay connection. `rows()`, `messages()` and `lastRow()` then read the adapter's backing
 * list, so `open()` must run before them. `Pictures` stands in for the media store so the album
 * can list a file written to the cache. `pick()` fills the app's shared selection list the way the
 * album does. Tests that stop the server restart it in `finally` and destroy the controller,
 * because the server and the static selection list outlive each test.
 */
package com.mp.zaipang.topics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.HuatiDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.adapter.HuatiDetailAdapter;
import com.mp.zaipang.uploadimage.AlbumActivity;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.websocket.WebSocketConnection;

import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HuatiDetailTest {

	/** The device's media store, holding the pictures of the album. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static so the test can set the cursor before Robolectric creates the provider; every
		 * query, whatever its arguments, returns these same rows.
		 */
		static MatrixCursor rows;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private ActivityController<HuatiDetail> controller;
	private ListView list;

	private HuatiDetail open(String tid) {
		controller = Robolectric.buildActivity(HuatiDetail.class, new Intent().putExtra("tid", tid)).setup();
		list = (ListView) controller.get().findViewById(R.id.huati_detail_listview);
		// The screen loads replies and connects to the relay independently; tests that post or
		// listen need both done.
		TestSupport.waitFor(() -> TestSupport.adapter(list) != null && TestSupport.relayConnection(controller.get()).isConnected(),
				"the topic and its relay connection");
		return controller.get();
	}

	private List<Map<String, String>> rows() {
		// The adapter's own list is read, so rows added before any server round trip are seen too.
		return ((HuatiDetailAdapter) TestSupport.adapter(list)).mList;
	}

	private List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (Map<String, String> row : rows()) messages.add(row.get("message"));
		return messages;
	}

	private Map<String, String> lastRow() {
		return rows().get(rows().size() - 1);
	}

	@Test
	public void readsPagesOfRepliesAndShowsARelayedPost() throws Exception {
		TestSupport.loginSeededUser1();
		long t = Topics.now() - 3600;
		String tid = Topics.addTopic("2", "老街美食", t);
		// Twelve replies alternate authors: even indices by user `"2"`, odd by user `"1"`, a
		// minute apart, so 回复11 is the newest.
		for (int i = 0; i < 12; i++) Topics.addReply(tid, i % 2 == 0 ? "2" : "1", "回复" + i, t + 60 * (i + 1));
		HuatiDetail detail = open(tid);

		assertEquals("老街美食", ((TextView) detail.findViewById(R.id.huati_detail_title)).getText().toString());
		// The first page holds the 10 newest replies, oldest first, so 回复0 and 回复1 are left for
		// the next page.
		assertEquals(Arrays.asList("回复2", "回复3", "回复4", "回复5", "回复6", "回复7", "回复8", "回复9", "回复10", "回复11"), messages());
		View more = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list).findViewById(R.id.loding_more_text);
		assertEquals(View.VISIBLE, more.getVisibility());
		// 李明's own reply on the right, 王芳's on the left
		HuatiDetailAdapter adapter = TestSupport.adapter(list);
		// Row 1 is 回复3, written by the logged-in user 1, so it uses the right-hand layout; row 0
		// is 回复2 by user 2, so it uses the left-hand layout.
		assertEquals(View.VISIBLE, adapter.getView(1, null, list).findViewById(R.id.huati_detail_item_layout2).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(0, null, list).findViewById(R.id.huati_detail_item_layout1).getVisibility());

		// scrolled to the top: the older page goes above
		list.setSelection(0);
		Topics.settle();
		// The scroll listener is called directly because Robolectric does not emit idle scroll
		// events; loading only happens with the list at its top.
		detail.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> rows().size() == 12, "the older page");
		assertEquals(Arrays.asList("回复0", "回复1"), messages().subList(0, 2));
		// Once every reply is loaded, the load-more header is hidden.
		assertEquals(View.GONE, more.getVisibility());

		// another client posts and announces it; a frame about another topic is not for this screen
		List<String> frames = new ArrayList<String>();
		WebSocketConnection other = TestSupport.relayClient(frames);
		String pid = Topics.addReply(tid, "2", "我也到了", Topics.now());
		// The first frame names topic 51, a different topic from this one, and must be ignored;
		// only the second adds a row.
		other.sendTextMessage("##MPAPP##|post|51|" + pid);
		other.sendTextMessage("##MPAPP##|post|" + tid + "|" + pid);
		TestSupport.waitFor(() -> rows().size() == 13, "the relayed post");
		assertEquals("我也到了", lastRow().get("message"));
		TestSupport.waitForAsyncTasks();
		// After all async work settles, the count is still 13, which shows the frame for the other
		// topic added nothing later.
		assertEquals(13, rows().size());
		other.disconnect();
		controller.pause().stop().destroy();
	}

	@Test
	public void textReplyIsHeldAndAnnounced() throws Exception {
		TestSupport.loginSeededUser1();
		String tid = Topics.addTopic("2", "今晚吃什么", Topics.now() - 600);
		HuatiDetail detail = open(tid);
		List<String> frames = new ArrayList<String>();
		WebSocketConnection other = TestSupport.relayClient(frames);

		EditText edit = (EditText) detail.findViewById(R.id.huati_detail_edit);
		edit.setText("烧烤吧");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The reply is shown at once, before the server answers.
		assertEquals("烧烤吧", lastRow().get("message"));
		TestSupport.waitFor(() -> !frames.isEmpty(), "the announcement");

		Map<String, String> post = StubServer.state().find("posts", "tid", tid, "message", "烧烤吧");
		assertEquals("1", post.get("authorid"));
		// The relay announcement carries the topic id and the new post id.
		assertEquals("##MPAPP##|post|" + tid + "|" + post.get("pid"), frames.get(0));
		assertEquals(tid, lastRow().get("tid"));
		assertEquals("", edit.getText().toString());
		other.disconnect();
		controller.pause().stop().destroy();
	}

	@Test
	public void pictureReplyFromTheAlbumIsUploadedAndShown() throws Exception {
		TestSupport.loginSeededUser1();
		byte[] png = StubServer.placeholder("a picture").bytes;
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0001.png");
		Files.write(picture.toPath(), png);
		Pictures.rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.SIZE });
		Pictures.rows.addRow(new Object[] { picture.getPath(), "IMG_0001.png", (long) png.length });
		Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
		String tid = Topics.addTopic("2", "晒晒今天的晚饭", Topics.now() - 600);
		HuatiDetail detail = open(tid);

		detail.findViewById(R.id.huati_detail_image).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		// Pausing before the album starts mirrors the detail screen going to the background; the
		// `resume` below is what lets it take up the pick.
		controller.pause();
		AlbumActivity album = (AlbumActivity) TestSupport.start(intent);
		GridView grid = (GridView) album.findViewById(R.id.album_gridview);
		TestSupport.waitFor(() -> grid.getChildCount() == 1, "the album");
		// Tapping the only picture picks it and closes the album.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(album.isFinishing());
		controller.resume();
		// Until the upload finishes, the new row points at the local file path.
		assertEquals(picture.getPath(), lastRow().get("attachthumburl"));

		// The row's URL is swapped for the server one once the upload answers.
		TestSupport.waitFor(() -> lastRow().get("attachthumburl").startsWith(CommonUtil.SERVER_IP), "the uploaded picture");
		Map<String, String> post = StubServer.state().find("posts", "tid", tid, "messageempty", "1");
		String url = State.array(post, "attachments").getJSONObject(0).getString("url");
		// The stub server stored exactly the bytes written to the local file under the attachment
		// URL.
		assertArrayEquals(png, StubServer.state().files.get(url));
		assertEquals(CommonUtil.SERVER_IP + url, lastRow().get("attachthumburl"));
		View row = ((HuatiDetailAdapter) TestSupport.adapter(list)).getView(rows().size() - 1, null, list);
		View image = row.findViewById(R.id.huati_detail_item_image2);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The image view's tag holds the URL it was asked to load.
		assertEquals(CommonUtil.SERVER_IP + url, image.getTag());
		controller.pause().stop().destroy();
	}

	@Test
	public void replyNeedsTextAndAnExistingTopic() throws Exception {
		TestSupport.loginSeededUser1();
		String tid = Topics.addTopic("2", "很快会删除的话题", Topics.now() - 600);
		HuatiDetail detail = open(tid);
		EditText edit = (EditText) detail.findViewById(R.id.huati_detail_edit);
		edit.setText(" ");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// A reply of only spaces is refused locally and no row is added.
		assertEquals("请输入内容后进行发送", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows().size());

		// the topic is deleted on the server meanwhile: the reply is refused
		StubServer.state().remove("topics", "tid", tid);
		edit.setText("还在吗");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		TestSupport.waitForToast("发送失败");
		// Removing the topic on the server makes the send fail, and no post is stored for it.
		assertTrue(StubServer.state().select("posts", "tid", tid, "message", "还在吗").isEmpty());
		StubServer.state().remove("posts", "tid", tid);
		controller.pause().stop().destroy();
	}

	/** The album's pick, as AlbumActivity hands it back. */
	private static void pick(File picture) {
		Map<String, Object> image = new HashMap<String, Object>();
		image.put("path", picture.getPath());
		image.put("name", picture.getName());
		image.put("size", String.valueOf(picture.length()));
		// `mSelectedImage` is static in `MyApplication`, so a test that picks must make sure the
		// list is emptied before it ends.
		MyApplication.mSelectedImage.add(image);
	}

	@Test
	public void pictureThatFailsToUploadIsNotSentAsTheLastText() throws Exception {
		TestSupport.loginSeededUser1();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0002.png");
		Files.write(picture.toPath(), StubServer.placeholder("another picture").bytes);
		String tid = Topics.addTopic("2", "发图试试", Topics.now() - 600);
		HuatiDetail detail = open(tid);
		EditText edit = (EditText) detail.findViewById(R.id.huati_detail_edit);
		edit.setText("先说一句");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// A text reply is sent first so the screen has a last text that a failed picture upload
		// could resend.
		TestSupport.waitFor(() -> tid.equals(lastRow().get("tid")), "the text reply");

		// the server is unreachable while the picture uploads, and back right after
		pick(picture);
		StubServer.stop();
		try {
			controller.pause().resume();
			// `pause().resume()` starts the upload of the picked image; the loop polls up to 300 ×
			// 50 ms = 15 s for the list to be emptied while the server is down.
			for (int i = 0; i < 300 && !MyApplication.mSelectedImage.isEmpty(); i++) Thread.sleep(50);
		} finally {
			TestSupport.startServer();
		}
		TestSupport.waitForToast("发送失败");
		TestSupport.waitForAsyncTasks();
		// Exactly one post with the text exists, so the failed upload did not send that text
		// again.
		assertEquals(1, StubServer.state().select("posts", "tid", tid, "message", "先说一句").size());
		controller.pause().stop().destroy();
	}

	@Test
	public void withTheFirstLoadFailedReplyAndPictureDoNothing() throws Exception {
		TestSupport.loginSeededUser1();
		String tid = Topics.addTopic("2", "断网时打开的话题", Topics.now() - 600);
		StubServer.stop();
		try {
			controller = Robolectric.buildActivity(HuatiDetail.class, new Intent().putExtra("tid", tid)).setup();
			// With the server down during setup, the first load fails with the network toast.
			TestSupport.waitForToast("网络不可用，请检查网络设置");
		} finally {
			TestSupport.startServer();
		}
		EditText edit = (EditText) controller.get().findViewById(R.id.huati_detail_edit);
		edit.setText("有人吗");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		pick(new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0003.png"));
		controller.pause().resume();
		TestSupport.waitForAsyncTasks();
		// After a failed first load, sending does nothing, so the text stays in the field and
		// nothing reaches the server.
		assertEquals("有人吗", edit.getText().toString());
		assertTrue(StubServer.state().select("posts", "tid", tid, "message", "有人吗").isEmpty());
		// The pick was never consumed, so it is cleared here to keep it from leaking into other
		// tests.
		MyApplication.mSelectedImage.clear();
		controller.pause().stop().destroy();
	}

	@Test
	public void screenLeftWhileTheRelayIsDownStaysDisconnected() throws Exception {
		TestSupport.loginSeededUser1();
		HuatiDetail detail = open(Topics.addTopic("2", "中继断了", Topics.now() - 600));
		WebSocketConnection relay = TestSupport.relayConnection(detail);
		StubServer.stop();
		try {
			TestSupport.waitFor(() -> !relay.isConnected(), "the relay to drop");
			// The screen is destroyed while its relay is down, before the server comes back.
			controller.pause().stop().destroy();
		} finally {
			TestSupport.startServer();
		}
		for (int i = 0; i < 10; i++) {
			// Ten rounds of 500 ms of looper time plus a short real sleep give any scheduled
			// reconnect about 5 s to fire; the relay must still be disconnected afterwards.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(100);
		}
		assertFalse(relay.isConnected());
	}
}
