/*
 * Runs a request's call off the main thread and stores the value in the request's result field.
 * The request's listeners are then notified on the main thread.
 */
package net.quavivan.couponperks;

import android.os.AsyncTask;

public class SOAPRequestTask<Result> extends AsyncTask<SOAPRequest<Result>,Void,SOAPRequest<Result>>
{
	@Override
	protected SOAPRequest<Result> doInBackground(SOAPRequest<Result>... requests)
	{
		// Only the first request passed to execute is run.
		requests[0].result = requests[0].makeSOAPRequest();

		return requests[0];
	}

	@Override
	protected void onPostExecute(SOAPRequest<Result> request)
	{
		request.notifyOnSOAPRequestFinishListeners();
	}
}
