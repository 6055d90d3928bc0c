package com.bridenix.backup;

import android.content.Context;
import android.content.Intent;

import com.bridenix.pbe.PBECipher;
import com.bridenix.service.SipService;

/**
 * Base for one backup/restore container. Subclasses supply the input and consume the output. This
 * class does the password cipher, the container framing and the broadcasts.
 */
public abstract class BackupRestoreProvider {
	/**
	 * Used for sending broadcasts for each container. Uses
	 * {@link Context#sendBroadcast(Intent)}
	 */
	public final static String BACKUP_RESTORE_PROVIDER_ACTION = "COM.BRIDENIX.BACKUP.RESTORE.PROVIDER";

	/**
	 * Operation extra header for {@link #BACKUP_RESTORE_PROVIDER_ACTION}
	 * broadcasts. Its value is a String representation of
	 * {@link BackupRestoreOperation}
	 */
	public final static String BACKUP_RESTORE_PROVIDER_OPERATION_EXTRA = "COM.BRIDENIX.BACKUP.RESTORE.PROVIDER.OPERATION.EXTRA";
	/**
	 * Type extra header for {@link #BACKUP_RESTORE_PROVIDER_ACTION} broadcasts.
	 * Its value is a String representation of {@link BackupRestoreType}
	 */
	public final static String BACKUP_RESTORE_PROVIDER_TYPE_EXTRA = "COM.BRIDENIX.BACKUP.RESTORE.PROVIDER.TYPE.EXTRA";
	/**
	 * Event extra header for {@link #BACKUP_RESTORE_PROVIDER_ACTION} broadcasts.
	 * Its value is a String representation of {@link BackupRestoreEvent}
	 */
	public final static String BACKUP_RESTORE_PROVIDER_EVENT_EXTRA = "COM.BRIDENIX.BACKUP.RESTORE.PROVIDER.EVENT.EXTRA";

	/** Password based encrypter/decryptor */
	private PBECipher pbeCipher_ = null;

	/** Stored restore data (each provider should have own data!) */
	private byte[] restoreData_ = null;

	/** SipService handle */
	protected SipService mService_ = null;

	/** Who should be listening on restoring */
	protected BackupRestoreListener stateListener_ = null;

	private BackupRestoreOperation backupOp_;
	private BackupRestoreType backupType_;

	/**
	 * Constructs an object for start/stop backup/restore.
	 * 
	 * @param service
	 *            - service handle
	 * @param password
	 *            - password which should be used for encryption/decryption
	 * @param operation
	 *            - operation which should be done (backup vs restore)
	 * @param type
	 *            - backup/restore data type
	 * @param listener
	 *            - listener for state notifications
	 */
	public BackupRestoreProvider(SipService service, String password,
			BackupRestoreOperation operation, BackupRestoreType type,
			BackupRestoreListener listener) {
		mService_ = service;
		// The password is held only inside the cipher. getPassword reads it back from there.
		pbeCipher_ = new PBECipher(password);
		backupOp_ = operation;
		backupType_ = type;
		stateListener_ = listener;
	}

	/**
	 * Feed provider with received data (restore)
	 * 
	 * @param restoreData
	 *            - data to be used for restoring
	 */
	public void feedRestoreData(byte[] restoreData) {
		// Keeps the array reference, not a copy. Subclasses return it from getInputData when
		// restoring.
		restoreData_ = restoreData;
	}

	/**
	 * Overridable method for providing data which should be used for
	 * backuping/restoring
	 * 
	 * @return data which should be used for backuping/restoring
	 */
	public abstract byte[] getInputData();

	/**
	 * Overridable method for employing data received after data (backup/restore
	 * from one container to next)
	 * 
	 * @param dataToAct
	 *            - data which should be employed:
	 *            <ul>
	 *            <li>store somehow in the case of backup
	 *            <li>data which should be used for restoring. Please, note that
	 *            {@link #feedRestoreData(byte[])} is available for restoring -
	 *            use it!
	 *            </ul>
	 * @return true if employing done correctly, false otherwise
	 */
	public abstract boolean employOutputData(byte[] dataToAct);

