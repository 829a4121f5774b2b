// Stand-in for the ksoap2 library: org.ksoap2.serialization.SoapSerializationEnvelope, which holds
// the text result that HttpTransportSE parsed from the reply.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Kept for the callers; the stand-in always writes .NET style (parameters in the method's namespace). */
	public boolean dotNet;

	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The text of the method's Result element, or null when the reply had none. */
	public Object getResponse() {
		return response;
	}

	public void setResponse(Object response) {
		this.response = response;
	}
}
