/*
 * Checks coupon images and the coupon screen. Rows load thumbnails in the background or keep a
 * placeholder background. A reused row never shows a late image meant for its former coupon.
 * Tapping a row opens CouponActivity with that coupon, whose screen shows texts, expiry and a
 * scaled image.
 */
package net.quavivan.couponperks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import net.quavivan.nichols.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CouponScreenTest extends AppTest
{
	// Rows as the list shows them: Coffee (its image is missing), Bread, Milk, Cheese.
	static final int COFFEE = 0, BREAD = 1, MILK = 2;

	static int centreColour(Drawable drawable)
	{
		// Any drawable that is not a BitmapDrawable fails the cast. The middle pixel is compared,
		// so a scaled image is judged by colour whatever its size.
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void rowsShowTheirImagesOrKeepThePlaceholder() throws Exception
	{
		MainActivity main = startMain();
		ImageView coffee = (ImageView)row(main, COFFEE).findViewById(R.id.rowThumbnailView);
		ImageView bread = (ImageView)row(main, BREAD).findViewById(R.id.rowThumbnailView);
		ImageView milk = (ImageView)row(main, MILK).findViewById(R.id.rowThumbnailView);
		// Images load asynchronously, so the test waits for both. Coffee has no image, so its view
		// keeps no drawable and only shows its background.
		waitFor(() -> bread.getDrawable() != null && milk.getDrawable() != null);

		assertEquals(Color.rgb(40, 160, 60), centreColour(bread.getDrawable()));
		assertEquals(Color.rgb(220, 40, 40), centreColour(milk.getDrawable()));
		assertNull(coffee.getDrawable());
		assertEquals(Color.rgb(200, 200, 200), centreColour(coffee.getBackground()));
	}

	@Test
	public void recycledRowShowsNoOtherCouponsImage() throws Exception
	{
		MainActivity main = startMain();
		ListAdapter adapter = main.couponTableLayout.getAdapter();
		// Binds a fresh row to Milk, which starts its image load, then at once rebinds the same
		// row to Coffee, as a list does when it recycles views.
		View row = adapter.getView(MILK, null, main.couponTableLayout);
		adapter.getView(COFFEE, row, main.couponTableLayout);
		View breadRow = row(main, BREAD);
		ImageView bread = (ImageView)breadRow.findViewById(R.id.rowThumbnailView);
		waitFor(() -> bread.getDrawable() != null);

		// Milk's image, asked for before the row turned to Coffee, arrived late.
		assertNull(((ImageView)row.findViewById(R.id.rowThumbnailView)).getDrawable());
		// A row that already shows an image must drop it when it is rebound to a coupon without
		// one.
		adapter.getView(COFFEE, breadRow, main.couponTableLayout);
		assertNull(bread.getDrawable());
	}

	static Intent tap(MainActivity main, int position)
	{
		row(main, position).performClick();
		// Robolectric records the started intent instead of opening the activity, so the caller
		// inspects the intent or builds from it.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void tappingARowOpensItsCoupon() throws Exception
	{
		MainActivity main = startMain();
		Intent intent = tap(main, MILK);

		assertEquals(CouponActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(101, ((Coupon)intent.getParcelableExtra(CouponActivity.EXTRA_COUPON)).ID);
	}

	@Test
	public void couponScreenShowsTextsExpiryAndScaledImage() throws Exception
	{
		MainActivity main = startMain();
		Intent milkIntent = tap(main, MILK);
		// Both taps happen before either screen is built, since each getNextStartedActivity call
		// consumes one intent.
		Intent coffeeIntent = tap(main, COFFEE);

		CouponActivity milk = Robolectric.buildActivity(CouponActivity.class, milkIntent).setup().get();
		ImageView image = (ImageView)milk.findViewById(R.id.thumbnailView);
		waitFor(() -> image.getDrawable() != null);

		assertEquals("Milk: 50 cents off", text(milk.findViewById(R.id.titleView)));
		assertEquals("Any gallon of Nichols milk", text(milk.findViewById(R.id.descriptionView)));
		// The expected text uses the device's medium date format, so the check holds in any
		// locale.
		assertEquals("Expires: " + DateFormat.getMediumDateFormat(milk).format(milk.coupon.expirationDate), text(milk.findViewById(R.id.expirationView)));
		assertEquals(image.getMeasuredWidth(), ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth());
		assertEquals(Color.rgb(220, 40, 40), centreColour(image.getDrawable()));

		CouponActivity coffee = Robolectric.buildActivity(CouponActivity.class, coffeeIntent).setup().get();
		// Coffee has no expiry date, so its expiry line is empty.
		assertEquals("", text(coffee.findViewById(R.id.expirationView)));
	}
}
