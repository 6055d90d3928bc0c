/*
 * Callback that receives each backup or restore event together with its operation and the
 * container being processed.
 */
package com.bridenix.ui.backupRestore;

import com.bridenix.backup.BackupRestoreEvent;
import com.bridenix.backup.BackupRestoreOperation;
import com.bridenix.backup.BackupRestoreType;

public interface IBackupRestoreProcessListener
{
	public void onBackupRestoreEvent ( BackupRestoreOperation backupRestoreoperation, BackupRestoreType backupRestoreContainerType, BackupRestoreEvent backupRestoreEvent );
}
