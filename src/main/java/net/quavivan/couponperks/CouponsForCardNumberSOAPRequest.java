/*
 * Reuses the coupon parsing of CouponsSOAPRequest under the GetCouponsForCardNumber method name.
 */
package net.quavivan.couponperks;

public class CouponsForCardNumberSOAPRequest extends CouponsSOAPRequest
{
	@Override
	public String getMethodName()
	{
		return "GetCouponsForCardNumber";
	}
}
