/*
 * The base for one remote call. Subclasses name the method and perform it. Callers register
 * listeners and read the value from the public result field once they are notified.
 */
package net.quavivan.couponperks;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public abstract class SOAPRequest<Result>
{
	public Map<String,Object> parameters;
	public Result result;
	/**
	 * A HashSet, so a listener added twice is notified once, and the order of notification is not
	 * fixed.
	 */
	protected HashSet<OnSOAPRequestFinishListener> onSOAPRequestFinishListeners = new HashSet<OnSOAPRequestFinishListener>();

	public abstract Result makeSOAPRequest();
	public abstract String getMethodName();

	public void addOnSOAPRequestFinishListener(OnSOAPRequestFinishListener listener)
	{
		onSOAPRequestFinishListeners.add(listener);
	}

	protected void notifyOnSOAPRequestFinishListeners()
	{
		Iterator<OnSOAPRequestFinishListener> iterator = onSOAPRequestFinishListeners.iterator();

		while (iterator.hasNext())
			iterator.next().onSOAPRequestFinish(this);
	}
}
