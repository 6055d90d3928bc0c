/*
 * Shows a list of certificate items as rows with upper-cased name, issuer and serial. Each row
 * view is tagged with its item so that a click listener can get the item back from the clicked
 * view.
 */
package com.bridenix.ui.alertdialog.certificatelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bridenix.R;

import java.util.List;

public class CertificateListDialogAdapter extends ArrayAdapter<CertificateListDialogItem>
{
	private Context context = null;
	private List<CertificateListDialogItem> certificates = null;

	public CertificateListDialogAdapter(Context context, List<CertificateListDialogItem> certificates)
	{
		super(context, R.layout.shellsafe_alertdialog_certificate_list_item, certificates);

		this.context = context;
		this.certificates = certificates;
	}

	@Override
	public int getCount()
	{
		return certificates.size();
	}

	/**
	 * Reuses the recycled row when one is given and otherwise inflates a new one. The name, issuer
	 * and serial must be non-null, since each is upper-cased with the default locale.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.shellsafe_alertdialog_certificate_list_item, parent, false);
		}

		CertificateListDialogItem certificate = certificates.get(position);
		((TextView) convertView.findViewById(R.id.alertDialogCertificateListItemName)).setText(certificate.getName().toUpperCase());
		((TextView) convertView.findViewById(R.id.alertDialogCertificateListItemIssuer)).setText(certificate.getIssuer().toUpperCase());
		((TextView) convertView.findViewById(R.id.alertDialogCertificateListItemSerial)).setText(certificate.getSerial().toUpperCase());
		// OnCertificateListItemClickListener reads this tag back when the row is clicked.
		convertView.setTag(certificate);
		return convertView;
	}

}
