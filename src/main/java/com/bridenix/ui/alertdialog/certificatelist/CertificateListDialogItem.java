/*
 * Holds a certificate's name, issuer and serial strings for one list row; they are set once in the
 * constructor and read through getters.
 */
package com.bridenix.ui.alertdialog.certificatelist;

public class CertificateListDialogItem
{
	String name = null;
	String issuer = null;
	String serial = null;

	public CertificateListDialogItem(String name, String issuer, String serial)
	{
		this.name = name;
		this.issuer = issuer;
		this.serial = serial;
	}

	public String getName()
	{
		return name;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public String getSerial()
	{
		return serial;
	}
}
