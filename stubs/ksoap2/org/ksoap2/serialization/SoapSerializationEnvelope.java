/*
 * Stand-in for the ksoap2 library (not served by any registry here): a small replacement with
 * only the members the app calls.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	// The first property of the reply, i.e. the method's result.
	public Object getResponse() throws Exception {
		if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).getPropertyCount() == 0)
			throw new Exception("no response");
		return ((SoapObject) bodyIn).getProperty(0);
	}
}
