/*
 * Stand-in for the ksoap2 library (not served by any registry here): posts the envelope with the
 * SOAPAction header over HttpURLConnection and parses the reply body into SoapObjects; a SOAP
 * fault is thrown as an exception with its faultstring.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
	public boolean debug;
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		byte[] request = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try {
			OutputStream os = conn.getOutputStream();
			os.write(request);
			os.close();
			int code = conn.getResponseCode();
			InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (is == null) throw new Exception("HTTP " + code);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
			is.close();
			parseResponse(envelope, bos.toByteArray(), code);
		} finally {
			conn.disconnect();
		}
	}

	private static void parseResponse(SoapEnvelope envelope, byte[] body, int code) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root;
		try {
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			throw new Exception("HTTP " + code + ": " + e.getMessage());
		}
		Element bodyEl = firstChild(root);
		while (bodyEl != null && !"Body".equals(bodyEl.getLocalName())) bodyEl = nextSibling(bodyEl);
		Element result = bodyEl == null ? null : firstChild(bodyEl);
		if (result == null) throw new Exception("HTTP " + code + ": no SOAP body");
		if ("Fault".equals(result.getLocalName())) {
			Element fs = firstChild(result);
			while (fs != null && !"faultstring".equals(fs.getLocalName())) fs = nextSibling(fs);
			throw new Exception(fs == null ? "SOAP fault" : fs.getTextContent());
		}
		envelope.bodyIn = toSoapObject(result);
	}

	private static SoapObject toSoapObject(Element el) {
		SoapObject obj = new SoapObject(el.getNamespaceURI(), el.getLocalName());
		for (Element child = firstChild(el); child != null; child = nextSibling(child)) {
			obj.addProperty(child.getLocalName(), firstChild(child) != null ? toSoapObject(child) : child.getTextContent());
		}
		return obj;
	}

	private static Element firstChild(Node node) {
		Node n = node.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
		return (Element) n;
	}

	private static Element nextSibling(Node node) {
		Node n = node.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
		return (Element) n;
	}
}
