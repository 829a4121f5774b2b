// Stand-in for the ksoap2 library: org.ksoap2.SoapEnvelope, the SOAP envelope base class (version
// constant and outgoing body only).
package org.ksoap2;

public class SoapEnvelope {

	/** SOAP 1.1. */
	public static final int VER11 = 110;

	/** The outgoing body, a SoapObject describing the method call. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}
}
