/*
 * Shared helpers for the app tests. waitFor polls a condition while advancing the main looper.
 * startMain builds the coupon list and waits out its progress dialog. row and rows read what the
 * list's adapter produces.
 */
package net.quavivan.couponperks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.quavivan.nichols.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.CouponService;

// Starts the service stand-in once and the app's coupon list from a clean CouponManager.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	@Before
	public void startService() throws Exception
	{
		// CouponService.start returns at once once a server exists, so later tests reuse the
		// running server.
		CouponService.start(RuntimeEnvironment.getApplication().getString(R.string.private_key));
		// Drops any shared instance an earlier test may have left.
		CouponManager.sharedInstance = null;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is twenty seconds away. Each pass sleeps 20 ms of real time so background
		// threads can progress, then idles the main looper for 20 ms so the work they post back,
		// such as onPostExecute, runs.
		long end = System.currentTimeMillis() + 20000;

		while (!condition.getAsBoolean())
		{
			// Fails the test once the deadline passes instead of looping forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static MainActivity startMain() throws InterruptedException
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity._progressDialog == null);
		return activity;
	}

	// A row as the list's adapter builds it.
	static View row(MainActivity activity, int position)
	{
		return activity.couponTableLayout.getAdapter().getView(position, null, activity.couponTableLayout);
	}

	static String text(View view)
	{
		return ((TextView)view).getText().toString();
	}

	// The short descriptions of the rows that the list shows, in order.
	static List<String> rows(MainActivity activity)
	{
		ListAdapter adapter = activity.couponTableLayout.getAdapter();
		List<String> rows = new ArrayList<String>();

		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(((Coupon)adapter.getItem(i)).shortDescription);

		return rows;
	}
}
