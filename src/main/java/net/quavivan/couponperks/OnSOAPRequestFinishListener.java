/*
 * Gets the finished request itself, so the listener reads its result field from it.
 */
package net.quavivan.couponperks;

public interface OnSOAPRequestFinishListener<T>
{
	void onSOAPRequestFinish(SOAPRequest<T> soapRequest);
}
