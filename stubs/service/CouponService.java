// Stand-in for the coupon web service, which can't be had here; ../shared/SERVICE.md is its
// contract. A SOAP 1.1 server on port 80 over the JDK's HttpServer, started from the project root
// with `java stubs/service/CouponService.java PRIVATE_KEY`, or in-process by the tests. The
// catalogue is coupons.tsv (ID, short description, requirement, image URL, expiration date if
// any), the known cards are cards.txt (a number, then the ids of coupons already on it), the
// images are images/; the coupons put on each card are kept in memory.
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class CouponService
{
	static final String DIR = "stubs/service/";
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static HttpServer server;

	final String privateKey;
	final List<String[]> catalogue = new ArrayList<String[]>();
	final Map<String,Set<String>> cards = new HashMap<String,Set<String>>();

	public static void main(String[] args) throws IOException
	{
		start(args[0]);
	}

	public static synchronized void start(String privateKey) throws IOException
	{
		if (server != null)
			return;

		CouponService service = new CouponService(privateKey);
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/CouponPerksService", service::soap);
		server.createContext("/images/", service::image);
		server.start();
	}

	CouponService(String privateKey) throws IOException
	{
		this.privateKey = privateKey;

		for (String line : Files.readAllLines(new File(DIR + "coupons.tsv").toPath()))
			catalogue.add(line.split("\t"));

		for (String line : Files.readAllLines(new File(DIR + "cards.txt").toPath()))
		{
			String[] fields = line.trim().split(" ");
			cards.put(fields[0], new HashSet<String>(Arrays.asList(fields).subList(1, fields.length)));
		}
	}

	void soap(HttpExchange exchange) throws IOException
	{
		String method = null;
		String answer;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node call = firstElement(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS(ENV, "Body").item(0));
			method = call.getLocalName();

			Map<String,String> parameters = new TreeMap<String,String>();

			for (Node node = firstElement(call); node != null; node = nextElement(node))
				parameters.put(node.getLocalName(), node.getTextContent());

			String signature = parameters.remove("pSignature");
			answer = signature != null && signature.equals(sign(parameters)) ? answer(method, parameters) : null;
		}
		catch (Exception e)
		{
			answer = null;
		}

		String xml = answer == null
			? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Refused: " + escape(String.valueOf(method)) + "</faultstring></soap:Fault>"
			: "<" + method + "Response><" + method + "Result>" + escape(answer) + "</" + method + "Result></" + method + "Response>";
		send(exchange, answer == null ? 500 : 200, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + xml + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
	}

	// The answer's XML document, or null for an unknown method.
	String answer(String method, Map<String,String> parameters)
	{
		Set<String> card = cards.get(parameters.get("pCardNumber"));

		switch (method)
		{
			case "GetCoupons":
				return coupons(null);
			case "GetCouponsForCardNumber":
				return card == null ? "<Coupons/>" : coupons(card);
			case "ValidateCardNumber":
				return card == null ? "<Card/>" : "<Card Number=\"" + escape(parameters.get("pCardNumber")) + "\"/>";
			case "AddCoupon":
				List<String> ids = Arrays.asList(parameters.get("pCouponIdList").split(","));
				boolean success = card != null && catalogue.stream().map(coupon -> coupon[0]).toList().containsAll(ids);

				if (success)
					card.addAll(ids);

				return "<Result Success=\"" + success + "\"/>";
			default:
				return null;
		}
	}

	String coupons(Set<String> selected)
	{
		StringBuilder xml = new StringBuilder("<Coupons>");

		for (String[] coupon : catalogue)
		{
			xml.append("<Coupon ID=\"" + coupon[0] + "\" ShortDescription=\"" + escape(coupon[1]) + "\" RequirementDescription=\"" + escape(coupon[2]) + "\" ImageURL=\"" + escape(coupon[3]) + "\"");

			if (coupon.length > 4)
				xml.append(" ExpirationDate=\"" + coupon[4] + "\"");

			if (selected != null)
				xml.append(" Selected=\"" + selected.contains(coupon[0]) + "\"");

			xml.append("/>");
		}

		return xml.append("</Coupons>").toString();
	}

	// Base64(SHA-1(the values in the sorted order of their names, then the private key)).
	String sign(Map<String,String> sortedParameters) throws Exception
	{
		String text = String.join("", sortedParameters.values()) + privateKey;
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	void image(HttpExchange exchange) throws IOException
	{
		File file = new File(DIR + "images", new File(exchange.getRequestURI().getPath()).getName());

		if (file.isFile())
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		else
			send(exchange, 404, new byte[0]);
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);

		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	static Node firstElement(Node parent)
	{
		Node node = parent.getFirstChild();
		return node == null || node.getNodeType() == Node.ELEMENT_NODE ? node : nextElement(node);
	}

	static Node nextElement(Node node)
	{
		do
			node = node.getNextSibling();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE);

		return node;
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
