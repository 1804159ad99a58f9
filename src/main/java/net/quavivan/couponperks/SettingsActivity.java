package net.quavivan.couponperks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.quavivan.nichols.R;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, OnCardNumberValidatedListener, DialogInterface.OnClickListener {

	// ----------- Globals

	protected int minimumLength;
	protected int maximumLength;

	@Override
	protected int getLayoutID() {
		return R.layout.settings;
	}

	@Override public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Read minimum and maximum card number length
		minimumLength = new Integer(getResources().getString(R.string.minimum_card_number_length));
		maximumLength = new Integer(getResources().getString(R.string.maximum_card_number_length));

		// Handle button press by eventually saving store value
		findViewById(R.id.saveAccountButton).setOnClickListener(this);

		// Write the app name into the please enter account number text view
		TextView textView = (TextView)findViewById(R.id.pleaseEnterTextView);
		// The layout text is a format string filled with the app name. The cast needs the text to
		// be a plain String.
		String text = (String)textView.getText();
		String app_name = getResources().getString(R.string.app_name);
		text = String.format(text, app_name);
		textView.setText(text);

		// Preloads card number, if one is set
		EditText editText = (EditText)findViewById(R.id.cardNumberField);
		SharedPreferences sharedPreferences = getSharedPreferences("MainActivity", MODE_PRIVATE);
		// The field stays empty if no card number is stored under this preferences file and key.
		editText.setText(sharedPreferences.getString("card_number", null));
		CouponManager.getInstance().addOnCardNumberValidatedListener(this);
	}

	@Override
	protected void onDestroy() {
		CouponManager.getInstance().removeOnCardNumberValidatedListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {

		// Attempt to get a card code from the text field
		EditText editText = (EditText)findViewById(R.id.cardNumberField);
		String cardNumber = editText.getText().toString();

		// Initiate a clear of our card number if we specified no number
		if (cardNumber == null || cardNumber.length() == 0) {
			CouponManager.getInstance().clearCardNumber();
			finish();
		} else {

			// Ensure this is within min/max length range
			try {
				// Length is checked before the numeric check, so a long entry with letters reports
				// "too long".
				if (cardNumber.length() < minimumLength) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("The card number is too short.");
					builder.setCancelable(false);
					builder.setPositiveButton("OK", null);
					builder.create().show();
					return;
				} else if (cardNumber.length() > maximumLength) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("The card number is too long.");
					builder.setCancelable(false);
					builder.setPositiveButton("OK", null);
					builder.create().show();
					return;
				}
			} catch (NumberFormatException exception) { }

			// Check for numericity
			try {
				// Anything Long can't parse fails here, including numbers above Long.MAX_VALUE, so
				// more than 19 digits reads as not numeric.
				new Long(cardNumber);
			} catch (NumberFormatException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("The card number is not numeric.");
				builder.setCancelable(false);
				builder.setPositiveButton("OK", null);
				builder.create().show();
				return;
			}

			// Ask the coupon manager to validate the card number
			CouponManager.getInstance().validateCardNumber(cardNumber);
		}
	}

	@Override
	public void onCardNumberValidated() {
		// No dialog is shown once the activity is finishing.
		if (!this.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Account confirmed and stored. You may now begin selecting offers.");
			builder.setCancelable(false);
			// Only the success dialog closes the screen; the failure dialog just dismisses so the
			// number can be corrected.
			builder.setPositiveButton("OK", this);
			builder.create().show();
		}
	}

	@Override
	public void onCardNumberNotValidated() {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please check your number and try again.");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", null);
			builder.create().show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		finish();
	}

}
