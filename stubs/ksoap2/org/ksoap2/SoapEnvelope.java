/*
 * Stand-in for the ksoap2 library (not served by any registry here): a small replacement with
 * only the members the app calls, doing real SOAP 1.1 over HttpURLConnection.
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyOut;
	public Object bodyIn;
	public boolean dotNet;
	protected final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	// The request document: the body holds the method element, its properties as children (in the
	// method's namespace when dotNet, unqualified otherwise).
	public String toXml() {
		SoapObject method = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"")
				.append(ENV).append("\"><soap:Body>");
		if (dotNet) {
			sb.append('<').append(method.getName()).append(" xmlns=\"").append(escape(method.getNamespace())).append("\">");
		} else {
			sb.append("<n0:").append(method.getName()).append(" xmlns:n0=\"").append(escape(method.getNamespace())).append("\">");
		}
		for (int i = 0; i < method.getPropertyCount(); i++) {
			String name = method.getPropertyName(i);
			Object value = method.getProperty(i);
			sb.append('<').append(name).append('>').append(escape(value == null ? "" : value.toString())).append("</").append(name).append('>');
		}
		sb.append(dotNet ? "</" + method.getName() + ">" : "</n0:" + method.getName() + ">");
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
