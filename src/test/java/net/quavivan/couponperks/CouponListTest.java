/*
 * Checks the coupon list built from the CouponService catalogue with no card stored. It covers
 * which coupons show and in what order, one load listener after recreation, refresh without
 * duplicates, case-insensitive search, and a new CouponManager reading the cache.
 */
package net.quavivan.couponperks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.quavivan.nichols.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CouponListTest extends AppTest
{
	/**
	 * The active coupons in display order. The empty-search test shows Cereal as the coupon left
	 * out here.
	 */
	static final List<String> ACTIVE = Arrays.asList("Coffee: $1 off", "Bread: buy one, get one free", "Milk: 50 cents off", "Cheese: 75 cents off");

	@Test
	public void startShowsActiveCouponsNoExpiryFirstThenSoonest() throws Exception
	{
		MainActivity activity = startMain();

		assertEquals(ACTIVE, rows(activity));
		assertEquals("Total: 4", text(activity.findViewById(R.id.totalView)));
		assertTrue(text(activity.findViewById(R.id.lastUpdatedView)).startsWith("Last Refresh: "));
		// The progress dialog from the load must be dismissed by now.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void recreatedListLeavesNoListenerBehind() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> controller.get()._progressDialog == null);
		controller.recreate();
		waitFor(() -> controller.get()._progressDialog == null);

		// Exactly one listener remains after the activity is rebuilt, so the destroyed activity's
		// registration is gone.
		assertEquals(1, CouponManager.getInstance().onCouponsLoadListeners.size());
	}

	@Test
	public void refreshLoadsTheSameCouponsOnce() throws Exception
	{
		MainActivity activity = startMain();

		activity.refreshButton.performClick();
		waitFor(() -> activity._progressDialog == null);

		// The rows must equal ACTIVE exactly, so coupons added again by the second load would fail
		// here.
		assertEquals(ACTIVE, rows(activity));
	}

	@Test
	public void searchIgnoresCaseAndEmptySearchShowsExpiredToo() throws Exception
	{
		MainActivity activity = startMain();

		activity.searchField.setText("OFF");
		activity.findViewById(R.id.searchButton).performClick();
		// The uppercase OFF matches the lowercase "off" in three descriptions.
		assertEquals(Arrays.asList("Coffee: $1 off", "Milk: 50 cents off", "Cheese: 75 cents off"), rows(activity));

		activity.searchField.setText("");
		activity.findViewById(R.id.searchButton).performClick();
		// An empty search lists every coupon, Cereal included, in its place in the order.
		assertEquals(Arrays.asList("Coffee: $1 off", "Cereal: 2 boxes for $5", "Bread: buy one, get one free", "Milk: 50 cents off", "Cheese: 75 cents off"), rows(activity));
	}

	@Test
	public void newManagerReadsLoadedCouponsFromCache() throws Exception
	{
		startMain();

		// All five IDs must be present straight after construction, before any wait.
		assertEquals(Set.of(101, 102, 103, 104, 105), new CouponManager().coupons.keySet());
	}
}
