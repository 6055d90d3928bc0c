/*
 * Holds one contact's fields in memory, filled from explicit values or from a Cursor row of the
 * contacts table. The Cursor constructor looks up each column by name and skips any column the
 * query did not return, so those fields keep their defaults: id -1, availability
 * CONTACT_UNAVAILABLE, hidden false and lastOnlineTimestamp -1. ContactsDatabaseHelper builds
 * these objects from query rows and reads their getters back when writing rows. Equality and
 * hashing depend only on id, uri and name.
 */
package com.bridenix.database.contacts;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Objects;

/**
 * A struct defining a SSV contact.
 */
public class ContactStruct implements Serializable
{
	/**
	 * Availability codes stored in CONTACT_AVAILABILITY; SELECT_AVAILABLE_CONTACTS filters on the
	 * literal 1, which must stay equal to CONTACT_AVAILABLE.
	 */
	public final static int	CONTACT_UNAVAILABLE = 0;
	public final static int	CONTACT_AVAILABLE = 1;
	public final static int	CONTACT_RESTORING = 2;
	private static final long serialVersionUID		= 1L;

	/**
	 * -1 marks a contact that has no database row yet; updateBuddy only issues an update when the
	 * id is greater than 0.
	 */
	private int	id = -1;
	private String uri = null;
	private String name = null;
	private byte[] certificate = null;
	private int availability = CONTACT_UNAVAILABLE;
	private String contactCity = null;
	private String contactOrganization = null;
	private String contactOrganizationUnit = null;
	private String mail = null;
	private String title = null;
	private boolean hidden = false;
	private long lastOnlineTimestamp = -1;
	

	public ContactStruct(int id, String uri, String name, byte[] certificate, int availability){
		this.id = id;
		setDatas(uri, name, certificate, availability);
	}

	public ContactStruct(String uri, String name, byte[] certificate, int availability){		
		this.id = -1;
		setDatas(uri, name, certificate, availability);
	}
	
	/**
	 * The cursor must already be positioned on a row; each column is read only if getColumnIndex
	 * finds it, so a narrow SELECT leaves the remaining fields at their defaults instead of
	 * failing.
	 */
	public ContactStruct(Cursor cursor){
		int columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.PRIMARY_KEY);		
		if(columnIndex != -1){
			this.id = cursor.getInt(columnIndex);
		}
		
		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.CONTACT_URI);
		if(columnIndex != -1){
			uri = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.CONTACT_NAME);
		if(columnIndex != -1){
			name = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.ORGANIZATION);
		if(columnIndex != -1){
			contactOrganization = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.ORGANIZATION_UNIT);
		if(columnIndex != -1){
			contactOrganizationUnit = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.CITY);
		if(columnIndex != -1){
			contactCity = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.MAIL);
		if(columnIndex != -1){
			mail = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.TITLE);
		if(columnIndex != -1){
			title = cursor.getString(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.HIDDEN);
		if(columnIndex != -1){
			// The flag is stored as an integer, so any positive value counts as hidden and 0 or a
			// negative value counts as visible.
			hidden = cursor.getInt(columnIndex) > 0;
		}

		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.LAST_SEEN);
		if (columnIndex != -1) {
			lastOnlineTimestamp = cursor.getLong(columnIndex);
		}
		
		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.CONTACT_CERTIFICATE);
		if(columnIndex != -1){
			certificate = cursor.getBlob(columnIndex);
		}

		columnIndex = cursor.getColumnIndex(ContactsDatabaseHelper.CONTACT_AVAILABILITY);
		if(columnIndex != -1){
			availability = cursor.getInt(columnIndex);
		}
	}


	/**
	 * Leaves id at -1, and uri, name and certificate null, with availability CONTACT_UNAVAILABLE,
	 * so only the descriptive fields are set.
	 */
	public ContactStruct(String contactCity, String contactOrganization, String contactOrganizationUnit, String mail, String title){
		this.contactCity = contactCity;
		this.contactOrganization = contactOrganization;
		this.contactOrganizationUnit = contactOrganizationUnit;
		this.mail = mail;
		this.title = title;

	}


	/**
	 * Shared by both value constructors so they assign uri, name, certificate and availability the
	 * same way.
	 */
	private void setDatas(String uri, String name, byte[] certificate, int availability){
		this.uri = uri;
		this.name = name;
		this.certificate = certificate;
		this.availability = availability;
	}

	
	public int getId(){
		return id;
	}

	public void setId(int id){
		this.id = id;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller change this contact's
	 * certificate too.
	 */
	public byte[] getCertificate() {
		return certificate;
	}


	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}


	public int getAvailability() {
		return availability;
	}


	public void setAvailability(int availability) {
		this.availability = availability;
	}
	

	public String getMail() {
		return mail;
	}


	public void setMail(String mail) {
		this.mail = mail;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public String getContactCity() {
		return contactCity;
	}


	public void setContactCity(String contactCity) {
		this.contactCity = contactCity;
	}


	public String getContactOrganization() {
		return contactOrganization;
	}


	public void setContactOrganization(String contactOrganization) {
		this.contactOrganization = contactOrganization;
	}


	public String getContactOrganizationUnit() {
		return contactOrganizationUnit;
	}


	public void setContactOrganizationUnit(String contactOrganizationUnit) {
		this.contactOrganizationUnit = contactOrganizationUnit;
	}


	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}


	public boolean isHidden() {
		return hidden;
	}

	public long getLastOnlineTimestamp() {
		return lastOnlineTimestamp;
	}

	public void setLastOnlineTimestamp(long lastOnlineTimestamp) {
		this.lastOnlineTimestamp = lastOnlineTimestamp;
	}

	@Override
	public String toString() {
		// Prints only id, uri and name; the certificate and the other fields are left out.
		return "{ id="+id+", uri="+uri+", name="+name+" }";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ContactStruct that = (ContactStruct) o;
		// Availability, hidden, certificate and the other fields are ignored, so two structs match
		// when id, uri and name match. A struct built without an id (-1) never equals the same
		// contact read back with its stored id, for example 5.
		return (id == that.id) &&
				Objects.equals(uri, that.uri) &&
				Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal objects get equal hashes.
		return Objects.hash(id, uri, name);
	}
}
