/*
 * Holds a list of items and turns it into bytes and back with Java object serialization. A backup
 * provider fills it and calls serialize; on restore, deserialize rebuilds the same list from those
 * bytes. Null items are refused on add and ignored on remove.
 */
package com.bridenix.backup;

import com.bridenix.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ItemsContainer<T> {
	private List<T> itemList_ = new ArrayList<T>();
	
	public ItemsContainer() {
		super();
		getItemList().clear();
	}
	
	/**
	 * Writes the whole list as one object, and any failure returns null instead of throwing, so
	 * callers must check for null. Closing the stream before toByteArray flushes its buffered
	 * bytes.
	 */
	public byte[] serialize(){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(getItemList());
			oos.close();

			return  baos.toByteArray();
		}catch (Exception e){
			return null;
		}		
	}
	
	public boolean addContainerItem(T item){
		if(item != null){
			getItemList().add(item);
			return true;
		}else
			return false;
	}
	
	public void removeContainerItem(T item){
		if(item == null)
			return;
		
		getItemList().remove(item);
	}
	
	/**
	 * Clears the list first and assigns a new one only when the read succeeds, so a failed read
	 * leaves the container empty. Null or empty input returns false without touching the list.
	 */
	public boolean deserialize(byte[] containerData){
		if(containerData != null && containerData.length > 0){
			getItemList().clear();
			try{ 
	            ByteArrayInputStream bais = new ByteArrayInputStream(containerData);
	            ObjectInputStream ois = new ObjectInputStream(bais);
	            itemList_ = (ArrayList<T>) ois.readObject();
	            return true;
			}catch(Exception e){
				Log.e("t4mLog", "Deserialize error:"+e.getMessage());
				return false;
			}
		}else
			return false;
	}
	
	@Override
	public String toString() {
		String str = "Container data:\n";
		
		int index = 0;
		for(T item:getItemList()){
			if(item == null)
				continue;
			// Numbering starts at 1 and skips nulls, so the items A, null, B print as "1.A" and
			// "2.B".
			index++;
			str+=index+"."+item.toString()+"\n";
		}
		
		return str;
	}

	public List<T> getItemList() {
		return itemList_;
	}
}
