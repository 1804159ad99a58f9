package net.quavivan.couponperks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;

import net.quavivan.nichols.R;

public class MainActivity extends BaseActivity {

	// ---------- Globals

	protected Context me = this;
	protected ToggleButton selectedButton;
	protected ListView couponTableLayout;
	protected ImageButton refreshButton;
	protected TextView searchField;
	protected ProgressDialog _progressDialog;
	protected OnCouponsLoadListener couponsLoadListener;

	protected Collection<Coupon> availableCoupons;
	protected Collection<Coupon> selectedCoupons;

	/**
	 * Row adapter for one coupon array. Both listeners must be set before the list first asks for
	 * rows, since they are attached only to newly inflated rows.
	 */
	protected class CouponAdapter extends ArrayAdapter<Coupon> {

		View.OnClickListener onClickListener;
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

		public CouponAdapter(Context context, int textViewResourceId, Coupon[] objects) {
			super(context, textViewResourceId, objects);
		}

		public void setOnClickListener(View.OnClickListener listener) {
			onClickListener = listener;
		}

		public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
			onCheckedChangeListener = listener;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {

			Coupon coupon = getItem(position);
			CheckBox checkBox;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Listeners go on only when a row is inflated. Recycled rows keep the ones they
				// already have.
				row = inflater.inflate(R.layout.coupon_item, null);
				row.setOnClickListener(onClickListener);
				checkBox = (CheckBox)row.findViewById(R.id.selectCheckBox);
				checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
			} else {
				checkBox = (CheckBox)row.findViewById(R.id.selectCheckBox);
			}
			// The tag is reset on every call, so a recycled row's click handler opens the coupon
			// now shown, not the one it was built for.
			row.setTag(coupon);

			// Show checkbox if appropriate
			if (CouponManager.getInstance().getCardNumber() == null || coupon.selected) {
				checkBox.setVisibility(View.GONE);
			} else {
				checkBox.setTag(coupon);
				checkBox.setVisibility(View.VISIBLE);
			}

			// Asynchronously set our image
			ImageView imageView = (ImageView)row.findViewById(R.id.rowThumbnailView);
			// Reset the placeholder and drop the image on every call so a recycled row doesn't keep
			// showing its last thumbnail.
			imageView.setBackgroundResource(R.drawable.thumbnail);
			imageView.setImageDrawable(null);
			try {

				// Build the image URL from the web service host
				URL serviceURL = new URL(getString(R.string.web_service_url));
				URL url = new URL("http://" + serviceURL.getHost() + coupon.imageURL);
				URLConnectionTask uct = new URLConnectionTask();
				uct.userInfo = imageView;
				// Marks the row's latest request; an earlier one finishing late sets nothing.
				imageView.setTag(uct);
				uct.addOnURLConnectionTaskFinishListener(new OnURLConnectionTaskFinishListener() {
					@Override public void onURLConnectionTaskFinish(URLConnectionTask task) {

						// If we obtained a bitmap, set it as the image
						InputStream imageInputStream = task.getResult();
						final Bitmap bitmap = getImageBitmap(imageInputStream);
						// A null or undecodable stream leaves the placeholder in place.
						if (bitmap != null) {
							final ImageView imageView = (ImageView)task.userInfo;
							// The view is changed on the UI thread, since the finish callback is
							// not assumed to run there.
							runOnUiThread(new Runnable() {
								@Override public void run() {
									if (imageView.getTag() == task) {
										imageView.setBackgroundResource(0);
										imageView.setImageBitmap(bitmap);
									}
								}
							});
						}
					}
				});

				// Perform an asynchronous request to load the image
				uct.execute(new URL[] { url });

			} catch (MalformedURLException exception) {
			}

			// Coupon short description
			TextView textView = (TextView)row.findViewById(R.id.rowTextView);
			textView.setText(coupon.shortDescription);

			return row;
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.main;
	}

