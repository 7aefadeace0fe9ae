/*
 * Part of the stand-in for the app's PHP backend: the order area (order forms and orders, the payment
 * gateway pages, my orders, vouchers and coupons: forum.php?mod=threadorder, api/paykydt/*,
 * home.php?mod=space order and coupon lists).
 */
package stubserver;

public class OrderApi {

	public static void register(StubServer s) {
	}
}
