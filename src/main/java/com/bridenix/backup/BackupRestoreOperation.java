package com.bridenix.backup;

/**
 * Decides whether a provider's cipher() encrypts (backup) or decrypts (restore).
 */
public enum BackupRestoreOperation {
	/**
	 * Operation for backup
	 */
	BACKUP_OPERATION,
	/**
	 * Operation for restore
	 */
	RESTORE_OPERATION
}
