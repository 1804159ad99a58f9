// Stand-in for ksoap2's SoapObject: the method element of a request and its parameters, in order.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject
{
	public String namespace;
	public String name;
	public Map<String,Object> properties = new LinkedHashMap<String,Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		// A repeated name replaces the earlier value in this stub, whereas ksoap2's SoapObject
		// keeps both properties.
		properties.put(name, value);
		return this;
	}
}
