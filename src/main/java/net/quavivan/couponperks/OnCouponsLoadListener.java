/*
 * Callbacks for just before a coupon load starts and for when the loaded collection is ready.
 */
package net.quavivan.couponperks;

import java.util.Collection;

public interface OnCouponsLoadListener
{
	void onCouponsWillLoad();
	void onCouponsLoad(Collection<Coupon> coupons);
}
