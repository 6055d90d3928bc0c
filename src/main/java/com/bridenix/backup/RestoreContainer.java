/*
 * Pairs a backup type with a non-empty byte array. Null or empty data makes the constructor throw
 * NullPointerException, while the type is not checked.
 */
package com.bridenix.backup;

public class RestoreContainer {
	private BackupRestoreType type_;
	private byte[] data_;
	
	public RestoreContainer(BackupRestoreType type, byte[] data) {
		super();
		type_ = type;
		
		if(data != null && data.length > 0)
			data_ = data;
		else
			throw new NullPointerException();
	}
	
	public BackupRestoreType getType() {
		return type_;
	}
	
	public byte[] getData() {
		return data_;
	}
}
