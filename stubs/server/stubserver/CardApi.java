/*
 * Part of the stand-in for the app's PHP backend: the membership card area (card application, bind and
 * unbind, account, trade records, trade password, recharge and withdrawal: member.php?mod=cardapply,
 * api/cardkydt/*, api/paykydt/rechargeurl.php and withdrawalurl.php).
 */
package stubserver;

public class CardApi {

	public static void register(StubServer s) {
	}
}
