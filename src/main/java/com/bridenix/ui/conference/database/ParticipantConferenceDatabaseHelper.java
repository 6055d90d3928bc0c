/*
 * Keeps a table of conference rooms (label, unique room number, admin contact id) and reads them
 * back joined to the contacts table, so rooms whose admin contact is missing or hidden can be left
 * out. addConference syncs the table with a JSON payload holding a "conferences" array: it
 * replaces each valid entry by deleting and re-inserting it, then deletes stored rooms whose
 * number the payload no longer lists. Every method reaches the database through the shared
 * databaseHelper and calls its close() when done, so a method that calls another must reopen it
 * with getWritableDatabase afterwards. parseConferenceJson reads the same JSON shape into structs
 * without touching the database.
 */
package com.bridenix.ui.conference.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridenix.database.DatabaseHelper;
import com.bridenix.database.DatabaseProvider;
import com.bridenix.database.contacts.ContactStruct;
import com.bridenix.ui.conference.model.ParticipantConferenceStruct;
import com.bridenix.utils.Log;
import com.bridenix.utils.Sanitizer;
import com.bridenix.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper for the table PARTICIPANT_CONFERENCES, which store participant conferences
 */
public class ParticipantConferenceDatabaseHelper {

    /**
     * Column names are shared by the CREATE statement, the SELECTs and the ContentValues keys, so
     * a rename here changes all of them together.
     */
    private static final String TABLE_NAME = "PARTICIPANT_CONFERENCES";
    private static final String PRIMARY_KEY = "PARTICIPANT_CONF_ID";
    private static final String PARTICIPANT_CONF_LABEL = "PARTICIPANT_CONF_LABEL";
    private static final String PARTICIPANT_CONF_ROOM_NUMBER = "PARTICIPANT_CONF_ROOM_NUMBER";
    private static final String PARTICIPANT_CONF_ADMIN_ID = "PARTICIPANT_CONF_ADMIN_ID";

    /**
     * Room number is NOT NULL UNIQUE, so a second insert with the same number fails; addConference
     * deletes the existing row first for this reason. The referenced table and column are fixed
     * strings and must match the contacts table's real names.
     */
    public static final String CREATE_PARTICIPANT_CONFERENCE =
            "CREATE TABLE IF NOT EXISTS " +
                    TABLE_NAME + "( " +
                    PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    PARTICIPANT_CONF_LABEL + " NVARCHAR(128), " +
                    PARTICIPANT_CONF_ROOM_NUMBER + " NVARCHAR(128) NOT NULL UNIQUE, " +
                    PARTICIPANT_CONF_ADMIN_ID + " INTEGER," +
                    "FOREIGN KEY(" + PARTICIPANT_CONF_ADMIN_ID + ") " +
                    "REFERENCES " + "CONTACTS_TABLE" +
                    "(" + "PRIMARY_KEY" + ")" +
                    ");";

