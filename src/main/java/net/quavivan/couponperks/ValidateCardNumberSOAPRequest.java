/*
 * Calls ValidateCardNumber and returns the number carried by the answer's Card element. A fresh
 * CardHandler takes the number and getResult reads it back.
 */
package net.quavivan.couponperks;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

public class ValidateCardNumberSOAPRequest extends CouponPerksSOAPRequest<String>
{
	// Reads <Card Number="…"/>; an unknown card comes back as <Card/>, and the result stays null.
	protected static class CardHandler extends DefaultHandler
	{
		/**
		 * Each Card element overwrites this field. A Card without a Number attribute sets it back
		 * to null, even after an earlier Card had set it.
		 */
		protected String cardNumber;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if (localName.equals("Card"))
				cardNumber = attributes.getValue("Number");
		}
	}

	@Override
	public String getMethodName()
	{
		return "ValidateCardNumber";
	}

	@Override
	protected ContentHandler getContentHandler()
	{
		return new CardHandler();
	}

	@Override
	protected String getResult(ContentHandler contentHandler)
	{
		return ((CardHandler)contentHandler).cardNumber;
	}
}