	// ---------- Activity callbacks

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Settings");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, SettingsActivity.class));
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reload the table when switching between selected and available coupons
		selectedButton = (ToggleButton)findViewById(R.id.selectedButton);
		selectedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reloadTable();
			}
		});

		// Coupon list
		couponTableLayout = (ListView)findViewById(R.id.couponTableLayout);

		// Handle refresh clicked
		refreshButton = (ImageButton)findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				fetchCoupons();
			}
		});

		// Handle search
		searchField = (TextView)findViewById(R.id.searchField);
		searchField.clearFocus();
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Case-insensitive substring match over the whole current set. An empty search
				// matches every coupon, and unlike reloadTable it does not drop inactive ones.
				Collection<Coupon> collection = new ArrayList<Coupon>();
				Collection<Coupon> existingCoupons = selectedButton.isChecked() ? selectedCoupons : availableCoupons;
				for (Coupon coupon : existingCoupons) {
					if (coupon.shortDescription.toLowerCase().contains(searchField.getText().toString().toLowerCase())) {
						collection.add(coupon);
					}
				}
				populateTable(collection);
			}
		});

		// Instantiate working sets
		availableCoupons = new ArrayList<Coupon>();
		selectedCoupons = new ArrayList<Coupon>();

		// Be notified when the coupon manager has coupons
		couponsLoadListener = new OnCouponsLoadListener() {

			@Override
			public void onCouponsLoad(Collection<Coupon> coupons) {

				// Separate coupons into correct collections
				for (Coupon coupon : coupons) {
					// Relies on onCouponsWillLoad having cleared both sets; otherwise coupons
					// would be added twice.
					if (coupon.selected) {
						selectedCoupons.add(coupon);
					} else {
						availableCoupons.add(coupon);
					}
				}

				// Sort both in ascending order based on expiration dates
				Comparator<Coupon> comparator = new Comparator<Coupon>() {
					@Override
					public int compare(Coupon object1, Coupon object2) {
						// Coupons without an expiration date sort first; null, Mar 1, Feb 1
						// becomes null, Feb 1, Mar 1.
						return object1.expirationDate == null ? (object2.expirationDate == null ? 0 : -1) :
							(object2.expirationDate == null ? 1 : object1.expirationDate.compareTo(object2.expirationDate));
					}
				};
				// The collections are sorted via arrays and refilled, since Collection has no
				// sort.
				Coupon[] couponArray = new Coupon[selectedCoupons.size()];
				Arrays.sort(selectedCoupons.toArray(couponArray), comparator);
				selectedCoupons.clear();
				selectedCoupons.addAll(Arrays.asList(couponArray));
				couponArray = new Coupon[availableCoupons.size()];
				Arrays.sort(availableCoupons.toArray(couponArray), comparator);
				availableCoupons.clear();
				availableCoupons.addAll(Arrays.asList(couponArray));

				// Refresh the table and dismiss the progress dialog
				reloadTable();
				if (_progressDialog != null) {
					_progressDialog.dismiss();
					_progressDialog = null;
				}
			}

			@Override
			public void onCouponsWillLoad() {
				// Create the dialog only once, so repeated loads don't stack spinners.
				if (_progressDialog == null) {
					_progressDialog = new ProgressDialog(me);
					_progressDialog.setTitle("Loading...");
		            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		            _progressDialog.show();
				}
				clear();
			}
		};
		CouponManager.getInstance().addOnCouponsLoadListener(couponsLoadListener);

		// Fetch the coupons from the back-end
		fetchCoupons();
	}

	@Override
	protected void onDestroy() {
		CouponManager.getInstance().removeOnCouponsLoadListener(couponsLoadListener);
		super.onDestroy();
	}

	protected void populateTable(Collection<Coupon> collection) {

		// Initialize and populate a coupon adapter
		Coupon[] couponArray = new Coupon[collection.size()];
		// The adapter gets its own array snapshot, so later changes to the sets show up only after
		// populateTable runs again.
		Coupon[] data = collection.toArray(couponArray);
		CouponAdapter adapter = new CouponAdapter(this, R.layout.coupon_item, data);
		adapter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Start a CouponActivity, passing the coupon object
				Intent intent = new Intent(me, CouponActivity.class);
				intent.putExtra(CouponActivity.EXTRA_COUPON, (Parcelable)view.getTag());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.this.startActivity(intent);
			}
		});
		adapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Move the coupon into the selected set and register it with the manager
				Coupon coupon = (Coupon)compoundButton.getTag();
				// The table is rebuilt after the move so the row disappears from the available
				// view.
				availableCoupons.remove(coupon);
				coupon.selected = true;
				selectedCoupons.add(coupon);
				reloadTable();
				CouponManager.getInstance().addCoupon(coupon.ID);
			}
		});
		couponTableLayout.setAdapter(adapter);
	}

	protected void reloadTable() {

		// Fetch a new collection based on what's selected
		Collection<Coupon> existing = selectedButton.isChecked() ? selectedCoupons : availableCoupons;
		// The same instant is used for the active filter and the refresh label.
		final Date now = new Date();
		// The selected view shows selectedCoupons itself. The available view gets a new list
		// holding only coupons active now.
		Collection<Coupon> collection = selectedButton.isChecked() ? selectedCoupons : new ArrayList<Coupon>();

		// If we're viewing available coupons, by default display only currently active
		if (!selectedButton.isChecked()) {
			for (Coupon coupon : existing) {
				if (coupon.isActive(now)) {
					collection.add(coupon);
				}
			}
		}

		// Populate our table according to our groups
		populateTable(collection);

		// Update the total coupons
		updateTotal();

		// Set current date text view in localized Short format
		TextView textView = (TextView)findViewById(R.id.lastUpdatedView);
		textView.setText(String.format(
			"Last Refresh: %1$s at %2$s",
			DateFormat.getDateInstance(DateFormat.SHORT).format(now),
			DateFormat.getTimeInstance(DateFormat.SHORT).format(now)
		));
	}

	protected void clear() {
		availableCoupons.clear();
		selectedCoupons.clear();
		// An empty adapter keeps getAdapter() non-null for updateTotal while a load is running.
		couponTableLayout.setAdapter(new ArrayAdapter<Coupon>(this, R.layout.coupon_item, new ArrayList<Coupon>()));
	}

	public void fetchCoupons() {

		// Load coupons differently based on whether we're signed into an account
		if (CouponManager.getInstance().getCardNumber() == null) {
			CouponManager.getInstance().loadCoupons();
		} else {
			CouponManager.getInstance().loadCouponsForCardNumber();
		}
	}

	// Converts an input stream into a bitmap
	public static Bitmap getImageBitmap(InputStream stream) {
		Bitmap bitmap = null;
		// Returns null for a null stream, for data that does not decode, or when closing fails.
		if (stream == null) return null;
		try {
			BufferedInputStream bis = new BufferedInputStream(stream);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (IOException e) {
			bitmap = null;
		}
		return bitmap;
	}

	protected void updateTotal() {
		TextView textView = (TextView)findViewById(R.id.totalView);
		// Counts the rows the adapter holds, so in the available view only active coupons are
		// counted.
		textView.setText(String.format("Total: %1$s", couponTableLayout.getAdapter().getCount()));
	}
}
