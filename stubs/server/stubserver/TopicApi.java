/*
 * Part of the stand-in for the app's PHP backend: the topic area (topic list, new topics, replies,
 * post view, image uploads, my topics: forum.php?mod=threadbanritopiclist|post|misc|threaddeletecp,
 * misc.php upload).
 * Topics live in "topics" (tid, fid, subject, author, authorid, dateline), their posts in "posts"
 * (pid, tid, first, author, authorid, dateline, message, messageempty, attachments [{aid, url}]),
 * uploaded pictures in "attachments" (aid, uid, tid, pid, filepath, filename, filesize, width) and
 * each user's last read post of a topic in "topicreads" (uid, tid, pid).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class TopicApi {

	/** Topics per page of a list; replies per page of a topic. */
	static final int PAGE = 10;
	/** The topic forum. */
	static final String FID = "2";
	/** Where forum pictures are kept in files; uploadios answers the path below it. */
	static final String ATTACHDIR = "data/attachment/forum/";

	public static void register(StubServer s) {
		// the topic list, latest activity first
		s.route("forum.php?mod=threadbanritopiclist", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				return topicList(req, StubServer.state().table("topics"));
			}
		});
		// deletes a topic of the logged-in author with its posts and pictures
		s.route("forum.php?mod=threaddeletecp", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				State state = StubServer.state();
				String tid = req.get("tid");
				Map<String, String> topic = state.find("topics", "tid", tid);
				if (!req.get("op").equals("delete") || req.uid() == null || !req.formhashOk() || topic == null
						|| !req.uid().equals(topic.get("authorid"))) {
					return StubServer.data("success", "0");
				}
				for (Map<String, String> a : state.select("attachments", "tid", tid)) state.files.remove(ATTACHDIR + a.get("filepath"));
				state.remove("attachments", "tid", tid);
				state.remove("posts", "tid", tid);
				state.remove("topicreads", "tid", tid);
				state.remove("topics", "tid", tid);
				return StubServer.data("success", "1");
			}
		});
		// newthread / reply: GET = the form's hidden fields, POST with topicsubmit / replysubmit = the post
		s.route("forum.php?mod=post", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				if (req.get("action").equals("newthread")) {
					if (req.get("topicsubmit").equals("yes")) return newThread(req);
					return StubServer.data("formhash", req.formhash(), "posttime", State.now(), "fid", FID);
				}
				if (req.get("action").equals("reply")) {
					if (req.get("replysubmit").equals("yes")) return reply(req);
					Map<String, String> quoted = StubServer.state().find("posts", "tid", req.get("tid"), "pid", req.get("reppost"));
					return StubServer.data("formhash", req.formhash(), "posttime", State.now(),
							"noticeauthor", quoted == null ? "" : quoted.get("authorid"),
							"noticetrimstr", quoted == null ? "" : "[quote]" + quoted.get("author") + ": " + quoted.get("message") + "[/quote]",
							"noticeauthormsg", quoted == null ? "" : quoted.get("message"),
							"reppid", quoted == null ? "" : quoted.get("pid"),
							"reppost", quoted == null ? "" : quoted.get("pid"));
				}
				return null;
			}
		});
		// postview: one post of a topic ({} when there is none)
		s.route("forum.php?mod=misc", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				if (!req.get("action").equals("postview")) return null;
				Map<String, String> post = StubServer.state().find("posts", "tid", req.get("tid"), "pid", req.get("pid"));
				if (post == null) return StubServer.data("newreplydata", new LinkedHashMap<String, String>());
				markRead(req.uid(), post.get("tid"), post.get("pid"));
				return StubServer.data("newreplydata", postData(post));
			}
		});
		// a picture upload: the file is stored and served under ATTACHDIR; first line {"status","filepath"}
		s.route("misc.php?mod=uploadios", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				StubServer.Part file = req.files.get("file");
				if (req.uid() == null || file == null || file.bytes.length == 0) return StubServer.obj("status", "0", "filepath", "");
				int dot = file.filename.lastIndexOf('.');
				String filepath = State.time(State.now(), "yyyyMM/dd/") + StubServer.hex(16) + (dot < 0 ? ".jpg" : file.filename.substring(dot).toLowerCase());
				StubServer.state().files.put(ATTACHDIR + filepath, file.bytes);
				StubServer.state().add("attachments", "aid", "", "uid", req.uid(), "tid", "0", "pid", "0", "filepath", filepath,
						"filename", file.filename, "filesize", String.valueOf(file.bytes.length), "width", "");
				return StubServer.obj("status", "1", "filepath", filepath);
			}
		});
		// makes an attachment of the uploader's stored file: top-level {"aid"} ("0" when there is none)
		s.route("misc.php?mod=swfupload", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				if (!req.get("operation").equals("upload")) return null;
				State state = StubServer.state();
				Map<String, String> a = req.uid() == null ? null
						: state.find("attachments", "filepath", req.post("attachment"), "uid", req.uid(), "aid", "");
				if (a == null) return StubServer.obj("aid", "0");
				a.put("aid", state.nextId("aid", "attachments"));
				a.put("filename", req.post("filename"));
				a.put("filesize", req.post("filesize"));
				a.put("width", req.post("width"));
				return StubServer.obj("aid", a.get("aid"));
			}
		});
	}

	/** forum.php?mod=viewthread of a topic: the opening post and a page of replies, newest first. */
	public static Object viewthread(StubServer.Req req, Map<String, String> topic) {
		String tid = topic.get("tid");
		List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
		Map<String, String> first = null;
		for (Map<String, String> p : posts(tid)) {
			if (p.get("first").equals("1")) {
				first = p;
			} else {
				replies.add(0, p);
			}
		}
		int page = page(req);
		List<Object> details = new ArrayList<Object>();
		if (page == 1 && first != null) details.add(postData(first));
		for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, replies.size()); i++) details.add(postData(replies.get(i)));
		Map<String, String> newest = replies.isEmpty() ? first : replies.get(0);
		if (newest != null) markRead(req.uid(), tid, newest.get("pid"));
		return StubServer.data("tid", tid, "formhash", req.formhash(), "nextpage", page * PAGE < replies.size() ? "1" : "0",
				"fid", topic.get("fid"), "authorid", topic.get("authorid"), "author", topic.get("author"),
				"dateline", when(topic.get("dateline")), "subject", topic.get("subject"), "details", details);
	}

	/** home.php?mod=space&do=threadtopic: the logged-in user's topics, as the topic list. */
	public static Object space(StubServer.Req req) {
		String uid = req.uid();
		return topicList(req, uid == null ? new ArrayList<Map<String, String>>() : StubServer.state().select("topics", "authorid", uid));
	}

	private static Object topicList(StubServer.Req req, List<Map<String, String>> topics) {
		List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(topics);
		Collections.sort(sorted, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				int c = Long.compare(State.number(lastDateline(b)), State.number(lastDateline(a)));
				return c != 0 ? c : Long.compare(State.number(b.get("tid")), State.number(a.get("tid")));
			}
		});
		int page = page(req);
		List<Object> list = new ArrayList<Object>();
		for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, sorted.size()); i++) {
			Map<String, String> t = sorted.get(i);
			List<Map<String, String>> posts = posts(t.get("tid"));
			list.add(StubServer.obj("tid", t.get("tid"), "subject", t.get("subject"), "author", t.get("author"),
					"authorid", t.get("authorid"), "dateline", when(lastDateline(t)),
					"lastmessage", posts.isEmpty() ? "" : posts.get(posts.size() - 1).get("message"),
					"unread", unread(req.uid(), t.get("tid"), posts)));
		}
		return StubServer.data("formhash", req.formhash(), "nextpage", page * PAGE < sorted.size() ? "1" : "0", "list", list);
	}

	private static Object newThread(StubServer.Req req) {
		State state = StubServer.state();
		String uid = req.uid();
		String subject = req.post("subject").trim();
		if (uid == null || !req.formhashOk() || !req.param("fid").equals(FID) || subject.isEmpty()) {
			return StubServer.data("success", "0", "tid", "");
		}
		Map<String, String> user = state.find("users", "uid", uid);
		String tid = state.nextTid();
		state.add("topics", "tid", tid, "fid", FID, "subject", html(subject), "author", user.get("username"), "authorid", uid,
				"dateline", State.now());
		addPost(tid, "1", user, req.post("message"), null);
		return StubServer.data("success", "1", "tid", tid);
	}

	private static Object reply(StubServer.Req req) {
		State state = StubServer.state();
		String uid = req.uid();
		String tid = req.get("tid");
		if (uid == null || !req.formhashOk() || state.find("topics", "tid", tid) == null) return StubServer.data("success", "0");
		Map<String, String> attachment = null;
		if (!req.post("attachnew_app").isEmpty()) {
			attachment = state.find("attachments", "aid", req.post("attachnew_app"), "uid", uid, "pid", "0");
			if (attachment == null) return StubServer.data("success", "0");
		} else if (req.post("message").trim().isEmpty()) {
			return StubServer.data("success", "0");
		}
		Map<String, String> post = addPost(tid, "0", state.find("users", "uid", uid), req.post("message"), attachment);
		markRead(uid, tid, post.get("pid"));
		return StubServer.data("success", "1", "tid", tid, "pid", post.get("pid"), "newreplydata", postData(post));
	}

	/** Adds a post (an image post when attachment is not null, which then belongs to it). */
	private static Map<String, String> addPost(String tid, String first, Map<String, String> user, String message,
			Map<String, String> attachment) {
		State state = StubServer.state();
		String pid = state.nextId("pid", "posts");
		JSONArray attachments = new JSONArray();
		if (attachment != null) {
			attachment.put("tid", tid);
			attachment.put("pid", pid);
			attachments.put(StubServer.obj("aid", attachment.get("aid"), "url", ATTACHDIR + attachment.get("filepath")));
		}
		return state.add("posts", "pid", pid, "tid", tid, "first", first, "author", user.get("username"), "authorid", user.get("uid"),
				"dateline", State.now(), "message", html(message), "messageempty", attachment == null ? "0" : "1",
				"attachments", attachments.toString());
	}

	private static Map<String, Object> postData(Map<String, String> post) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "pid", "tid", "message", "author", "authorid", "messageempty" }) m.put(k, post.get(k));
		m.put("dateline", when(post.get("dateline")));
		m.put("attachments", State.array(post, "attachments"));
		return m;
	}

	/** The posts of a topic by pid. */
	private static List<Map<String, String>> posts(String tid) {
		List<Map<String, String>> posts = StubServer.state().select("posts", "tid", tid);
		Collections.sort(posts, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Long.compare(State.number(a.get("pid")), State.number(b.get("pid")));
			}
		});
		return posts;
	}

	private static String lastDateline(Map<String, String> topic) {
		List<Map<String, String>> posts = posts(topic.get("tid"));
		return posts.isEmpty() ? topic.get("dateline") : posts.get(posts.size() - 1).get("dateline");
	}

	/** "1" when someone else posted in the topic after the last post that the user has read. */
	private static String unread(String uid, String tid, List<Map<String, String>> posts) {
		if (uid == null) return "0";
		Map<String, String> read = StubServer.state().find("topicreads", "uid", uid, "tid", tid);
		long seen = read == null ? 0 : State.number(read.get("pid"));
		for (Map<String, String> p : posts) {
			if (!uid.equals(p.get("authorid")) && State.number(p.get("pid")) > seen) return "1";
		}
		return "0";
	}

	private static void markRead(String uid, String tid, String pid) {
		if (uid == null) return;
		Map<String, String> read = StubServer.state().find("topicreads", "uid", uid, "tid", tid);
		if (read == null) {
			StubServer.state().add("topicreads", "uid", uid, "tid", tid, "pid", pid);
		} else if (State.number(pid) > State.number(read.get("pid"))) {
			read.put("pid", pid);
		}
	}

	private static int page(StubServer.Req req) {
		return (int) Math.max(1, State.number(req.get("page")));
	}

	/** A time as the forum shows it: "N秒前", "N分钟前", "N小时前", else the date. */
	static String when(String dateline) {
		long ago = State.number(State.now()) - State.number(dateline);
		if (ago < 60) return Math.max(ago, 1) + "秒前";
		if (ago < 3600) return ago / 60 + "分钟前";
		if (ago < 86400) return ago / 3600 + "小时前";
		return State.time(dateline, "yyyy-MM-dd HH:mm");
	}

	/** Text as the forum stores it for display as HTML. */
	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
