package com.bridenix.backup;

/**
 * Each ordinal is written as the first byte of a container. Keep the existing order and add new
 * constants at the end.
 */
public enum BackupRestoreType {
	/**
	 * Backup/restore type which signals that certificate and key are
	 * backed/restored
	 */
	BACKUP_RESTORE_CERT_AND_KEY,
	/**
	 * Backup/restore type which signals that contacts are backed/restored
	 */
	BACKUP_RESTORE_CONTACTS,
	/**
	 * Backup/restore type which signals that messages are backed/restored
	 */
	BACKUP_RESTORE_MESSAGES,
	/**
	 * Backup/restore type which signals that settings are backed/restored
	 */
	BACKUP_RESTORE_SETTINGS,
	/**
	 * Backup/restore type which signals that HMAC of backup container is
	 * backed/restored.
	 */
	BACKUP_RESTORE_CONTAINER_HMAC,
}
