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
	
	private byte[] getBackupSettings(){
		Log.e("t4mLog", "Backup settings provider");
		SettingsManagerAllSettingsSet allSettings = SettingsManager.getAllSettingsInstance(mService_);
		if(allSettings == null){
			Log.e("t4mLog", "Settings null");
			return null;
		}
		
		container_.addContainerItem(new SettingsContainerItem(13, allSettings.messagesLifeTime));
		container_.addContainerItem(new SettingsContainerItem(7, ""+allSettings.callsHistory));
		container_.addContainerItem(new SettingsContainerItem(2, ""+allSettings.isCachePinEnabled));
		container_.addContainerItem(new SettingsContainerItem(16, ""+allSettings.settingsPin));
		container_.addContainerItem(new SettingsContainerItem(8, ""+allSettings.messagesPin));
		container_.addContainerItem(new SettingsContainerItem(18, ""+allSettings.autoResendMessagesEnabled));
		container_.addContainerItem(new SettingsContainerItem(9, ""+allSettings.notificationsCalls));
		container_.addContainerItem(new SettingsContainerItem(10, ""+allSettings.notificationsMessages));
		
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
		for(SettingsContainerItem item:settingsContainerList){
			if(item == null)
				continue;
			
			// Setting IDs match the ones written in getBackupSettings()
			switch(item.getSettingID()){
				case 2:
					SettingsManager.setCachePinEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case 13:
					SettingsManager.setMessageLifetime(item.getSettingValue(), mService_);
					break;
				case 16:
					SettingsManager.setSettingsPinEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case 7:
					SettingsManager.setCallsHistoryEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case 8:
					SettingsManager.setMessagesPinEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case 18:
					SettingsManager.setAutoResendMessagesEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case 9:
					SettingsManager.setNotificationsCallsEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				case 10:
					SettingsManager.setNotificationsMessagesEnable(Boolean.valueOf(item.getSettingValue()), mService_);
					break;
				default:break;
			}
		}
		
		stateListener_.moveToNextContainer(null);
		
		return true;
	}
	
	@Override
	public boolean employOutputData(byte[] outputData) {
		if(outputData != null && outputData.length > 0){
			if(this.getBackupOperation() == BackupRestoreOperation.BACKUP_OPERATION){
				byte[] restoreContainer = buildContainer(outputData);
				if(restoreContainer == null || restoreContainer.length <= 0)
					return false;
				
				stateListener_.moveToNextContainer(restoreContainer);
				return true;
			}else{//Restore operation
				if(!container_.deserialize(outputData))
					return false;
				
				return this.restoreSettings();
			}
		}else
			return false;
	}
}
