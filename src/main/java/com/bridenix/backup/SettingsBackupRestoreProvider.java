/*
 * Backs up and restores a fixed set of eight settings in the same two-step flow. getInputData
 * returns the serialized settings for a backup, or getRestoreData for a restore. employOutputData
 * either passes the buildContainer result to the listener or deserializes the bytes and applies
 * each setting through SettingsManager. Each setting travels as an int id plus a string, so
 * booleans become "true" or "false" text and are parsed back with Boolean.valueOf.
 */
package com.bridenix.backup;

import com.bridenix.service.SipService;
import com.bridenix.settings.SettingsManager;
import com.bridenix.settings.SettingsManagerAllSettingsSet;
import com.bridenix.utils.Log;

import java.util.List;

public class SettingsBackupRestoreProvider extends BackupRestoreProvider {
	ItemsContainer<SettingsContainerItem> container_ = null;
	
	public SettingsBackupRestoreProvider(SipService service, String password,
			BackupRestoreOperation operation, BackupRestoreType type, BackupRestoreListener stateListener) {
		super(service, password, operation, type, stateListener);
		container_ = new ItemsContainer<SettingsContainerItem>();
	}
	
	/**
	 * A null settings snapshot returns null. Values are turned into strings with ""+x.
	 * SettingsContainerItem throws NullPointerException for a null or empty string, so an empty
	 * message lifetime ends this method with that exception.
	 */
	private byte[] getBackupSettings(){
		Log.e("t4mLog", "Backup settings provider");
		SettingsManagerAllSettingsSet allSettings = SettingsManager.getAllSettingsInstance(mService_);
		if(allSettings == null){
			Log.e("t4mLog", "Settings null");
			return null;
		}
		
		container_.addContainerItem(new SettingsContainerItem(SettingsManager.MESSAGE_LIFETIME, allSettings.messagesLifeTime));
		container_.addContainerItem(new SettingsContainerItem(SettingsManager.CALLS_HISTORY, ""+allSettings.callsHistory));
		container_.addContainerItem(new SettingsContainerItem(SettingsManager.IS_CACHE_PIN_ENABLED, ""+allSettings.isCachePinEnabled));
		container_.addContainerItem(new SettingsContainerItem(SettingsManager.SETTINGS_PIN, ""+allSettings.settingsPin));
		container_.addContainerItem(new SettingsContainerItem(SettingsManager.MESSAGES_PIN, ""+allSettings.messagesPin));
		container_.addContainerItem(new SettingsContainerItem(SettingsManager.AUTO_RESEND_MESSAGES_ENABLED, ""+allSettings.autoResendMessagesEnabled));
		container_.addContainerItem(new SettingsContainerItem(SettingsManager.NOTIFICATIONS_CALLS, ""+allSettings.notificationsCalls));
		container_.addContainerItem(new SettingsContainerItem(SettingsManager.NOTIFICATIONS_MESSAGES, ""+allSettings.notificationsMessages));
		
		Log.e("t4mLog", "Backup settings container:\n"+container_.toString());
		
		return container_.serialize();		
	}
	
	@Override
	public byte[] getInputData() {
		if(this.getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION)
			return getBackupSettings();
		else
			return getRestoreData();
	}
	
	private boolean restoreSettings(){
		Log.e("t4mLog", "Restore settings");
		Log.e("t4mLog", "Restore settings container:\n"+container_.toString());
		
		List<SettingsContainerItem> settingsContainerList = container_.getItemList();
		// Items are applied in stored order. Unknown ids fall through to the default case and are
		// skipped, so the remaining items are still applied.
		for(SettingsContainerItem item:settingsContainerList){
			if(item == null)
				continue;
			
			// Setting IDs match the ones written in getBackupSettings()
			switch(item.getSettingID()){
				case SettingsManager.IS_CACHE_PIN_ENABLED:
					// Boolean.valueOf yields true only for "true" in any letter case; "TRUE" gives
					// true, while "1" or null give false.
					SettingsManager.setCachePinEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case SettingsManager.MESSAGE_LIFETIME:
					// The lifetime is stored back as the raw string, without parsing.
					SettingsManager.setMessageLifetime(item.getSettingValue(), mService_);
					break;
				case SettingsManager.SETTINGS_PIN:
					// The value backed up for this id is ""+settingsPin and is read back as a
					// boolean here.
					SettingsManager.setSettingsPinEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case SettingsManager.CALLS_HISTORY:
					SettingsManager.setCallsHistoryEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case SettingsManager.MESSAGES_PIN:
					SettingsManager.setMessagesPinEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case SettingsManager.AUTO_RESEND_MESSAGES_ENABLED:
					SettingsManager.setAutoResendMessagesEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case SettingsManager.NOTIFICATIONS_CALLS:
					SettingsManager.setNotificationsCallsEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case SettingsManager.NOTIFICATIONS_MESSAGES:
					SettingsManager.setNotificationsMessagesEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				default:break;
			}
		}
		
		// Called once, with null, after all items are processed.
		stateListener_.moveToNextContainer(null);
		
		return true;
	}
	
	@Override
	public boolean employOutputData(byte[] outputData) {
		// Null or empty output fails in both directions.
		if(outputData != null && outputData.length > 0){
			if(this.getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION){
				// Backup path: a null or empty container from buildContainer fails before the
				// listener sees it.
				byte[] restoreContainer = buildContainer(outputData);
				if(restoreContainer == null || restoreContainer.length <= 0)
					return false;
				
				stateListener_.moveToNextContainer(restoreContainer);
				return true;
			}else{//Restore operation
				if(!container_.deserialize(outputData))
					return false;
				
				// The restore result is whatever restoreSettings returns after deserialize
				// succeeds.
				return this.restoreSettings();
			}
		}else
			return false;
	}
}
