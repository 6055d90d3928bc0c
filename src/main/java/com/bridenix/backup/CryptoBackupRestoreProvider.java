/*
 * Backs up and restores the logged-in user's certificate and private key as a single
 * CryptoContainerItem. Backup reads both from the user account service and serializes them. After
 * BackupRestore encrypts the result, it is framed with buildContainer and handed to the listener.
 * Restore deserializes the decrypted data and builds a PKCS#12 bundle protected by newPass_. It
 * then clears the local message, contact and invitation tables, removes SIP accounts, logs out and
 * in again with the bundle, and stores the resulting identity in settings. Only the second
 * constructor sets newPass_; with the first it stays null.
 */
package com.bridenix.backup;

import android.os.RemoteException;

import com.bridenix.connectivitymanager.AccountSipManager;
import com.bridenix.service.SipService;
import com.bridenix.service.impl.ISipUserAccountServiceImpl;
import com.bridenix.settings.SettingsManager;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;

import java.util.List;

public class CryptoBackupRestoreProvider extends BackupRestoreProvider {

	ItemsContainer<CryptoContainerItem> container_ = null;
	/**
	 * Password handed to createP12FromCertAndKey and Login during restore; backup does not read
	 * it.
	 */
	byte [] newPass_ = null;
	
	public CryptoBackupRestoreProvider(SipService service, String password,
			BackupRestoreOperation operation, BackupRestoreType type,
			BackupRestoreListener listener) {
		super(service, password, operation, type, listener);
		container_ = new ItemsContainer<CryptoContainerItem>();
	}

	public CryptoBackupRestoreProvider(SipService service, String password,
			byte [] newPass, BackupRestoreOperation operation, BackupRestoreType type,
			BackupRestoreListener listener) {
		super(service, password, operation, type, listener);
		container_ = new ItemsContainer<CryptoContainerItem>();
		newPass_ = newPass;
	}
	private byte[] backupCrypto() {
		
		Log.e(CryptoBackupRestoreProvider.class.getName(), "Backup crypto data provider");
		//get cert
		
		ISipUserAccountServiceImpl uas = null;
		byte [] cert = null;
		byte [] privKey = null;
		uas = mService_.getUserAccountService();		
		if (uas == null) {
			// service down
			Log.e(CryptoBackupRestoreProvider.class.getName(), "Invalid user account service");
			return null;
		}
		// A RemoteException is swallowed here. The certificate then stays null and backup returns
		// null, which BackupRestore reports as invalid backup data.
		try {
			cert = uas.getLoggedCertificate();
		} catch (RemoteException e) {
		}
		//proceed only for logged user
		if ((cert == null) || (cert.length<=0)) {
			Log.e(CryptoBackupRestoreProvider.class.getName(), "Invalid logged certificate");
			return null;
		}
		
		Log.e(CryptoBackupRestoreProvider.class.getName(), "Backup certificate length:"+cert.length);
		
		// Any exception while reading the key is swallowed the same way, and a missing or empty
		// key also makes backup return null.
		try {
			privKey = uas.getPrivateKey();
		} catch (Exception e) {
		}
		if ((privKey == null) || (privKey.length<=0)) {
			Log.e(CryptoBackupRestoreProvider.class.getName(), "getBackupCrypto - Private key cannot be extracted");
			return null;
		}

		Log.e(CryptoBackupRestoreProvider.class.getName(), "Backup private key length:"+privKey.length);
		// One item carries both the certificate and the private key.
		CryptoContainerItem cci = new CryptoContainerItem(cert,privKey);
		container_.addContainerItem(cci);

		return container_.serialize();
	}
	
	@Override
	public byte[] getInputData() {
		byte[] data;

		if (getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION)
			data = backupCrypto();
		else
			data = getRestoreData();

		return data;
	}
	