    /**
     * Column order is id, label, number, admin id; readers use indexes 0 to 2 in that order.
     */
    private static final String SELECT_ALL_CONFERENCES =
            "SELECT " +
                    TABLE_NAME + "." + PRIMARY_KEY + ", " +
                    TABLE_NAME + "." + PARTICIPANT_CONF_LABEL + ", " +
                    TABLE_NAME + "." + PARTICIPANT_CONF_ROOM_NUMBER + ", " +
                    TABLE_NAME + "." + PARTICIPANT_CONF_ADMIN_ID + " " +
                    "FROM " + TABLE_NAME;
    /**
     * The inner join drops any room whose admin id has no matching contact row. Column order is 0
     * id, 1 label, 2 number, 3 contact name, 4 hidden flag, and every reader depends on these
     * indexes.
     */
    private static final String SELECT_CONFERENCES_BY_ADMIN_AVAILABLITY =
            "SELECT " +
                    TABLE_NAME + "." + PRIMARY_KEY + ", " +
                    TABLE_NAME + "." + PARTICIPANT_CONF_LABEL + ", " +
                    TABLE_NAME + "." + PARTICIPANT_CONF_ROOM_NUMBER + ", " +
                    "CONTACTS_TABLE" + "." + "CONTACT_NAME" + ", " +
                    "CONTACTS_TABLE" + "." + "HIDDEN" + " " +
                    "FROM " + TABLE_NAME + " " +
                    "INNER JOIN " + "CONTACTS_TABLE" + " " +
                    "ON " +
                    TABLE_NAME + "." + PARTICIPANT_CONF_ADMIN_ID + "=" +
                    "CONTACTS_TABLE" + "." + "PRIMARY_KEY";
    // The room number is bound as the single selection argument
    private static String SELECT_PARTICIPANT_CONF_BY_NUMBER() {
        // Appends a filter to the joined query, so a room with no matching admin contact is never
        // found by number.
        return SELECT_CONFERENCES_BY_ADMIN_AVAILABLITY + " WHERE " +
                TABLE_NAME + "." + PARTICIPANT_CONF_ROOM_NUMBER + "=?";
    }
    // The room number is bound as the single selection argument
    private static String SELECT_PARTICIPANT_CONF_BY_NUMBER_WITHOUT_FILTERING() {
        // No join, so this finds a room by number even when its admin contact is hidden or gone.
        return "SELECT " +
                TABLE_NAME + "." + PRIMARY_KEY + ", " +
                TABLE_NAME + "." + PARTICIPANT_CONF_LABEL + ", " +
                TABLE_NAME + "." + PARTICIPANT_CONF_ROOM_NUMBER + " " +
                "FROM " + TABLE_NAME + " WHERE " +
                TABLE_NAME + "." + PARTICIPANT_CONF_ROOM_NUMBER + "=?";
    }

    /**
     * Shared helper; each method closes it after use and the next method reopens it.
     */
    private DatabaseHelper databaseHelper;

    public ParticipantConferenceDatabaseHelper(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Expects {"conferences":[{"number","label","admin"}, ...]}; the admin serial is upper-cased
     * and turned into a URI. Unlike addConference, empty fields are not skipped. A missing key or
     * malformed JSON makes the whole call return null, not a partial list, so null means failure
     * while an empty array gives an empty list.
     */
    public List<ParticipantConferenceStruct> parseConferenceJson(Context context, String json) {
        List<ParticipantConferenceStruct> conferences = new ArrayList<>();

        try {

            JSONObject conferencesObject = new JSONObject(json);
            JSONArray jsonArray = conferencesObject.getJSONArray("conferences");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String number = jsonObject.getString("number");
                String label = jsonObject.getString("label");
                String admin = jsonObject.getString("admin");

                String adminUri = Sanitizer.getUriFromSerial(admin.toUpperCase(), context);
                ParticipantConferenceStruct conferenceElement = new ParticipantConferenceStruct(label, number, adminUri);

                conferences.add(conferenceElement);
            }

            return conferences;
        } catch (Exception exception) {
            Log.e(getClass().getName(), "parseConferenceJson Exception", exception);
            return null;
        }
    }

