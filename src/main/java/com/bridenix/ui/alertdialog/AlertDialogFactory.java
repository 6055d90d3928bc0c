/*
 * Builds and shows the app's standard dialogs: one-button error and message dialogs, a yes/cancel
 * confirmation, a text input, two password prompts and a single progress dialog. Every show method
 * wraps its work in runOnMain, builds through newBuilder with the shared title, message, icon and
 * cancelable setup, wires its buttons, and hands the builder to show. Cancel buttons call cancel()
 * on the dialog, so both they and the back key reach the same OnCancelListener and the listener's
 * cancel action. The static progressDialog is the only state kept between calls.
 */
package com.bridenix.ui.alertdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bridenix.R;
import com.bridenix.utils.Log;

/**
 * Shows the app's dialogs, built with CustomAlertDialogBuilder. Its buttons do not dismiss on
 * their own, so each click dismisses the dialog first and then calls the listener; back (cancel)
 * calls the listener's cancel action. Work runs on the main thread, and a null or finishing
 * context shows nothing. One progress dialog at a time, closed by dismissProgressDialog.
 */
public final class AlertDialogFactory
{
	/**
	 * The progress dialog last shown successfully, or null; it is read and written only on the
	 * main thread, by showProgressDialog and dismissCurrentProgress.
	 */
	private static ProgressDialog progressDialog = null;

	private AlertDialogFactory()
	{
	}

	/**
	 * Adapts the error listener to the two runnables of showOkDialog and uses the error icon; with
	 * a null listener, OK and back only close the dialog.
	 */
	public static void showErrorDialog(final Context context, final String title, final String message, final ErrorDialogListener listener)
	{
		showOkDialog(context, title, message, CustomAlertDialogBuilder.IconType.Error, listener == null ? null : new Runnable()
		{
			@Override
			public void run()
			{
				listener.OnErrorDialogActionPositive();
			}
		}, listener == null ? null : new Runnable()
		{
			@Override
			public void run()
			{
				listener.OnErrorDialogActionCancel();
			}
		});
	}

	/**
	 * Same as showErrorDialog but with no icon, calling the message listener instead.
	 */
	public static void showMessageDialog(final Context context, final String title, final String message, final MessageDialogListener listener)
	{
		showOkDialog(context, title, message, CustomAlertDialogBuilder.IconType.None, listener == null ? null : new Runnable()
		{
			@Override
			public void run()
			{
				listener.OnMessageDialogActionPositive();
			}
		}, listener == null ? null : new Runnable()
		{
			@Override
			public void run()
			{
				listener.OnMessageDialogActionCancel();
			}
		});
	}

