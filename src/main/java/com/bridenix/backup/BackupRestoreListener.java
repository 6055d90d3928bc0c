package com.bridenix.backup;

/**
 * Backup/restore state listener. This listener should be propagated to
 * {@link BackupRestore} and {@link BackupRestoreProvider}
 * 
 */
public interface BackupRestoreListener {
	/**
	 * Called to move to next BackupRestoreProvider container
	 * 
	 * @param newDataToNextContainer
	 *            - data which should be sent to next container
	 */
	public void moveToNextContainer(byte[] newDataToNextContainer);

	/**
	 * Called to inform of the new operation state
	 * 
	 * @param type
	 *            - backup/restore data type
	 * @param event
	 *            - operation state
	 */
	public void stateChanged(BackupRestoreType type, BackupRestoreEvent event);
}
