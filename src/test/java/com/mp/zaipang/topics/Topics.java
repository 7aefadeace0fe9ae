package com.mp.zaipang.topics;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;

import stubserver.State;
import stubserver.StubServer;

/** Topic data that other clients have put on the stub server, and small helpers of the topic tests. */
class Topics {

	/** Adds a topic of the user with its opening post at dateline; returns its tid. */
	static String addTopic(String uid, String subject, long dateline) {
		State state = StubServer.state();
		synchronized (state) {
			String tid = state.nextTid();
			state.add("topics", "tid", tid, "fid", "2", "subject", subject, "author", username(uid), "authorid", uid,
					"dateline", String.valueOf(dateline));
			addPost(tid, "1", uid, subject, dateline);
			return tid;
		}
	}

	/** Adds a text reply of the user; returns its pid. */
	static String addReply(String tid, String uid, String message, long dateline) {
		return addPost(tid, "0", uid, message, dateline);
	}

	private static String addPost(String tid, String first, String uid, String message, long dateline) {
		State state = StubServer.state();
		synchronized (state) {
			String pid = state.nextId("pid", "posts");
			state.add("posts", "pid", pid, "tid", tid, "first", first, "author", username(uid), "authorid", uid,
					"dateline", String.valueOf(dateline), "message", message, "messageempty", "0", "attachments", "[]");
			return pid;
		}
	}

	private static String username(String uid) {
		return StubServer.state().find("users", "uid", uid).get("username");
	}

	/** Lets the main looper run a few frames (layout after a scroll or a data change). */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