	/** A dialog with one OK button; positive and cancel may be null. */
	private static void showOkDialog(final Context context, final String title, final String message, final CustomAlertDialogBuilder.IconType icon, final Runnable positive, final Runnable cancel)
	{
		runOnMain(context, new Runnable()
		{
			@Override
			public void run()
			{
				CustomAlertDialogBuilder builder = newBuilder(context, title, message, icon);
				// A one-element array lets the click listener, which is created before the dialog
				// exists, reach the dialog that show returns; a click can only come after the
				// assignment below.
				final AlertDialog[] dialog = new AlertDialog[1];
				builder.setPositiveButton(context.getString(R.string.alertDialogOk), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Dismissing does not trigger the OnCancelListener, so OK never also fires
						// the cancel action.
						dialog[0].dismiss();
						if (positive != null)
							positive.run();
					}
				});
				// Reached when the user cancels the dialog, e.g. with the back key, which
				// newBuilder allows.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						if (cancel != null)
							cancel.run();
					}
				});
				// show returns the dialog even when showing it failed, so dialog[0] is never left
				// null here.
				dialog[0] = show(builder);
			}
		});
	}

	/**
	 * Yes dismisses the dialog and calls the positive action; Cancel and back both end in the
	 * cancel action.
	 */
	public static void showConfirmationDialog(final Context context, final String title, final String message, final ConfirmationDialogListener listener)
	{
		runOnMain(context, new Runnable()
		{
			@Override
			public void run()
			{
				CustomAlertDialogBuilder builder = newBuilder(context, title, message, CustomAlertDialogBuilder.IconType.None);
				final AlertDialog[] dialog = new AlertDialog[1];
				builder.setPositiveButton(context.getString(R.string.alertDialogYes), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog[0].dismiss();
						if (listener != null)
							listener.OnConfirmationDialogActionPositive();
					}
				});
				// Uses cancel() rather than dismiss(), so the Cancel button runs the same
				// OnCancelListener as the back key.
				builder.setCancelButton(context.getString(R.string.alertDialogCancel), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog[0].cancel();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						if (listener != null)
							listener.OnConfirmationDialogActionCancel();
					}
				});
				dialog[0] = show(builder);
			}
		});
	}

	/**
	 * The positive action receives the field's text as it is at click time; an empty field gives
	 * an empty string.
	 */
	public static void showInputDialog(final Context context, final String title, final String message, final String initialText, final InputDialogListener listener)
	{
		runOnMain(context, new Runnable()
		{
			@Override
			public void run()
			{
				CustomAlertDialogBuilder builder = newBuilder(context, title, message, CustomAlertDialogBuilder.IconType.None);
				final EditText input = builder.addInputField();
				if (initialText != null)
				{
					input.setText(initialText);
					// Puts the cursor after the prefilled text: for "abc" the selection is set to
					// 3, so typing appends.
					input.setSelection(input.getText().length());
				}
				final AlertDialog[] dialog = new AlertDialog[1];
				builder.setPositiveButton(context.getString(R.string.alertDialogOk), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog[0].dismiss();
						if (listener != null)
							listener.OnInputDialogActionPositive(input.getText().toString());
					}
				});
				builder.setCancelButton(context.getString(R.string.alertDialogCancel), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog[0].cancel();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						if (listener != null)
							listener.OnInputDialogActionCancel();
					}
				});
				dialog[0] = show(builder);
			}
		});
	}

	/**
	 * A password prompt with the password icon; OK passes the typed text as a String, while Cancel
	 * and back call the cancel action.
	 */
	public static void showPasswordDialog(final Context context, final String title, final String message, final PasswordDialogListener listener)
	{
		runOnMain(context, new Runnable()
		{
			@Override
			public void run()
			{
				CustomAlertDialogBuilder builder = newBuilder(context, title, message, CustomAlertDialogBuilder.IconType.Password);
				final EditText password = builder.addPaswordField();
				final AlertDialog[] dialog = new AlertDialog[1];
				builder.setPositiveButton(context.getString(R.string.alertDialogOk), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog[0].dismiss();
						if (listener != null)
							listener.OnPasswordDialogActionPositive(password.getText().toString());
					}
				});
				builder.setCancelButton(context.getString(R.string.alertDialogCancel), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog[0].cancel();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						if (listener != null)
							listener.OnPasswordDialogActionCancel();
					}
				});
				dialog[0] = show(builder);
			}
		});
	}

	/** The password dialog with a box to have the password remembered. */
	public static void showPasswordCachingDialog(final Context context, final String title, final String message, final String checkBoxText, final boolean checked, final PasswordCachingDialogListener listener)
	{
		runOnMain(context, new Runnable()
		{
			@Override
			public void run()
			{
				CustomAlertDialogBuilder builder = newBuilder(context, title, message, CustomAlertDialogBuilder.IconType.Password);
				final EditText password = builder.addPaswordField();
				// Its state is read only when OK is clicked and is passed along with the password;
				// cancelling reports neither.
				final CheckBox caching = builder.addCachingPasswordCheckBox(checkBoxText, checked);
				final AlertDialog[] dialog = new AlertDialog[1];
				builder.setPositiveButton(context.getString(R.string.alertDialogOk), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog[0].dismiss();
						if (listener != null)
							listener.OnPasswordDialogActionPositive(password.getText().toString(), caching.isChecked());
					}
				});
				builder.setCancelButton(context.getString(R.string.alertDialogCancel), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog[0].cancel();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						if (listener != null)
							listener.OnPasswordDialogActionCancel();
					}
				});
				dialog[0] = show(builder);
			}
		});
	}

	/** Replaces any open progress dialog; it cannot be cancelled by the user. */
	public static void showProgressDialog(final Context context, final String title, final String message)
	{
		runOnMain(context, new Runnable()
		{
			@Override
			public void run()
			{
				// Any earlier progress dialog is closed and forgotten first, so at most one is
				// tracked.
				dismissCurrentProgress();
				ProgressDialog dialog = new ProgressDialog(context);
				if (title != null)
					dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				// The user has no way to close it, so only dismissProgressDialog or a later
				// showProgressDialog removes it.
				dialog.setCancelable(false);
				try
				{
					dialog.show();
					// Recorded only once shown, so a dialog whose show threw is never dismissed
					// later.
					progressDialog = dialog;
				}
				catch (RuntimeException e)
				{
					Log.e(AlertDialogFactory.class.getName(), "showProgressDialog: cannot show", e);
				}
			}
		});
	}

	/**
	 * Needs no context and skips the finishing check of runOnMain, so it can be called from any
	 * thread, even when nothing is showing.
	 */
	public static void dismissProgressDialog()
	{
		Runnable dismiss = new Runnable()
		{
			@Override
			public void run()
			{
				dismissCurrentProgress();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			dismiss.run();
		else
			new Handler(Looper.getMainLooper()).post(dismiss);
	}

	private static void dismissCurrentProgress()
	{
		// The field is cleared before dismissing, so a dismiss that throws still leaves no stale
		// dialog behind.
		ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null && dialog.isShowing())
		{
			try
			{
				dialog.dismiss();
			}
			catch (RuntimeException e)
			{
				Log.e(AlertDialogFactory.class.getName(), "dismissProgressDialog: window already gone", e);
			}
		}
	}

	/**
	 * A null title or message is left unset rather than passed on.
	 */
	private static CustomAlertDialogBuilder newBuilder(Context context, String title, String message, CustomAlertDialogBuilder.IconType icon)
	{
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);
		if (title != null)
			builder.setTitle(title);
		if (message != null)
			builder.setMessage(message);
		builder.setIconType(icon);
		builder.setCancelable(true);
		return builder;
	}

	/**
	 * Creates and shows the dialog, logging instead of throwing when the window cannot take it;
	 * the dialog is returned either way.
	 */
	private static AlertDialog show(CustomAlertDialogBuilder builder)
	{
		AlertDialog dialog = builder.create();
		try
		{
			dialog.show();
		}
		catch (RuntimeException e)
		{
			// A context without a window (not an Activity, or one already gone) cannot show dialogs.
			Log.e(AlertDialogFactory.class.getName(), "show: cannot show dialog", e);
		}
		return dialog;
	}

	/**
	 * The gate and thread hop for every show method: a null context or a finishing Activity drops
	 * the request with a log entry, and other contexts pass. The finishing check runs on the
	 * calling thread, before any post.
	 */
	private static void runOnMain(Context context, final Runnable action)
	{
		if (context == null)
		{
			Log.e(AlertDialogFactory.class.getName(), "No context, dialog not shown");
			return;
		}
		if (context instanceof Activity && ((Activity) context).isFinishing())
		{
			Log.e(AlertDialogFactory.class.getName(), "Activity finishing, dialog not shown");
			return;
		}
		// On the main thread the action runs at once, so the dialog exists when the call returns;
		// from other threads it is posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper())
			action.run();
		else
			new Handler(Looper.getMainLooper()).post(action);
	}
}
