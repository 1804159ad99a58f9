// Stand-in for ksoap2's HttpTransportSE: POSTs a SOAP 1.1 envelope over HttpURLConnection and
// reads the text of the answer's {Method}Result back into the envelope. A SOAP Fault is raised as
// an IOException, an answer that is not such an envelope as an XmlPullParserException.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE
{
	public boolean debug;
	public String requestDump;
	public String responseDump;
	protected String url;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException
	{
		SoapObject body = (SoapObject)envelope.bodyOut;
		// This stub always writes a SOAP 1.1 envelope, whereas ksoap2 follows the envelope's
		// version.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SoapEnvelope.ENV + "\"><soap:Body>");
		xml.append("<n:").append(body.name).append(" xmlns:n=\"").append(escape(body.namespace)).append("\">");

		for (Map.Entry<String,Object> property : body.properties.entrySet())
			xml.append('<').append(property.getKey()).append('>').append(escape(property.getValue().toString())).append("</").append(property.getKey()).append('>');

		xml.append("</n:").append(body.name).append("></soap:Body></soap:Envelope>");

		if (debug)
			requestDump = xml.toString();

		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction);

		try (OutputStream out = connection.getOutputStream())
		{
			out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		}

		int code = connection.getResponseCode();
		byte[] response;

		try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream())
		{
			if (in == null)
				throw new IOException("HTTP " + code);

			response = in.readAllBytes();
		}

		if (debug)
			responseDump = new String(response, StandardCharsets.UTF_8);

		Element answer;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node soapBody = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response)).getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
			answer = firstElement(soapBody);
		}
		catch (Exception e)
		{
			throw new XmlPullParserException(e.toString());
		}

		if (answer != null && answer.getLocalName().equals("Fault"))
			throw new IOException("SOAP Fault: " + answer.getTextContent());

		Element result = firstElement(answer);

		if (result == null)
			throw new XmlPullParserException("HTTP " + code + ": no result in the answer");

		// The result element's text is stored as a String, which getResponse returns. ksoap2
		// instead parses the body into a SoapObject or SoapPrimitive.
		envelope.bodyIn = result.getTextContent();
	}

	protected static Element firstElement(Node parent)
	{
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				return (Element)node;

		return null;
	}

	protected static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
