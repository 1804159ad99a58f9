/*
 * Opens a URL's stream in the background and hands the task to each registered listener. Each
 * listener reads the stream through getResult.
 */
package net.quavivan.couponperks;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

public class URLConnectionTask extends AsyncTask<URL,Void,InputStream>
{
	public Object userInfo;
	protected InputStream result;
	protected HashSet<OnURLConnectionTaskFinishListener> onURLConnectionTaskFinishListeners = new HashSet<OnURLConnectionTaskFinishListener>();

	public void addOnURLConnectionTaskFinishListener(OnURLConnectionTaskFinishListener listener)
	{
		onURLConnectionTaskFinishListeners.add(listener);
	}

	public InputStream getResult()
	{
		return result;
	}

	// The listeners are told on this background thread, since they read the stream.
	@Override
	protected InputStream doInBackground(URL... urls)
	{
		try
		{
			// Only the first URL is opened.
			result = urls[0].openStream();
		}
		catch (IOException e)
		{
			// A failed open leaves the result null, but the listeners are still notified, so each
			// one has to check for null.
			result = null;
		}

		Iterator<OnURLConnectionTaskFinishListener> iterator = onURLConnectionTaskFinishListeners.iterator();

		while (iterator.hasNext())
			iterator.next().onURLConnectionTaskFinish(this);

		return result;
	}
}
