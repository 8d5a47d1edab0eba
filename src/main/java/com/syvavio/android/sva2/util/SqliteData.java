/*
 * Stores inbox messages in a single SQLite table and converts them to and from message objects.
 * The constructor opens a writable database once, and every method reuses it. Writes take lists of
 * messages. Reads return only the rows whose owner matches the user name from SatManager, newest
 * insert first. Deletion goes by message id.
 */
package com.syvavio.android.sva2.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvavio.android.sva2.ui.setting.inbox.InboxMessageHolder.SyvavioInboxMessage;
import com.syvavio.sat.SatManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SqliteData extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "InboxMessages";
    private static final String DB_NAME = "SyvavioSva2.db";
    /**
     * Any change to this number triggers onUpgrade, which drops the table, so stored messages are
     * lost.
     */
    private static final int VERSION = 2;

    public static final String DB_INBOXMESSAGES_COLUMN_ID = "_ID";
    public static final String DB_INBOXMESSAGES_COLUMN_MESSAGE_ID = "MESSAGE_ID";
    public static final String DB_INBOXMESSAGES_COLUMN_OWNER_NAME = "OWNER_NAME";
    public static final String DB_INBOXMESSAGES_COLUMN_TIME = "TIME";
    public static final String DB_INBOXMESSAGES_COLUMN_MESSAGE = "MESSAGE";
    public static final String DB_INBOXMESSAGES_COLUMN_UNREAD = "UNREAD";

    /**
     * These positions follow the column order in onCreate and are used with SELECT *, so adding or
     * reordering columns means updating both.
     */
    public static final int DB_INBOXMESSAGES_COLUMN_ID_INDEX = 0;
    public static final int DB_INBOXMESSAGES_COLUMN_MESSAGE_ID_INDEX = 1;
    public static final int DB_INBOXMESSAGES_COLUMN_OWNER_NAME_INDEX = 2;
    public static final int DB_INBOXMESSAGES_COLUMN_TIME_INDEX = 3;
    public static final int DB_INBOXMESSAGES_COLUMN_MESSAGE_INDEX = 4;
    public static final int DB_INBOXMESSAGES_COLUMN_UNREAD_INDEX = 5;

    private SQLiteDatabase database;

    public SqliteData(Context context) {
        super(context, DB_NAME, null, VERSION);
        // Because the database is opened here, creating or upgrading the schema happens at
        // construction time.
        database = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String DATABASE_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + DB_INBOXMESSAGES_COLUMN_ID + " " + "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + DB_INBOXMESSAGES_COLUMN_MESSAGE_ID + " " + "VARCHAR NOT NULL,"
                + DB_INBOXMESSAGES_COLUMN_OWNER_NAME + " " + "VARCHAR NOT NULL,"
                + DB_INBOXMESSAGES_COLUMN_TIME + " " + "VARCHAR NOT NULL,"
                + DB_INBOXMESSAGES_COLUMN_MESSAGE + " " + "VARCHAR,"
                + DB_INBOXMESSAGES_COLUMN_UNREAD + " " + "BOOLEAN DEFAULT 0"
                + ");";

        db.execSQL(DATABASE_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade ignores the old and new version numbers and rebuilds the table empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void addInboxMessages(List<SyvavioInboxMessage> syvavioInboxMessageList) {
        ContentValues values = new ContentValues();
        for (SyvavioInboxMessage syvavioInboxMessage : syvavioInboxMessageList) {
            values.put(DB_INBOXMESSAGES_COLUMN_MESSAGE_ID, syvavioInboxMessage.messageId);
            values.put(DB_INBOXMESSAGES_COLUMN_OWNER_NAME, syvavioInboxMessage.ownerName);
            // The time is stored as epoch milliseconds in a text-affinity column, and
            // getInboxMessages parses it back with Long.valueOf.
            values.put(DB_INBOXMESSAGES_COLUMN_TIME, syvavioInboxMessage.time.getTimeInMillis());
            values.put(DB_INBOXMESSAGES_COLUMN_MESSAGE, syvavioInboxMessage.content);
            // The UNREAD column holds 1 when the message's isRead flag is true, and
            // getInboxMessages maps it back to isRead the same way.
            values.put(DB_INBOXMESSAGES_COLUMN_UNREAD, syvavioInboxMessage.isRead ? 1 : 0);
            database.insert(TABLE_NAME, null, values);
            // A single ContentValues is reused, so it is cleared after each insert before the next
            // message's fields are put.
            values.clear();
        }
    }

    public List<SyvavioInboxMessage> getInboxMessages() {
        List<SyvavioInboxMessage> syvavioInboxMessageList = new ArrayList<SyvavioInboxMessage>();
        String username = SatManager.getInstance().getUsername();
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE "
                + DB_INBOXMESSAGES_COLUMN_OWNER_NAME + "= ?"
                + " ORDER BY " + DB_INBOXMESSAGES_COLUMN_ID + " DESC;";
        // String.valueOf turns a null user name into the text "null" for the bind argument.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(username)});
        cursor.moveToFirst();
        Calendar calendar = Calendar.getInstance();
        // With no matching rows getCount is 0 and the list comes back empty. Otherwise,
        // moveToFirst before the loop and moveToNext at its end step through the rows in order.
        for (int i = 0; i < cursor.getCount(); i++) {
            String messageId = cursor.getString(DB_INBOXMESSAGES_COLUMN_MESSAGE_ID_INDEX);
            String ownerName = cursor.getString(DB_INBOXMESSAGES_COLUMN_OWNER_NAME_INDEX);
            String time = cursor.getString(DB_INBOXMESSAGES_COLUMN_TIME_INDEX);
            // For example, a stored "1000" becomes 1000 ms after the epoch.
            long timeInmilliseconds = Long.valueOf(time);
            calendar.setTimeInMillis(timeInmilliseconds);
            String content = cursor.getString(DB_INBOXMESSAGES_COLUMN_MESSAGE_INDEX);
            SyvavioInboxMessage syvavioInboxMessage = new SyvavioInboxMessage(messageId, ownerName, calendar, content);
            syvavioInboxMessage.isRead = cursor.getInt(DB_INBOXMESSAGES_COLUMN_UNREAD_INDEX) == 0 ? false : true;
            syvavioInboxMessageList.add(syvavioInboxMessage);
            cursor.moveToNext();
        }
        cursor.close();
        return syvavioInboxMessageList;
    }

    public void deleteInboxMessages(List<SyvavioInboxMessage> syvavioInboxMessageList) {
        for (SyvavioInboxMessage syvavioInboxMessage : syvavioInboxMessageList) {
            // Every row with this message id is removed, whatever its owner.
            database.delete(TABLE_NAME, DB_INBOXMESSAGES_COLUMN_MESSAGE_ID + "= ?",
                    new String[]{String.valueOf(syvavioInboxMessage.messageId)});
        }
    }
}
