/*
 * Holds one removal entry: a contact URI, its data blob and its row key in the table of
 * RemoveContactDatabaseHelper.
 */
package com.bridenix.database.invitations;

public class RemoveContactStruct
{
    /**
     * -1 marks an entry not yet stored, which makes insertDeletion insert it instead of updating.
     */
    private int databaseIndex = -1;
    private String contactUri = "";
    private byte[] data = null;

    public RemoveContactStruct(
            int databaseIndex,
            String contactUri,
            byte[] data
    )
    {
        this.databaseIndex = databaseIndex;
        this.contactUri = contactUri;
        this.data = data;
    }

    /**
     * Leaves databaseIndex at -1, so saving this entry creates a new row.
     */
    public RemoveContactStruct(
            String contactUri,
            byte[] data
    )
    {
        this.contactUri = contactUri;
        this.data = data;
    }


    public String getContactUri()
    {
        return contactUri;
    }

    public void setContactUri( String contactUri )
    {
        this.contactUri = contactUri;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData( byte[] data )
    {
        this.data = data;
    }

    public int getDatabaseIndex() {
        return databaseIndex;
    }

    public void setDatabaseIndex(int databaseIndex) {
        this.databaseIndex = databaseIndex;
    }
}