	/**
	 * Encrypts and decrypts supplied data - depending on operation type
	 * (backup/restore)
	 * 
	 * @param data
	 *            - data which should be encrypted/decrypted
	 * @return encrypted/decrypted data
	 */
	protected byte[] cipher(byte[] data) {
		byte[] cipherData = null;
		// Null or empty input gives null, which BackupRestore reports as invalid cipher data.
		if (data == null || data.length <= 0)
			return null;
		
		// If the operation is neither value, for example null, the result stays null.
		if (getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION)
			cipherData = pbeCipher_.encrypt(data);
		else if (getBackupOperation() == BackupRestoreOperation.RESTORE_OPERATION)
			cipherData = pbeCipher_.decrypt(data);
		return cipherData;
	}

	/**
	 * Builds backup/restore container according to BackupRestoreProvider spec.
	 * 
	 * @param data
	 *            - data which should be packed
	 * @return container based on input data
	 */
	protected byte[] buildContainer(byte[] data) {
		if (data == null || data.length <= 0)
			return null;
		
		// Layout is one type byte, a 4-byte big-endian length, then the payload. For example, 300
		// bytes of contacts data give 01 00 00 01 2C followed by the 300 bytes, 305 bytes in all.
		byte[] container = new byte[5 + data.length];
		// The tag is the enum ordinal, so reordering BackupRestoreType changes what existing
		// containers mean.
		container[0] = (byte) (getBackupType().ordinal() & 0xFF);
		container[1] = (byte) ((data.length >> 24) & 0xFF);
		container[2] = (byte) ((data.length >> 16) & 0xFF);
		container[3] = (byte) ((data.length >> 8) & 0xFF);
		container[4] = (byte) (data.length & 0xFF);
		
		for (int i = 0; i < data.length; i++)
			container[ 5 + i] = data[i]; 
			
		return container;
	}

	/**
	 * Used for easier design for getting info about backup/restore process.
	 * Process relates with current object backup operation and backup type.
	 * Event is sent to all who are interested in it - finished service for
	 * example
	 * 
	 * @param event
	 *            - backup/restore event which shall be sent
	 * @return true if success, false otherwise
	 */
	protected boolean sendContainerBroadcast(BackupRestoreEvent event) {
		Intent intent = new Intent();
		
		intent.setAction(BACKUP_RESTORE_PROVIDER_ACTION);
		intent.putExtra(BACKUP_RESTORE_PROVIDER_OPERATION_EXTRA,
				getBackupOperation().toString()); // assumption is that it will
													// be transferred as string
													// object (ASCII safe
													// string)
		intent.putExtra(BACKUP_RESTORE_PROVIDER_TYPE_EXTRA, getBackupType()
				.toString()); // assumption is that it will be transferred as
								// string object (ASCII safe string)
		intent.putExtra(BACKUP_RESTORE_PROVIDER_EVENT_EXTRA, event.toString());
		// Always returns true, because sendBroadcast reports no delivery result.
		mService_.sendBroadcast(intent);
		
		return true;
	}

	/**
	 * @return the backupOp
	 */
	public BackupRestoreOperation getBackupOperation() {
		return backupOp_;
	}

	/**
	 * @return the backupType
	 */
	public BackupRestoreType getBackupType() {
		return backupType_;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return pbeCipher_.getPassword();
	}

	/**
	 * @return the restoreData
	 */
	public byte[] getRestoreData() {
		return restoreData_;
	}

	/**
	 * Returns {@link Context} object which can be handy in many ways
	 * 
	 * @return Context object
	 */
	public Context getContext() {
		// The service object itself serves as the Context.
		return mService_;
	}
}
