/*
 * Turns a list item click into a certificate selection by reading the item stored as the row
 * view's tag, which CertificateListDialogAdapter sets.
 */
package com.bridenix.ui.alertdialog.certificatelist;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnCertificateListItemClickListener implements AdapterView.OnItemClickListener
{
	public abstract void onCertificateSelected(CertificateListDialogItem certificate);
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		CertificateListDialogItem certificate = null;
		try
		{
			// A missing tag or one of another type leaves certificate null, so the click is
			// ignored.
			certificate = (CertificateListDialogItem) view.getTag();
		}
		catch (Exception e)
		{
		}

		if (certificate != null)
		{
			onCertificateSelected(certificate);
		}
	}
}
