/*
 * Base for SOAP 1.1 calls to the coupon web service; subclasses name the method, supply a SAX
 * content handler and read the result from that handler. makeSOAPRequest signs the request
 * parameters, adds them as string properties, posts the envelope to the configured URL and parses
 * the response text with the handler. Any failure is logged and yields null.
 */
package net.quavivan.couponperks;

import android.util.Log;
import android.util.Xml;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import net.quavivan.nichols.R;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.ContentHandler;
import org.xmlpull.v1.XmlPullParserException;

public abstract class CouponPerksSOAPRequest<Result> extends SOAPRequest<Result>
{
	protected String privateKey = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.private_key);
	protected String URL = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.web_service_url);
	protected String userName = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.user_name);
	protected String password = MainActivity.getSharedInstance().getApplicationContext().getResources().getString(R.string.password);

	protected String generateSignature(Map<String,Object> parameters)
	{
		// Keys are sorted so the signature does not depend on map order. For {pSiteId=7,
		// pCardNumber=123} the hashed text is 1237 followed by privateKey.
		String[] array = parameters.keySet().toArray(new String[]{});
		Arrays.sort(array);

		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < array.length; i++)
			builder.append(parameters.get(array[i]));

		builder.append(privateKey);

		String hashString = builder.toString();
		byte[] hash;

		try
		{
			hash = hashString.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			hash = hashString.getBytes();
		}

		try
		{
			// The SHA-1 digest is Base64 encoded, and if SHA-1 is unavailable the signature is
			// null.
			hash = MessageDigest.getInstance("SHA1").digest(hash);
		}
		catch (NoSuchAlgorithmException e)
		{
			hash = null;
		}

		if (hash != null)
			hashString = Base64.encode(hash);
		else
			hashString = null;

		return hashString;
	}

	@Override
	public Result makeSOAPRequest()
	{
		Result result = null;

		// The signature is computed before pSignature is added, so it covers only the caller's
		// parameters.
		String signature = generateSignature(parameters);
		parameters.put("pSignature", signature);

		SoapObject request = new SoapObject(URL, getMethodName());
		Iterator<String> iterator = parameters.keySet().iterator();

		while (iterator.hasNext())
		{
			String key = iterator.next();
			Object value = parameters.get(key);
			request.addProperty(key, value.toString());
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporter = new HttpTransportSE(URL);
		// With debug set, the transport keeps requestDump and responseDump, which the XML parse
		// failure branch logs.
		transporter.debug = true;

		try
		{
			transporter.call(getMethodName(), envelope);
			String soapResult = envelope.getResponse().toString();
			Log.d("CouponPerksSOAPRequest", soapResult);

			ContentHandler contentHandler = getContentHandler();
			// The response object is turned into a string and parsed again as XML with the
			// subclass's handler, which getResult then reads.
			Xml.parse(soapResult, contentHandler);

			result = getResult(contentHandler);
		}
		catch (XmlPullParserException e)
		{
			Log.e("CouponPerksSOAPRequest", transporter.requestDump + "\n" + transporter.responseDump);
		}
		catch (Exception e)
		{
			Log.e("CouponPerksSOAPRequest", e.toString());
		}

		return result;
	}

	protected abstract ContentHandler getContentHandler();
	protected abstract Result getResult(ContentHandler contentHandler);
}
