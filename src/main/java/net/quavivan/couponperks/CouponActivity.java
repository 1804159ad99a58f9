/*
 * Shows one coupon passed in the launching intent under EXTRA_COUPON: its short description,
 * requirement text and optional expiry date, plus an image fetched in the background. The image
 * URL is built from the web service host and the coupon's image path. The request's finish
 * listener decodes the image, scales it and hands it to the UI thread.
 */
package net.quavivan.couponperks;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import net.quavivan.nichols.R;

public class CouponActivity extends BaseActivity
{
	public static final String EXTRA_COUPON = "coupon";

	ImageView imageView;
	Coupon coupon;

	@Override
	protected int getLayoutID()
	{
		return R.layout.coupon;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		coupon = (Coupon)getIntent().getExtras().get(EXTRA_COUPON);

		imageView = (ImageView)findViewById(R.id.thumbnailView);

		try
		{
			// Only the host of the web service URL is kept, so coupon.imageURL is fetched over
			// http from that host on the default port.
			URL url = new URL("http://" + new URL(getString(R.string.web_service_url)).getHost() + coupon.imageURL);
			URLConnectionTask task = new URLConnectionTask();
			task.addOnURLConnectionTaskFinishListener(new OnURLConnectionTaskFinishListener()
			{
				@Override
				public void onURLConnectionTaskFinish(URLConnectionTask task)
				{
					InputStream in = task.getResult();

					if (in != null)
					{
						Bitmap bitmap = MainActivity.getImageBitmap(in);

						if (bitmap != null)
						{
							int width = imageView.getMeasuredWidth();
							// The height keeps the bitmap's aspect ratio at the view's width: a
							// 200x100 bitmap in a 400-pixel-wide view becomes 400x200.
							int height = bitmap.getHeight() * width / bitmap.getWidth();

							final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

							// View changes go through runOnUiThread because Android allows them
							// only on the UI thread. The background resource is cleared so that
							// only the image shows.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									imageView.setBackgroundResource(0);
									imageView.setImageBitmap(scaledBitmap);
								}
							});
						}
					}
				}
			});
			// Started once the view is laid out, since the listener scales the image to its measured width.
			imageView.post(() -> task.execute(url));
		}
		catch (MalformedURLException e)
		{
		}

		((TextView)findViewById(R.id.titleView)).setText(coupon.shortDescription);
		((TextView)findViewById(R.id.descriptionView)).setText(coupon.requirementDescription);

		if (coupon.expirationDate != null)
			((TextView)findViewById(R.id.expirationView)).setText(String.format("Expires: %1$s", DateFormat.getMediumDateFormat(getApplicationContext()).format(coupon.expirationDate)));
	}
}
