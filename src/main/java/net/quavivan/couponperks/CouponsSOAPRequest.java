/*
 * Calls GetCoupons and builds a map from coupon ID to Coupon. The SAX handler creates one Coupon
 * per Coupon element from its attributes, and getResult hands back that handler's map.
 */
package net.quavivan.couponperks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CouponsSOAPRequest extends CouponPerksSOAPRequest<Map<Integer,Coupon>>
{
	// Reads <Coupons><Coupon ID="…" … /></Coupons>; a coupon with no ExpirationDate never expires.
	protected static class CouponsHandler extends DefaultHandler
	{
		/**
		 * Keyed by ID, so a later element with the same ID replaces the earlier one.
		 */
		protected Map<Integer,Coupon> coupons = new HashMap<Integer,Coupon>();
		/**
		 * No time zone is set, so the dates are read in the default time zone.
		 */
		protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (!localName.equals("Coupon"))
				return;

			Coupon coupon = new Coupon();
			// A missing or non-numeric ID makes parseInt throw NumberFormatException, which leaves
			// startElement and ends the parse.
			coupon.ID = Integer.parseInt(attributes.getValue("ID"));
			coupon.shortDescription = attributes.getValue("ShortDescription");
			coupon.requirementDescription = attributes.getValue("RequirementDescription");
			coupon.imageURL = attributes.getValue("ImageURL");
			// Only the exact lowercase text "true" marks the coupon selected; a missing attribute
			// leaves it unselected.
			coupon.selected = "true".equals(attributes.getValue("Selected"));

			String expirationDate = attributes.getValue("ExpirationDate");

			try
			{
				if (expirationDate != null)
					coupon.expirationDate = dateFormat.parse(expirationDate);
			}
			catch (ParseException e)
			{
				// The date error is wrapped because startElement may throw only SAXException.
				throw new SAXException(e);
			}

			coupons.put(coupon.ID, coupon);
		}
	}

	@Override
	public String getMethodName()
	{
		return "GetCoupons";
	}

	@Override
	protected ContentHandler getContentHandler()
	{
		return new CouponsHandler();
	}

	@Override
	protected Map<Integer,Coupon> getResult(ContentHandler contentHandler)
	{
		return ((CouponsHandler)contentHandler).coupons;
	}
}
