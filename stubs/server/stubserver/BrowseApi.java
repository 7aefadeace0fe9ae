/*
 * Part of the stand-in for the app's PHP backend: the browse area (home feed, shop list and search,
 * reservation list, goods, thread details, likes, scanned shop codes: forum.php, search.php,
 * misc.php?mod=threadshopcode).
 */
package stubserver;

public class BrowseApi {

	public static void register(StubServer s) {
	}
}
