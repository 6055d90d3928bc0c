package com.bridenix.backup;

/**
 * Stages sent through BackupRestoreListener.stateChanged, and as the constant's name in the event
 * extra of provider broadcasts.
 */
public enum BackupRestoreEvent {
	/**
	 * Signals that operation was done
	 */
	BACKUP_RESTORE_DONE_EVENT,
	/**
	 * Signals that general error happened during operation
	 */
	BACKUP_RESTORE_GENERAL_ERROR_EVENT,
	/**
	 * Signals that invalid data for {backup/restore} was supplied
	 */
	BACKUP_RESTORE_INVALID_BACKUP_DATA_EVENT,
	/**
	 * Signals that supplied data cannot be processed
	 */
	BACKUP_RESTORE_INVALID_CIPHER_DATA_EVENT,
	/**
	 * Signals that operation started
	 */
	BACKUP_RESTORE_START_EVENT,
	/**
	 * Signals beginning of the process (stateListener_ should be set to callback
	 * to step further on)
	 */
	BACKUP_RESTORE_IDLE,
	/**
	 * Signals that HMAC is different
	 */
	BACKUP_RESTORE_HMAC_ERROR,
}
