package com.bridenix.backup;

/**
 * Fires once per backup or restore, on errors too, so callers must check backupSuccessState.
 */
public interface BackupRestoreCallback {
	/**
	 * Called to inform that backup/restore process is done. This notification
	 * is fired even in case of an error.
	 * 
	 * @param backupSuccessState
	 *            - Was the operation finished successfully?
	 * @param operation
	 *            - operation type (backup/restore)
	 * @param type
	 *            - type of backup data (contacts, settings, etc)
	 */
	public void backupRestoreDone(boolean backupSuccessState,
			BackupRestoreOperation operation, BackupRestoreType type);
}
