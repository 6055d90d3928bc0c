/*
 * Serializable record of one contact inside the contacts backup container: serial, display name,
 * active flag, an optional certificate and a flag saying whether that certificate is used.
 */
package com.bridenix.backup;

import java.io.Serializable;

public class ContactContainerItem implements Serializable {

	/**
	 * A fixed value keeps previously serialized items readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 10374625392746740L;
	private String contactSerial_ = "";
	private String contactName_ = "";
	private boolean contactState_ = false;
	private byte[] contactCert_ = null;
	private boolean useCert_ = false;

	/**
	 * The serial must be non-null and non-empty. When useCert is true, the certificate must be
	 * non-null and non-empty. Breaking either rule throws NullPointerException, while the name is
	 * not checked and may be null.
	 */
	public ContactContainerItem(String serial, String name, boolean state,
			byte[] cert, boolean useCert) {
		// check if some mandatory fields are not inited
		if ((serial == null) || serial.equalsIgnoreCase("")) {
			throw new NullPointerException();
		}
		if (useCert && ((cert == null) || (cert.length <= 0))) {
			throw new NullPointerException();
		}
		contactSerial_ = serial;
		useCert_ = useCert;
		contactCert_ = cert;
		contactState_ = state;
		contactName_ = name;
	}

	/**
	 * @return the contactSerial
	 */
	public String getContactSerial() {
		return contactSerial_;
	}

	/**
	 * @return the contactName
	 */
	public String getContactName() {
		return contactName_;
	}

	/**
	 * @return the contactState
	 */
	public boolean isContactState() {
		return contactState_;
	}

	/**
	 * @return the contactCert
	 */
	public byte[] getContactCert() {
		return contactCert_;
	}

	/**
	 * @return the useCert
	 */
	public boolean isUseCert() {
		return useCert_;
	}

	@Override
	public String toString() {
		// Leaves out the name and the certificate bytes.
		return "Contact:"+contactSerial_+"(serial),"+contactState_+"(active),"+ useCert_+"(use cert)";
	}
}
