/*
 * A serializable pair of byte arrays, a certificate and a private key, that the constructor
 * requires to be non-null and non-empty. If either is missing, it throws NullPointerException. The
 * getters return the stored arrays themselves.
 */
package com.bridenix.backup;

import java.io.Serializable;

public class CryptoContainerItem implements Serializable{
	private static final long serialVersionUID = 3813732485233830701L;
	
	private byte[] cert_ = null;
	private byte[] priv_ = null;	
		
	public CryptoContainerItem(byte[] certificate, byte[] privKey) {
		super();
		
		if(certificate != null && certificate.length > 0){
			cert_ = certificate;
		}else
			throw new NullPointerException();
			
		if(privKey != null && privKey.length > 0){
			priv_ = privKey;
		}else
			throw new NullPointerException();
	}
	
	public byte[] getCert() {
		return cert_;
	}

	public byte[] getPriv() {
		return priv_;
	}
	
	@Override
	public String toString() {
		// Prints only the two array lengths, never the certificate or key bytes.
		return "Crypto data: Cert Length->"+cert_.length+",Priv key length->"+priv_.length;
	}	
}
