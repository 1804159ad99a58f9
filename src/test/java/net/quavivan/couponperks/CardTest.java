/*
 * Drives the card number flow against the CouponService. Helpers open Settings from the list's
 * menu, wait for the first non-progress dialog, and read or preset the stored number. The tests
 * cover refusing malformed and unknown numbers, storing a known card, moving a checked coupon to
 * the selected list, and signing out with an empty number.
 */
package net.quavivan.couponperks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.function.Supplier;

import net.quavivan.nichols.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class CardTest extends AppTest
{
	/**
	 * Both numbers must be among the service's known cards. CARD_WITH_BREAD must already hold the
	 * Bread coupon, as storedCardListsItsSelectedCouponsApart expects.
	 */
	static final String CARD = "41234567890";
	static final String CARD_WITH_BREAD = "5012345678901234";

	// Opens Settings from the coupon list's menu, enters the number and presses Save.
	static SettingsActivity saveInSettings(MainActivity main, String cardNumber)
	{
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		main.onOptionsItemSelected(menu.getItem(0));

		// Robolectric records the intent instead of starting the activity, so the test builds
		// SettingsActivity from that intent itself.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		((EditText)settings.findViewById(R.id.cardNumberField)).setText(cardNumber);
		settings.findViewById(R.id.saveAccountButton).performClick();
		return settings;
	}

	// The first dialog shown since the last reset that is not the list's progress dialog.
	static AlertDialog waitForDialog() throws Exception
	{
		// Progress dialogs are skipped, so the list's loading dialog is never mistaken for the
		// answer.
		Supplier<AlertDialog> dialog = () -> (AlertDialog)ShadowDialog.getShownDialogs().stream().filter(shown -> !(shown instanceof ProgressDialog)).findFirst().orElse(null);
		waitFor(() -> dialog.get() != null);
		return dialog.get();
	}

	static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	static String storedCard()
	{
		// Mode 0 is Context.MODE_PRIVATE. A missing key reads as null, which the tests treat as no
		// stored card.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).getString("card_number", null);
	}

	static void storeCard(String cardNumber)
	{
		// commit writes synchronously, so the value is in place before startMain creates the
		// activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("card_number", cardNumber).commit();
	}

	@Test
	public void settingsRefusesMalformedNumbersItself() throws Exception
	{
		MainActivity main = startMain();

		// Each pair is an input and the word the message uses: 9 digits is too short, 17 digits is
		// too long, and letters are not numeric.
		for (String[] malformed : new String[][] { { "123456789", "too short" }, { "12345678901234567", "too long" }, { "12345abc901", "not numeric" } })
		{
			ShadowDialog.reset();
			SettingsActivity settings = saveInSettings(main, malformed[0]);

			assertEquals("The card number is " + malformed[1] + ".", message(waitForDialog()));
			assertFalse(settings.isFinishing());
		}

		assertNull(storedCard());
	}

	@Test
	public void unknownCardIsRefused() throws Exception
	{
		SettingsActivity settings = saveInSettings(startMain(), "9999999999");

		// The service answers an unknown number with an empty Card element. That must give this
		// message, keep Settings open and store nothing.
		assertEquals("Please check your number and try again.", message(waitForDialog()));
		assertFalse(settings.isFinishing());
		assertNull(storedCard());
	}

	@Test
	public void knownCardIsStoredAndListsItsCoupons() throws Exception
	{
		MainActivity main = startMain();
		SettingsActivity settings = saveInSettings(main, CARD);

		AlertDialog dialog = waitForDialog();
		assertTrue(message(dialog).startsWith("Account confirmed and stored"));
		// Pressing the positive button on the confirmation is what the wait below needs before
		// Settings finishes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(settings::isFinishing);
		assertEquals(CARD, storedCard());

		// Waits for any reload to finish. A visible checkbox on the first row then shows that the
		// card is in use; emptyNumberSignsOut shows it hidden without a card.
		waitFor(() -> main._progressDialog == null);
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.selectCheckBox).getVisibility());
	}

	@Test
	public void checkedCouponMovesToSelectedAndStaysOnTheCard() throws Exception
	{
		storeCard(CARD);
		MainActivity main = startMain();
		String coupon = rows(main).get(0);

		row(main, 0).findViewById(R.id.selectCheckBox).performClick();
		// The coupon leaves the unselected list at once, with no wait on the service.
		assertFalse(rows(main).contains(coupon));
		main.selectedButton.performClick();
		assertTrue(rows(main).contains(coupon));
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.selectCheckBox).getVisibility());
		assertEquals("Total: " + rows(main).size(), text(main.findViewById(R.id.totalView)));

		// After a refresh from the service the coupon is still selected, so the choice was kept on
		// the card and not only in the list.
		main.refreshButton.performClick();
		waitFor(() -> main._progressDialog == null);
		assertTrue(rows(main).contains(coupon));
	}

	@Test
	public void storedCardListsItsSelectedCouponsApart() throws Exception
	{
		storeCard(CARD_WITH_BREAD);
		MainActivity main = startMain();

		// The Bread coupon already on this card shows only under Selected. The other three keep
		// their order in the main list.
		assertEquals(Arrays.asList("Coffee: $1 off", "Milk: 50 cents off", "Cheese: 75 cents off"), rows(main));
		main.selectedButton.performClick();
		assertEquals(Arrays.asList("Bread: buy one, get one free"), rows(main));
	}

	@Test
	public void emptyNumberSignsOut() throws Exception
	{
		storeCard(CARD_WITH_BREAD);
		MainActivity main = startMain();
		SettingsActivity settings = saveInSettings(main, "");

		// An empty number needs no confirmation. Settings is finishing right after Save, the
		// stored card is gone and the user_coupons file is deleted.
		assertTrue(settings.isFinishing());
		assertNull(storedCard());
		assertFalse(main.getFileStreamPath("user_coupons").exists());
		waitFor(() -> main._progressDialog == null);
		// Without a card the list shows all four active coupons again, and the rows carry no
		// checkbox.
		assertEquals(CouponListTest.ACTIVE, rows(main));
		assertEquals(View.GONE, row(main, 1).findViewById(R.id.selectCheckBox).getVisibility());
	}
}
