/*
 * Keeps the coupon catalog and the coupons tied to a card number, fetching both through SOAP
 * requests and persisting them in app-private files and shared preferences. One instance is
 * created lazily, and its constructor restores the saved card number, the cached catalog and the
 * saved user coupons. Every request reports back to onSOAPRequestFinish, which chains them: a
 * validated card is stored and its coupons are fetched, those are saved and the full catalog is
 * fetched, and the catalog is cached before load listeners are told. Listeners are kept in plain
 * sets, so the order in which they are called is not fixed.
 */
package net.quavivan.couponperks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.quavivan.nichols.R;

public class CouponManager implements OnSOAPRequestFinishListener<Object>
{
	protected static CouponManager sharedInstance;

	protected String cardNumber;
	/**
	 * These field initializers read app resources through MainActivity's shared instance, so a
	 * CouponManager can be built only once that instance exists.
	 */
	protected String retailerFamilyID = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.retailer_family_id);
	protected String siteID = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.site_id);
	protected String retailerName = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.retailer_name);
	/**
	 * The catalog is keyed by coupon ID and stays null until a cache file is read or a catalog
	 * request succeeds.
	 */
	protected Map<Integer,Coupon> coupons;
	/**
	 * Holds the coupons attached to the current card, or null when no card coupons are saved.
	 */
	protected Collection<Coupon> userCoupons;
	protected HashSet<OnCardNumberValidatedListener> onCardNumberValidatedListeners = new HashSet<OnCardNumberValidatedListener>();
	protected HashSet<OnCouponsLoadListener> onCouponsLoadListeners = new HashSet<OnCouponsLoadListener>();

	public static CouponManager getInstance()
	{
		if (sharedInstance == null)
			sharedInstance = new CouponManager();

		return sharedInstance;
	}

	public CouponManager()
	{
		super();

		// Uses the same preferences file and key that setCardNumber writes, so a card validated
		// earlier is restored here, or null when none was saved.
		cardNumber = BaseActivity.getSharedInstance().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("card_number", null);
		coupons = getCachedCoupons();
		userCoupons = getSavedUserCoupons();
	}

	public void loadCoupons()
	{
		// Listeners hear onCouponsWillLoad right away, while onCouponsLoad follows only if the
		// catalog request returns a result.
		notifyOnCouponsWillLoadListeners();

		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("pRetailerFamilyId", retailerFamilyID);
		parameters.put("pSiteId", siteID);

		SOAPRequest<Map<Integer,Coupon>> couponsSOAPRequest = new CouponsSOAPRequest();
		couponsSOAPRequest.parameters = parameters;

		couponsSOAPRequest.addOnSOAPRequestFinishListener(this);
		new SOAPRequestTask<Map<Integer,Coupon>>().execute(couponsSOAPRequest);
	}

	protected Map<Integer,Coupon> getCachedCoupons()
	{
		Map<Integer,Coupon> coupons = null;

		FileInputStream fis;

		try
		{
			// A missing cache file is the normal first-run case and yields null rather than an
			// error.
			fis = MainActivity.getSharedInstance().getApplicationContext().openFileInput("coupons");
		}
		catch (FileNotFoundException e)
		{
			return coupons;
		}

		ObjectInputStream objectInputStream = null;

		try
		{
			objectInputStream = new ObjectInputStream(fis);
			// Read and deserialization errors are logged and leave the result null, so callers see
			// the same thing as having no cache.
			coupons = (Map<Integer,Coupon>)objectInputStream.readObject();
		}
		catch (IOException e)
		{
			Log.e("CouponManager", e.toString());
		}
		catch (ClassNotFoundException e)
		{
			Log.e("CouponManager", e.toString());
		}
		finally
		{
			try
			{
				// Closing the object stream also closes fis. fis is closed directly only when the
				// object stream could not be built.
				if (objectInputStream != null)
					objectInputStream.close();
				else
					fis.close();
			}
			catch (IOException e)
			{
				Log.e("CouponManager", e.toString());
			}
		}

		return coupons;
	}

	protected boolean cacheCoupons(Map<Integer,Coupon> coupons)
	{
		// The field is updated before writing, so the in-memory catalog holds the new map even
		// when this method returns false.
		this.coupons = coupons;

		FileOutputStream fos;

		try
		{
			fos = MainActivity.getSharedInstance().getApplicationContext().openFileOutput("coupons", Context.MODE_PRIVATE);
		}
		catch (FileNotFoundException e)
		{
			return false;
		}

		ObjectOutputStream objectOutputStream = null;

		try
		{
			objectOutputStream = new ObjectOutputStream(fos);
			objectOutputStream.writeObject(coupons);
		}
		catch (IOException e)
		{
			Log.e("CouponManager", e.toString());
			return false;
		}
		finally
		{
			try
			{
				if (objectOutputStream == null)
				{
					fos.close();
					return false;
				}

				objectOutputStream.close();
			}
			catch (IOException e)
			{
				Log.e("CouponManager", e.toString());
				return false;
			}
		}

		return true;
	}

	@Override
	public void onSOAPRequestFinish(SOAPRequest<Object> soapRequest)
	{
		// Requests are told apart by their class. The cast through Object lets instanceof test a
		// SOAPRequest<Object> against subclasses with other type arguments.
		if ((Object)soapRequest instanceof CouponsForCardNumberSOAPRequest)
		{
			if (soapRequest.result != null)
				saveUserCoupons(new ArrayList<Coupon>(((Map<Integer,Coupon>)soapRequest.result).values()));

			loadCoupons();
		}
		else if ((Object)soapRequest instanceof CouponsSOAPRequest)
		{
			// A failed catalog request leaves the old catalog in place and sends no onCouponsLoad
			// after the earlier onCouponsWillLoad.
			if (soapRequest.result != null)
			{
				cacheCoupons((Map<Integer,Coupon>)soapRequest.result);

				notifyOnCouponsLoadListeners();
			}
		}
		else if ((Object)soapRequest instanceof ValidateCardNumberSOAPRequest)
		{
			if (soapRequest.result != null)
			{
				// Validated listeners are told before the card number returned by the service is
				// stored and its coupons are requested.
				notifyOnCardNumberValidatedListeners();

				setCardNumber((String)soapRequest.result);
				loadCouponsForCardNumber();
			}
			else
			{
				notifyOnCardNumberNotValidatedListeners();
			}
		}
	}

	protected void notifyOnCardNumberValidatedListeners()
	{
		Iterator<OnCardNumberValidatedListener> iterator = onCardNumberValidatedListeners.iterator();

		while (iterator.hasNext())
			iterator.next().onCardNumberValidated();
	}

	protected void notifyOnCardNumberNotValidatedListeners()
	{
		Iterator<OnCardNumberValidatedListener> iterator = onCardNumberValidatedListeners.iterator();

		while (iterator.hasNext())
			iterator.next().onCardNumberNotValidated();
	}

	protected boolean saveUserCoupons(Collection<Coupon> userCoupons)
	{
		this.userCoupons = userCoupons;

		// Null means there is no card: the file is deleted, and the method returns whether
		// deleteFile succeeded.
		if (this.userCoupons == null)
		{
			return MainActivity.getSharedInstance().getApplicationContext().deleteFile("user_coupons");
		}
		else
		{
			FileOutputStream fos;

			try
			{
				fos = MainActivity.getSharedInstance().getApplicationContext().openFileOutput("user_coupons", Context.MODE_PRIVATE);
			}
			catch (FileNotFoundException e)
			{
				return false;
			}

			ObjectOutputStream objectOutputStream = null;

			try
			{
				objectOutputStream = new ObjectOutputStream(fos);
				objectOutputStream.writeObject(userCoupons);
			}
			catch (IOException e)
			{
				Log.e("CouponManager", e.toString());
				return false;
			}
			finally
			{
				try
				{
					if (objectOutputStream == null)
					{
						fos.close();
						return false;
					}

					objectOutputStream.close();
				}
				catch (IOException e)
				{
					Log.e("CouponManager", e.toString());
					return false;
				}
			}

			return true;
		}
	}

	protected Collection<Coupon> getSavedUserCoupons()
	{
		Collection<Coupon> coupons = null;

		FileInputStream fis;

		try
		{
			fis = MainActivity.getSharedInstance().getApplicationContext().openFileInput("user_coupons");
		}
		catch (FileNotFoundException e)
		{
			return coupons;
		}

		ObjectInputStream objectInputStream = null;

		try
		{
			objectInputStream = new ObjectInputStream(fis);
			coupons = (Collection<Coupon>)objectInputStream.readObject();
		}
		catch (IOException e)
		{
			Log.e("CouponManager", e.toString());
		}
		catch (ClassNotFoundException e)
		{
			Log.e("CouponManager", e.toString());
		}
		finally
		{
			try
			{
				if (objectInputStream != null)
					objectInputStream.close();
				else
					fis.close();
			}
			catch (IOException e)
			{
				Log.e("CouponManager", e.toString());
			}
		}

		return coupons;
	}

	protected void notifyOnCouponsWillLoadListeners()
	{
		Iterator<OnCouponsLoadListener> iterator = onCouponsLoadListeners.iterator();

		while (iterator.hasNext())
			iterator.next().onCouponsWillLoad();
	}

	protected void notifyOnCouponsLoadListeners()
	{
		ArrayList<Coupon> userCouponsInCoupons = null;

		if (userCoupons != null)
		{
			userCouponsInCoupons = new ArrayList<Coupon>();
			Iterator<Coupon> iterator = userCoupons.iterator();

			while (iterator.hasNext())
			{
				Coupon tmpUserCoupon = iterator.next();
				// Each user coupon is swapped for the catalog object with the same ID, carrying
				// over a true selected flag, and IDs missing from the catalog are dropped. For
				// example, user coupons 3 (selected) and 9 checked against a catalog of 3 and 5
				// give a one-item list holding catalog coupon 3 marked selected.
				Coupon tmpCoupon = coupons.get(new Integer(tmpUserCoupon.ID));

				if (tmpCoupon != null)
				{
					if (tmpUserCoupon.selected)
						tmpCoupon.selected = true;

					userCouponsInCoupons.add(tmpCoupon);
				}
			}

			// The replaced list lives only in memory; the saved file still holds the coupons as
			// the card request returned them.
			userCoupons = userCouponsInCoupons;
		}

		Iterator<OnCouponsLoadListener> iterator = onCouponsLoadListeners.iterator();

		while (iterator.hasNext())
			iterator.next().onCouponsLoad(userCouponsInCoupons == null ? new ArrayList<Coupon>(coupons.values()) : userCouponsInCoupons);
	}

	public void addOnCouponsLoadListener(OnCouponsLoadListener listener)
	{
		onCouponsLoadListeners.add(listener);
	}

	public void removeOnCouponsLoadListener(OnCouponsLoadListener listener)
	{
		onCouponsLoadListeners.remove(listener);
	}

	public void loadCouponsForCardNumber()
	{
		// This uses the stored cardNumber, so setCardNumber must run first, as it does in
		// onSOAPRequestFinish.
		notifyOnCouponsWillLoadListeners();

		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("pRetailerName", retailerName);
		parameters.put("pSiteId", siteID);
		parameters.put("pCardNumber", cardNumber);

		SOAPRequest<Map<Integer,Coupon>> request = new CouponsForCardNumberSOAPRequest();
		request.parameters = parameters;

		request.addOnSOAPRequestFinishListener(this);
		new SOAPRequestTask<Map<Integer,Coupon>>().execute(request);
	}

	public String getCardNumber()
	{
		return cardNumber;
	}

	protected void setCardNumber(String cardNumber)
	{
		this.cardNumber = cardNumber;

		SharedPreferences.Editor editor = MainActivity.getSharedInstance().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();

		if (this.cardNumber == null)
			editor.remove("card_number");
		else
			editor.putString("card_number", cardNumber);

		// commit writes synchronously, so the value is on disk before the card's coupons are
		// requested.
		editor.commit();
	}

	public void validateCardNumber(String cardNumber)
	{
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("pCardNumber", cardNumber);
		parameters.put("pRetailerFamilyId", retailerFamilyID);
		parameters.put("pSiteId", siteID);

		ValidateCardNumberSOAPRequest validateCardNumberSOAPRequest = new ValidateCardNumberSOAPRequest();
		validateCardNumberSOAPRequest.parameters = parameters;

		validateCardNumberSOAPRequest.addOnSOAPRequestFinishListener(this);
		new SOAPRequestTask<String>().execute(validateCardNumberSOAPRequest);
	}

	public void addOnCardNumberValidatedListener(OnCardNumberValidatedListener listener)
	{
		onCardNumberValidatedListeners.add(listener);
	}

	public void removeOnCardNumberValidatedListener(OnCardNumberValidatedListener listener)
	{
		onCardNumberValidatedListeners.remove(listener);
	}

	public void clearCardNumber()
	{
		// The card and its saved coupons are cleared before loadCoupons, so the next load
		// notification carries the whole catalog.
		setCardNumber(null);
		saveUserCoupons(null);
		loadCoupons();
	}

	public void addCoupon(int couponID)
	{
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("pCardNumber", cardNumber);
		// The ID list holds a single coupon ID.
		parameters.put("pCouponIdList", new Integer(couponID));
		parameters.put("pRetailerName", retailerName);
		parameters.put("pSiteId", siteID);

		AddCouponSOAPRequest addCouponSOAPRequest = new AddCouponSOAPRequest();
		addCouponSOAPRequest.parameters = parameters;

		// No finish listener is added, so the service's answer is not acted on here.
		new SOAPRequestTask<Boolean>().execute(addCouponSOAPRequest);
	}
}
