/*
 * Part of the stand-in for the app's PHP backend: the topic area (topic list, new topics, replies,
 * post view, image uploads, my topics: forum.php?mod=threadbanritopiclist|post|misc|threaddeletecp,
 * misc.php upload).
 */
package stubserver;

public class TopicApi {

	public static void register(StubServer s) {
	}
}
