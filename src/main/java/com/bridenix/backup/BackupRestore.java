/*
 * Runs one backup or restore step of a BackupRestoreProvider on a new background thread. The
 * worker fetches the provider's input, encrypts or decrypts it, then hands the result back to the
 * provider. Start and each failure are reported both to the listener given here and as a broadcast
 * sent through the provider. A successful final stage sends no event from here; the provider
 * continues the chain through its own listener.
 */
package com.bridenix.backup;

public class BackupRestore {
	private BackupRestoreListener stateListener_ = null;

	public BackupRestore(BackupRestoreListener listener) {
		stateListener_ = listener;
	}

	private void backupRestoreDataWorker(BackupRestoreProvider backupProvider) {

		// The start event reaches the listener before the broadcast; the failure events below go
		// out in the opposite order.
		stateListener_.stateChanged(backupProvider.getBackupType(),
				BackupRestoreEvent.BACKUP_RESTORE_START_EVENT);
		backupProvider
				.sendContainerBroadcast(BackupRestoreEvent.BACKUP_RESTORE_START_EVENT);

		byte[] data = backupProvider.getInputData();

		if (data == null || data.length == 0) {
			backupProvider
					.sendContainerBroadcast(BackupRestoreEvent.BACKUP_RESTORE_INVALID_BACKUP_DATA_EVENT);

			stateListener_.stateChanged(
					backupProvider.getBackupType(),
					BackupRestoreEvent.BACKUP_RESTORE_INVALID_BACKUP_DATA_EVENT);

			return;
		}

		byte[] cipherData = backupProvider.cipher(data);
		if (cipherData == null || cipherData.length == 0) {
			backupProvider
					.sendContainerBroadcast(BackupRestoreEvent.BACKUP_RESTORE_INVALID_CIPHER_DATA_EVENT);

			stateListener_.stateChanged(
					backupProvider.getBackupType(),
					BackupRestoreEvent.BACKUP_RESTORE_INVALID_CIPHER_DATA_EVENT);

			return;
		}

		// A false result is reported with the invalid-cipher event, the same one used when the
		// cipher step returns nothing.
		if (!backupProvider.employOutputData(cipherData)) {
			backupProvider
					.sendContainerBroadcast(BackupRestoreEvent.BACKUP_RESTORE_INVALID_CIPHER_DATA_EVENT);

			stateListener_.stateChanged(
					backupProvider.getBackupType(),
					BackupRestoreEvent.BACKUP_RESTORE_INVALID_CIPHER_DATA_EVENT);
		}
	}

	/**
	 * Returns as soon as the thread is started. True means only that a provider was given, not
	 * that the step succeeded; outcomes arrive later as events.
	 */
	public boolean backupRestoreData(final BackupRestoreProvider backupProvider) {

		if (backupProvider == null)
			return false;

		Thread backupRestoreDataThread = new Thread() {
			@SuppressWarnings("synthetic-access")
			public void run() {
				backupRestoreDataWorker(backupProvider);
			}
		};

		backupRestoreDataThread.start();

		return true;
	}

	public BackupRestoreListener getStateListener() {
		return stateListener_;
	}
}