	private boolean restoreCrypto() {
	
		Log.e(CryptoBackupRestoreProvider.class.getName(), "Crypto data restoring...");
		Log.e(CryptoBackupRestoreProvider.class.getName(), container_.toString());
		
		//extract cert
		List<CryptoContainerItem> listOfCrypto = container_.getItemList();
		//only the first item is used
		CryptoContainerItem cci = listOfCrypto.get(0);
		byte [] cert = cci.getCert();
		byte [] priv = cci.getPriv();
		byte [] p12 = null;
		
		ISipUserAccountServiceImpl uas = null;
		uas = mService_.getUserAccountService();		
		// Without the account service, or when building the bundle fails or throws, restore
		// returns false before any table or account is touched.
		if (uas == null) {
			return false;
		}
		try {
			p12 = uas.createP12FromCertAndKey(cert, priv, newPass_);		
		} catch (Exception e) {
		}
		if ((p12 == null) || (p12.length<=0)) {
			return false;
		}
		
		Log.e(CryptoBackupRestoreProvider.class.getName(), "PKCS#12 length:"+p12.length);

		//cleaning databases
		mService_.getDatabaseProvider().getMessagesSendEncryptionDBHelper()
			.deleteAllEntries();		
		// The tables and SIP accounts are cleared before the logout and login below. A false
		// return from those steps therefore comes after this data is already removed.
		mService_.getDatabaseProvider().getMessagesSummaryDBHelper().deleteAllEntries();
		mService_.getDatabaseProvider().getMessagesDBHelper().deleteAllEntries();
		mService_.getDatabaseProvider().getContactsDBHelper().deleteAllEntries();
		mService_.getDatabaseProvider().getRemoveContactDBHelper().deleteAllEntries();
		mService_.getDatabaseProvider().getInvitationSentDBHelper().deleteAllEntries();
		mService_.getDatabaseProvider().getInvitationReceivedDBHelper().deleteAllEntries();
		
		AccountSipManager.removeAccounts(mService_);

			String serialId = null;
			String name = null;
			String uri = null;

			/* Logout sequence */
			int ret_logout;
	
			// The logout result is only logged. A failed login or service call stops the restore,
			// which then reports failure, before anything is written to settings.
			try {
				ret_logout = mService_.getUserAccountService().Logout();
				Log.eX(getClass().getName(), "LOGOUT: " + ret_logout);
	
				/* Loggin in */
				Log.eX(getClass().getName(), "PASS: " + newPass_ + " P12 " + p12);
				// Logs in with a fixed token, the new password and the freshly built bundle; any
				// non-zero result counts as failure.
				int ret_login = mService_.getUserAccountService().Login("SOFT".getBytes(), newPass_, p12);
				Log.eX(getClass().getName(), "LOGIN: " + ret_login);
				if (ret_login != 0)
					return false;
	
				/* Getting data aout client */
				int isLoggedIn = mService_.getUserAccountService().isSessionLogged();
				// The session state is only logged, not checked.
				Log.eX(getClass().getName(), "isLoggedIn: " + isLoggedIn);
	
				// The certificate is read back from the new session rather than taken from the
				// container. The serial, common name and URI are all derived from it.
				byte[] cert2 = mService_.getUserAccountService().getLoggedCertificate();
				Log.eX(getClass().getName(), "CERT: " + cert2);
	
				try {
					serialId = new String(mService_.getUserAccountService()
							.getSerialFromDN(cert2));
					name = new String(mService_.getUserAccountService()
							.getCNFromCertificate(cert2));
					// The URI is rebuilt from the serial, as the contacts restore does.
					uri = Sanitizer.getUriFromSerial(serialId, mService_);
	
				} catch (RemoteException e) {
					e.printStackTrace();
					return false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
			
			
			//set info
			SettingsManager.setEncryptionCertificateFileData(p12, mService_);
			SettingsManager.setUserSerial(serialId, mService_);
			SettingsManager.setUserName(name, mService_);
			SettingsManager.setUserUri(uri, mService_);
			// The user secret and license-check data are reset to the SettingsManager defaults
			// rather than restored, and the cached PIN below is cleared.
			SettingsManager.setUserSecret(SettingsManager.DEFAULT_USER_SECRET, mService_);
			SettingsManager.setLicenseCheckData(SettingsManager.DEFAULT_LICENSE_CHECK_DATA, mService_);
			//clean cached password
			SettingsManager.cachePassword(mService_, SettingsManager.CACHE_PIN_KEY, null);
			
			//next 
			stateListener_.moveToNextContainer(null);
			
			// Success advances the listener with null, as the contacts provider does after
			// restoring.
			return true;
	}
	@Override
	public boolean employOutputData(byte[] data) {
		byte[] containerData;

		// check if supplied arguments are acceptable
		if ((data == null) || data.length <= 0)
			return false;

		if (getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION) { // backup
			// Uses the same framing as the contacts provider: one type byte and a four-byte
			// big-endian length ahead of the ciphertext.
			containerData = buildContainer(data);
			if ((containerData == null) || containerData.length <= 0)
				return false;

			// feed next with container data
			stateListener_.moveToNextContainer(containerData);
		} else { // restore
			//deserialization just before restoring
			if (!container_.deserialize(data))
				return false;
			
			// This point is reached only after deserialization succeeds. A payload that fails it
			// returns false without touching the account service, database or settings.
			return restoreCrypto();
		}

		return true;
	}

}
