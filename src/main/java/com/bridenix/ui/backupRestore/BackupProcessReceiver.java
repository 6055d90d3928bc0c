/*
 * Receives backup and restore broadcasts and passes them to two listeners. Progress events are
 * decoded into operation, type and event enums, and the restore HMAC validation result goes to the
 * second listener. registerReceiver subscribes to both actions and unRegisterReceiver removes the
 * subscription, both on the context given to the constructor. If a listener is null, its action
 * does nothing.
 */
package com.bridenix.ui.backupRestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bridenix.backup.BackupRestoreEvent;
import com.bridenix.backup.BackupRestoreOperation;
import com.bridenix.backup.BackupRestoreType;
import com.bridenix.utils.Log;
import com.bridenix.utils.Receivers;

public class BackupProcessReceiver extends BroadcastReceiver
{
	IBackupRestoreProcessListener mBackupListener = null;
	IRestoreHMACListener mRestoreHMACListener = null;
	Context mContext = null;

	public BackupProcessReceiver(Context context, IBackupRestoreProcessListener backupListener, IRestoreHMACListener restoreHMACListener)
	{
		mContext = context;
		mBackupListener = backupListener;
		mRestoreHMACListener = restoreHMACListener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final Bundle bundle = intent.getExtras();
		if (bundle == null)
		{
			return;
		}

		Log.e("t4mLog", "Broadcast received");

		if (intent.getAction().equalsIgnoreCase("COM.BRIDENIX.BACKUP.RESTORE.PROVIDER"))
		{
			if (mBackupListener == null)
			{
				return;
			}

			// valueOf needs each extra to be an exact constant name; a missing or unknown name
			// throws an exception instead of being skipped.
			BackupRestoreOperation operation = BackupRestoreOperation.valueOf(bundle.getString("COM.BRIDENIX.BACKUP.RESTORE.PROVIDER.OPERATION.EXTRA"));
			BackupRestoreType type = BackupRestoreType.valueOf(bundle.getString("COM.BRIDENIX.BACKUP.RESTORE.PROVIDER.TYPE.EXTRA"));
			BackupRestoreEvent eventType = BackupRestoreEvent.valueOf(bundle.getString("COM.BRIDENIX.BACKUP.RESTORE.PROVIDER.EVENT.EXTRA"));
			mBackupListener.onBackupRestoreEvent(operation, type, eventType);
		}
		else if (intent.getAction().equalsIgnoreCase("BACKUP.SERVICE.IMPL.HMAC.VALIDATE.ACTION"))
		{
			if (mRestoreHMACListener == null)
			{
				return;
			}

			// An absent extra reads as false, which reports a failed verification.
			boolean verified = bundle.getBoolean("BACKUP.SERVICE.IMPL.HMAC._VALIDATED.EXTRA");
			mRestoreHMACListener.hmacVerified(verified);
		}
	}

	public void registerReceiver()
	{
		if (mContext == null)
		{
			return;
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("COM.BRIDENIX.BACKUP.RESTORE.PROVIDER");
		intentFilter.addAction("BACKUP.SERVICE.IMPL.HMAC.VALIDATE.ACTION");
		// Each registerReceiver call must be matched by exactly one unRegisterReceiver, since
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		Receivers.registerNotExported(mContext, this, intentFilter);
	}

	public void unRegisterReceiver()
	{
		if (mContext == null)
		{
			return;
		}

		mContext.unregisterReceiver(this);
	}

}
