// Stand-in for ksoap2's SoapEnvelope (ksoap2 is served by no registry here), written from
// CouponPerksSOAPRequest's calls: SOAP 1.1 only; HttpTransportSE writes bodyOut and sets bodyIn.
package org.ksoap2;

public class SoapEnvelope
{
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;
}
