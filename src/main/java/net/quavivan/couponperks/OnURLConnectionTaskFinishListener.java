/*
 * Gets the finished task; its getResult gives the opened stream, or null.
 */
package net.quavivan.couponperks;

public interface OnURLConnectionTaskFinishListener
{
	void onURLConnectionTaskFinish(URLConnectionTask task);
}