    /**
     * Sync order: snapshot all stored rows, delete and re-insert each valid payload entry, then
     * delete snapshot rows whose number is absent from the payload. An exception partway (for
     * example a missing "number" key) stops everything, leaving earlier inserts in place and
     * skipping the final sweep.
     */
    public void addConference(DatabaseProvider databaseProvider, String json) {

        Log.e(getClass().getName(), "addConference: " + json);
        try {

            JSONObject conferencesObject = new JSONObject(json);
            JSONArray jsonArray = conferencesObject.getJSONArray("conferences");

            // Every stored row, whatever its admin contact, so the sweep below also removes rows
            // whose admin is hidden or gone.
            List<ParticipantConferenceStruct> oldConferences = new ArrayList<ParticipantConferenceStruct>();
            // The cursor is fully read and closed before the loop, whose calls also close the
            // shared helper.
            Cursor cursor = databaseHelper.getWritableDatabase().rawQuery(SELECT_ALL_CONFERENCES, null);
            while (cursor.moveToNext()) {
                // Admin is left null because only the id and number are used later.
                oldConferences.add(new ParticipantConferenceStruct(cursor.getLong(0), cursor.getString(1), cursor.getString(2), null));
            }
            cursor.close();
            databaseHelper.close();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String number = jsonObject.getString("number");
                String label = jsonObject.getString("label");
                String admin = jsonObject.getString("admin");

                // An entry is written only if it passes this emptiness check, resolves to a
                // contact and has a positive contact id; skipped entries still count as present in
                // the sweep below, so a stored row with that number is kept.
                if (!StringUtil.areEmpty(number, label, admin)) {
                    String adminUri = Sanitizer.getUriFromSerial(admin.toUpperCase(), databaseProvider.getContext());
                    ContactStruct adminStruct = databaseProvider.getContactsDBHelper().getContactWithUri(adminUri);
                    if (adminStruct != null) {
                        int adminId = adminStruct.getId();
                        if (adminId > 0) {

                            Log.e(getClass().getName(), "addConference: number=" + number + "; label=" + label + "; adminId=" + adminId);
                            // Uses the unfiltered lookup so that a row whose admin is hidden or
                            // gone is still found; otherwise the insert below would violate the
                            // UNIQUE room number.
                            ParticipantConferenceStruct confStruct = getConferenceByConfNumberWithoutFiltering(number);

                            // If the participant conference already exists, we have to delete it and create a new even if there is no difference
                            if (confStruct != null) {
                                deleteParticipantConference(confStruct.getId());
                                // Whether or not this remove matches, the sweep below keeps any
                                // row whose number is in the payload.
                                oldConferences.remove(confStruct);
                            }

                            // Reopened because the lookup and delete above closed the shared
                            // helper.
                            SQLiteDatabase databaseHandler = databaseHelper.getWritableDatabase();
                            try {
                                ContentValues values = new ContentValues();
                                values.put(PARTICIPANT_CONF_LABEL, label);
                                values.put(PARTICIPANT_CONF_ROOM_NUMBER, number);
                                values.put(PARTICIPANT_CONF_ADMIN_ID, adminId);
                                // SQLiteDatabase.insert returns -1 on failure, such as a
                                // constraint violation, and the failure is only logged.
                                long key = databaseHandler.insert(TABLE_NAME, null, values);
                                if (key < 0) {
                                    Log.e(getClass().getName(), "addConference: Cannot add participant conference into the database");
                                }
                            } catch (Exception exception) {
                                Log.e(getClass().getName(), "addConference: Cannot add participant conference into the database. Exception:" + exception.getMessage());
                            } finally {
                                databaseHelper.close();
                            }
                        }
                    }
                }
            }

            // Delete conferences that didn't exist in the conference list from the server
            for (ParticipantConferenceStruct oldConference : oldConferences) {
                // Matching ignores case, so a stored "room1" is kept when the payload lists
                // "ROOM1".
                boolean isExist = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String confNumber = jsonObject.getString("number");
                    if (oldConference.getNumber().equalsIgnoreCase(confNumber)) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    deleteParticipantConference(oldConference.getId());
                }
            }

        } catch (Exception exception) {
            Log.e(getClass().getName(), "addConference: Exception:" + exception.getMessage());
        }
    }

    /**
     * Returns only rooms that have an admin contact whose hidden flag is zero or null. The
     * struct's fourth field holds the contact name, not a URI.
     */
    public List<ParticipantConferenceStruct> getConferences() {
        List<ParticipantConferenceStruct> content = new ArrayList<ParticipantConferenceStruct>();
        Cursor cursor = databaseHelper.getWritableDatabase().rawQuery(SELECT_CONFERENCES_BY_ADMIN_AVAILABLITY, null);
        // An empty join result skips the loop and returns an empty list, not null.
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                String label = cursor.getString(1);
                String number = cursor.getString(2);
                String admin = cursor.getString(3);
                // Any positive value counts as hidden.
                boolean hidden = cursor.getInt(4) > 0;

                ParticipantConferenceStruct conferenceElement = new ParticipantConferenceStruct(id, label, number, admin);

                if (!hidden) {
                    content.add(conferenceElement);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        databaseHelper.close();
        return content;
    }

    /**
     * Goes through the join, so it returns null both for an unknown number and for a room whose
     * admin contact is missing; it does not check the hidden flag. String.valueOf turns a null
     * argument into the text "null", which then only matches a room numbered "null". Errors are
     * logged and yield null.
     */
    public ParticipantConferenceStruct getConferenceByConfNumber(String confNumber) {
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getWritableDatabase().rawQuery(SELECT_PARTICIPANT_CONF_BY_NUMBER(), new String[]{String.valueOf(confNumber)});

            if (cursor.moveToFirst()) {
                return new ParticipantConferenceStruct(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            }
        } catch (Exception ex) {
            Log.d(getClass().getName(), "getConferenceByConfNumber Exception:" + ex.getMessage());
        } finally {
            // The finally block also runs after the return above, so the cursor and helper are
            // closed once the struct has been built.
            if (cursor != null) {
                cursor.close();
            }
            if (databaseHelper != null) {
                databaseHelper.close();
            }
        }
        return null;
    }

    /**
     * Returns a conference struct without joining it to its admin contact
     *
     * @param confNumber
     * @return ParticipantConferenceStruct
     */
    public ParticipantConferenceStruct getConferenceByConfNumberWithoutFiltering(String confNumber) {
        // The struct's admin field is null because this query selects no contact column.
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getWritableDatabase().rawQuery(SELECT_PARTICIPANT_CONF_BY_NUMBER_WITHOUT_FILTERING(), new String[]{String.valueOf(confNumber)});

            if (cursor.moveToFirst()) {
                return new ParticipantConferenceStruct(cursor.getInt(0), cursor.getString(1), cursor.getString(2), null);
            }
        } catch (Exception ex) {
            Log.d(getClass().getName(), "getConferenceByConfNumber Exception:" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (databaseHelper != null) {
                databaseHelper.close();
            }
        }
        return null;
    }

    /**
     * Deletes by primary key; an unknown id deletes nothing.
     */
    public void deleteParticipantConference(long participantConfID) {
        databaseHelper.getWritableDatabase().delete(
                TABLE_NAME,
                PRIMARY_KEY + "=?",
                new String[]{Long.toString(participantConfID)});
        databaseHelper.close();
    }

    /**
     * Deletes every room administered by that contact id, which may be zero, one or many rows.
     */
    public void deleteParticipantConferenceByAdmin(long participantConfAdminID) {
        databaseHelper.getWritableDatabase().delete(
                TABLE_NAME,
                PARTICIPANT_CONF_ADMIN_ID + "=?",
                new String[]{Long.toString(participantConfAdminID)});
        databaseHelper.close();
    }

    /**
     * Returns true when the number matches no room, when the room's admin contact is missing or
     * has a null name, or when that contact's hidden flag is positive. It returns false when the
     * admin contact is visible, and also after an exception.
     */
    public boolean isConfHidden(String confNumber) {
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getWritableDatabase().rawQuery(SELECT_PARTICIPANT_CONF_BY_NUMBER(), new String[]{String.valueOf(confNumber)});

            if (cursor.moveToFirst()) {
                boolean hidden = cursor.getInt(4) > 0;
                Log.d(getClass().getName(), "isConfHidden: confNumber=" + confNumber + "; Hidden=" + hidden);

                // Filter the confs that have no contact name (admin)
                String contactName = cursor.getString(3);
                if (contactName == null) {
                    return true;
                }
                return hidden;
            }
            // A conference without a matching admin contact counts as hidden
            return true;
        } catch (Exception ex) {
            Log.d(getClass().getName(), "isConfHidden Exception: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (databaseHelper != null) {
                databaseHelper.close();
            }
        }
        // Reached only after a caught exception, so a query error reports the room as visible.
        return false;
    }
}
