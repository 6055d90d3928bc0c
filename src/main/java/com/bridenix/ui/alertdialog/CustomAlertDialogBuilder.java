/*
 * Builds a Holo-themed alert dialog around one inflated custom layout instead of the platform's
 * own title, message and button areas. The constructor looks up every widget once and keeps it in
 * a field. Each setter or add method then fills one widget and makes it visible, so a widget that
 * is never configured keeps whatever visibility the layout gives it. The add methods return the
 * widget itself, which is how callers later read typed text, the checkbox state or list clicks.
 * Button clicks go straight to the given View.OnClickListener, and nothing here dismisses the
 * dialog.
 */
package com.bridenix.ui.alertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenix.R;

public class CustomAlertDialogBuilder extends AlertDialog.Builder
{
	private TextView title;
	private TextView message;
	private ImageView errorIcon;
	private EditText password;
	private EditText input;
	private Button okButton;
	private Button noButton;
	private Button cancelButton;
	private CheckBox cachePasswordCheckBox;
	private ListView listView;

	public enum IconType
	{
		None, Error, Password
	}

	public CustomAlertDialogBuilder(Context context)
	{
		// Only the base builder gets the Holo theme wrapper; the custom view below is inflated
		// from the caller's unwrapped context.
		super(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root means the layout gets no parent layout params until setView places it in the
		// dialog.
		View customDialogView = layoutInflater.inflate(R.layout.shellsafe_alertdialog, null);

		title = (TextView) customDialogView.findViewById(R.id.alertDialogTitleTextView);
		message = (TextView) customDialogView.findViewById(R.id.alertDialogMessageTextView);
		errorIcon = (ImageView) customDialogView.findViewById(R.id.alertDialogErrorIcon);
		password = (EditText) customDialogView.findViewById(R.id.alertDialogPasswordEditText);
		input = (EditText) customDialogView.findViewById(R.id.alertDialogInputEditText);
		okButton = (Button) customDialogView.findViewById(R.id.alertDialogOkButton);
		noButton = (Button) customDialogView.findViewById(R.id.alertDialogNoButton);
		cancelButton = (Button) customDialogView.findViewById(R.id.alertDialogCancelButton);
		cachePasswordCheckBox = (CheckBox) customDialogView.findViewById(R.id.alertDialogPasswordCacheCheckBox);
		listView = (ListView) customDialogView.findViewById(R.id.alertDialogListView);

		setView(customDialogView);
	}

	/**
	 * Writes into the custom title view and returns this for chaining. The base builder's own
	 * title is never set, so the platform header stays empty.
	 */
	@Override
	public AlertDialog.Builder setTitle(CharSequence title)
	{
		this.title.setText(title);
		this.title.setVisibility(View.VISIBLE);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence message)
	{
		this.message.setText(message);
		this.message.setVisibility(View.VISIBLE);
		return this;
	}

	public EditText addPaswordField()
	{
		password.setVisibility(View.VISIBLE);
		return password;
	}

	public CheckBox addCachingPasswordCheckBox(String checkBoxText, boolean checkBoxValue)
	{
		cachePasswordCheckBox.setVisibility(View.VISIBLE);
		cachePasswordCheckBox.setChecked(checkBoxValue);
		cachePasswordCheckBox.setText(checkBoxText);
		return cachePasswordCheckBox;
	}

	public EditText addInputField()
	{
		input.setVisibility(View.VISIBLE);
		return input;
	}

	public ListView addListViewOptions(ListAdapter adapter, AdapterView.OnItemClickListener listener)
	{
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
		listView.setVisibility(View.VISIBLE);
		return listView;
	}

	/**
	 * This overloads rather than overrides the base method because the listener type differs, so
	 * calls with a DialogInterface listener still go to the base builder.
	 */
	public AlertDialog.Builder setPositiveButton(CharSequence text, View.OnClickListener listener)
	{
		okButton.setText(text);
		okButton.setOnClickListener(listener);
		okButton.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog.Builder setNegativeButton(CharSequence text, View.OnClickListener listener)
	{
		noButton.setText(text);
		noButton.setOnClickListener(listener);
		noButton.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog.Builder setCancelButton(CharSequence text, View.OnClickListener listener)
	{
		cancelButton.setText(text);
		cancelButton.setOnClickListener(listener);
		cancelButton.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * The icon is made visible first and then hidden again for None or any other value; for
	 * example, Error leaves it visible with the error drawable. A null type throws
	 * NullPointerException at the switch.
	 */
	public void setIconType(IconType type)
	{
		errorIcon.setVisibility(View.VISIBLE);
		switch (type)
		{
			case None:
				errorIcon.setVisibility(View.GONE);
				break;
			case Error:
				errorIcon.setImageResource(R.drawable.shellsafe_alert_icon_error);
				break;
			case Password:
				errorIcon.setImageResource(R.drawable.shellsafe_alert_icon_password);
				break;
			default:
				errorIcon.setVisibility(View.GONE);
				break;
		}
	}
}
