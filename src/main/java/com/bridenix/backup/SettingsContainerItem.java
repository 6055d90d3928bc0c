/*
 * A serializable setting made of an int id and a non-empty string value. The constructor throws
 * NullPointerException for a null or empty value, so every stored item has text to parse.
 */
package com.bridenix.backup;

import java.io.Serializable;

public class SettingsContainerItem implements Serializable{
	private static final long serialVersionUID = 2014000768686497066L;
	/**
	 * The -1 is always overwritten by the constructor.
	 */
	private int settingID_ = -1;
	private String settingValue_ = "";
	
	public SettingsContainerItem(int settingID, String settingValue) {
		super();
		
		if(settingValue != null && !settingValue.equalsIgnoreCase(""))
			settingValue_ = settingValue;
		else
			throw new NullPointerException();
		
		settingID_ = settingID;
	}
	
	public int getSettingID() {
		return settingID_;
	}
	
	public String getSettingValue(){
		return settingValue_;
	}
	
	@Override
	public String toString() {
		return "Setting:"+settingID_+"="+settingValue_;
	}
}
