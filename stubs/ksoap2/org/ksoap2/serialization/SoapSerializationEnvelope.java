// Stand-in for ksoap2's SoapSerializationEnvelope: holds the request object and the answer's
// result text, which getResponse gives back.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	/**
	 * The version is ignored here, whereas ksoap2's envelope sets its namespaces from it.
	 */
	public SoapSerializationEnvelope(int version)
	{
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = soapObject;
	}

	public Object getResponse()
	{
		return bodyIn;
	}
}
