/*
 * Asks the AddCoupon method and turns its answer into a Boolean. A fresh ResultHandler collects
 * the Success attribute of the Result element, and getResult reads the value back from that same
 * handler.
 */
package net.quavivan.couponperks;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

public class AddCouponSOAPRequest extends CouponPerksSOAPRequest<Boolean>
{
	// Reads <Result Success="true|false"/>.
	protected static class ResultHandler extends DefaultHandler
	{
		/**
		 * Stays null if no Result element arrives. Boolean.valueOf gives false for a missing
		 * attribute or any text other than "true", ignoring case.
		 */
		protected Boolean success;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if (localName.equals("Result"))
				success = Boolean.valueOf(attributes.getValue("Success"));
		}
	}

	@Override
	public String getMethodName()
	{
		return "AddCoupon";
	}

	@Override
	protected ContentHandler getContentHandler()
	{
		return new ResultHandler();
	}

	@Override
	protected Boolean getResult(ContentHandler contentHandler)
	{
		return ((ResultHandler)contentHandler).success;
	}
}
