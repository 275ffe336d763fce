/*
 * Defines the PhoneTracker SQLite schema as table and column name constants plus CREATE
 * statements, and manages it through the SQLiteOpenHelper callbacks. The framework runs onCreate
 * once on a new database file. It builds all ten tables and seeds the lookup rows that the
 * datasources rely on. onUpgrade drops every table, rebuilds the schema through onCreate and wipes
 * the MyPref preferences. onOpen runs each time the database is opened and turns on foreign key
 * enforcement. Other classes reuse the constants to build their queries, and deleteAllData clears
 * user and circle data while keeping the seeded lookup rows.
 */
package com.gallatro.gpstracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocatorSqliteOpenHelper extends SQLiteOpenHelper {


    /**
     * Schema version handed to the framework. Raising it makes the next open call onUpgrade, which
     * discards all local tables and preferences instead of migrating them.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * USerType Tables columns
     */
    public static final String KEY_TYPE = "type";

    /**
     * column for notification table
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_READ = "read_status";
    public static final String KEY_DATA = "data";
    public static final String KEY_TIME_OF_NOTIFICAION = "time_of_notification";

    /**
     * Share and location share tables columns
     */
    public static final String KEY_SHARE_ID = "share_id";
    public static final String KEY_SHARING = "sharing";

    /**
     * Users Tables  columns
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_CONTACT_NO = "mobile_no";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_LOCATION_TIME = "location_time";
    public static final String KEY_IMAGE_PATH = "image";
    public static final String KEY_DEVICE_ID = "device_id";
    /**
     * invitataion information table  columns
     */
    public static final String KEY_REQUEST_SENDER_ID = "req_sender_id";
    public static final String KEY_SENDER_FIRST_NAME = "sender_first_name";
    public static final String KEY_SENDER_CONTACT_NO = "sender_contact_no";
    public static final String KEY_CIRCLE_NAME = "circle_name";
    public static final String KEY_RECEIVER_ID = "receiver_id";

    /**
     * Chats table
     */
    public static final String CHATS_ID = "_id";
    public static final String RECEIVER_DEVICE_ID = "receiver_device_id";
    /**
     * Chats keep their read flag under "read", while the notification table uses KEY_READ
     * ("read_status"), so the two constants are not interchangeable.
     */
    public static final String READ_STATUS = "read";
    /**
     * Same column text as KEY_MESSAGE. Chats and notifications live in separate tables, so the
     * names never clash.
     */
    public static final String CHAT_MESSAGE = "message";
    public static final String CHAT_WITH_DEVICE_ID = "chat_with_device_id";
    public static final String TIME_OF_CHAT = "time_of_chat";
    public static final String SENDER_DEVICE_ID = "sender_device_id";
    /**
     * circle table columns
     */
    public static final String KEY_TAG_NAME = "name";
    public static final String KEY_CIRCLE_ID = "circle_id";
    /**
     * circle_user table columns
     */
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_TYPE_ID = "user_type_id";
    /**
     * location history table columns
     */
    public static final String USER_ID = "user_id";
    /**
     * These history column names repeat the user table's text: USER_ID equals KEY_USER_ID, TIME
     * equals KEY_LOCATION_TIME, and LATITUDE and LONGITUDE equal their KEY_ counterparts. Either
     * constant names the same column.
     */
    public static final String TIME = "location_time";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    /**
     * File name of the database. Every helper built by the datasources passes this same name, so
     * they all open one shared file.
     */
    private static final String DATABASE_NAME = "PhoneTracker";
    public static final String CHATS_TABLE_NAME = "chats";
    public static final String TABLE_INVITATION_RECORD = "invitation_info";
    public static final String TABLE_USER_TYPE = "user_type";
    public static final String TABLE_NOTIFICATION = "notification";
    public static final String TABLE_LOCATION_SHARE = "location_share";
    public static final String TABLE_USER = "user";
    public static final String TABLE_CIRCLE_USER = "circle_user";
    public static final String TABLE_CIRCLE = "circle";
    public static final String LOCATION_HISTORY_TABLE = "location_history";
    public static final String TABLE_SHARE = "share";
    public static final String ADDRESS1 = "address1";
    public static final String ADDRESS2 = "address2";
    /**
     * Each location fix is tied to a user through user_id. With foreign keys enabled in onOpen,
     * deleting a user row also removes that user's history. Coordinates and time are stored as
     * TEXT, so any ordering on location_time is a string comparison.
     */
    private static final String CREATE_TABLE_LOCATION_HISTORY = "CREATE TABLE IF NOT EXISTS "
            + LOCATION_HISTORY_TABLE + " ("
            + KEY_ID + " INTEGER PRIMARY KEY ,"
            + LATITUDE + " TEXT ,"
            + LONGITUDE + " TEXT ,"
            + TIME + " TEXT ,"
            + ADDRESS1 + " TEXT,"
            + ADDRESS2 + " TEXT ,"
            + USER_ID + " INTEGER , "
            + " FOREIGN KEY (" + USER_ID + ") REFERENCES " + TABLE_USER + "(" + KEY_ID + ") ON DELETE CASCADE "
            + " )";

    /**
     * Built without IF NOT EXISTS, so it succeeds only when no chats table exists yet; onUpgrade
     * drops chats before calling onCreate, which keeps that true. Sender, receiver and read flag
     * are NOT NULL, so inserts that omit them are rejected.
     */
    private static final String CREATE_CHATS_TABLE_QUERY = "CREATE TABLE " + CHATS_TABLE_NAME + "( "
            + CHATS_ID + " INTEGER PRIMARY KEY  , "
            + SENDER_DEVICE_ID + " TEXT NOT NULL , "
            + RECEIVER_DEVICE_ID + " TEXT NOT NULL , "
            + TIME_OF_CHAT + " TEXT , "
            + READ_STATUS + " INTEGER NOT NULL , "
            + CHAT_MESSAGE + " TEXT , "
            + CHAT_WITH_DEVICE_ID + " TEXT "
            + ")";

    /**
     * NotificationDatasource.insert fills message with the notification title and data with its
     * body, stores read_status as an integer, and stores the time as text.
     */
    private static final String CREATE_NOTIFICATION_TABLE_QUERY = "CREATE TABLE " + TABLE_NOTIFICATION
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY ,"
            + KEY_MESSAGE + " TEXT , "
            + KEY_READ + " INTEGER , "
            + KEY_DATA + " TEXT ,"
            + KEY_TIME_OF_NOTIFICAION + " TEXT "
            + ")";

    /**
     * Lookup of sharing states. onCreate seeds id 1 as "ON" and id 2 as "OFF", and
     * location_share.share_id points at these ids.
     */
    private static final String CREATE_TABLE_SHARE = "CREATE TABLE IF NOT EXISTS " + TABLE_SHARE
            + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_SHARING + " TEXT)";
    /**
     * Keyed on the pair (_id, req_sender_id), so one _id may repeat for different senders, but a
     * second insert with an existing pair fails. The table has no foreign keys, so its rows
     * survive user and circle deletes.
     */
    private static final String CREATE_TABLE_INVITATION_INFO = "CREATE TABLE IF NOT EXISTS " + TABLE_INVITATION_RECORD
            + "(" + KEY_SENDER_FIRST_NAME + " TEXT,"
            + KEY_USER_TYPE_ID + " INTEGER,"
            + KEY_SENDER_CONTACT_NO + " TEXT,"
            + KEY_ID + " INTEGER,"
            + KEY_REQUEST_SENDER_ID + " INTEGER,"
            + KEY_CIRCLE_NAME + " TEXT,"
            + KEY_RECEIVER_ID + " INTEGER ,"
            + " PRIMARY KEY("
            + KEY_ID + ", " + KEY_REQUEST_SENDER_ID
            + "))";

    /**
     * mobile_no is NOT NULL and UNIQUE, so a second user with the same number cannot be inserted;
     * userExistInCircle looks users up by this value. first_name and device_id are also required,
     * and image is a BLOB column.
     */
    private static final String CREATE_TABLE_USER = "CREATE TABLE IF NOT EXISTS " + TABLE_USER
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY ,"
            + KEY_FIRST_NAME + " TEXT NOT NULL,"
            + KEY_LAST_NAME + " TEXT,"
            + KEY_CONTACT_NO + " TEXT NOT NULL  UNIQUE,"
            + KEY_LATITUDE + " TEXT,"
            + KEY_LONGITUDE + " TEXT,"
            + KEY_IMAGE_PATH + " blob ,"
            + KEY_DEVICE_ID + " TEXT NOT NULL,"
            + KEY_LOCATION_TIME + " TEXT" +
            ")";

    /**
     * Seeded in onCreate with 1 = admin and 2 = member. The circle queries in UserCircleDatasource
     * hard-code these two ids.
     */
    private static final String CREATE_TABLE_USER_TYPE = "CREATE TABLE IF NOT EXISTS " + TABLE_USER_TYPE
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_TYPE + " TEXT" +
            ")";

    /**
     * Deleting a circle cascades to its circle_user and location_share rows once foreign keys are
     * on.
     */
    private static final String CREATE_TABLE_CIRCLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CIRCLE
            + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_TAG_NAME + " TEXT" +
            ")";

    /**
     * Holds one sharing state per user per circle, keyed on (user_id, circle_id); share_id selects
     * the ON or OFF row of share. Deleting the user, the circle or the referenced share row
     * removes the entry through the cascades.
     */
    private static final String CREATE_TABLE_LOC_SHARING = "CREATE TABLE IF NOT EXISTS " + TABLE_LOCATION_SHARE
            + "("
            + KEY_USER_ID + " INTEGER,"
            + KEY_SHARE_ID + " INTEGER,"
            + KEY_CIRCLE_ID + " INTEGER,"
            + " PRIMARY KEY(" + KEY_USER_ID + ", " + KEY_CIRCLE_ID + "),"
            + " FOREIGN KEY (" + KEY_USER_ID + ") REFERENCES " + TABLE_USER + " (" + KEY_ID + ") ON DELETE CASCADE,"
            + " FOREIGN KEY (" + KEY_SHARE_ID + ") REFERENCES " + TABLE_SHARE + " (" + KEY_ID + ") ON DELETE CASCADE,"
            + " FOREIGN KEY (" + KEY_CIRCLE_ID + ") REFERENCES " + TABLE_CIRCLE + " (" + KEY_ID + ") ON DELETE CASCADE"
            + ")";

    /**
     * Membership links keyed on (circle_id, user_id, user_type_id). One user may hold both an
     * admin row and a member row in the same circle, but never two rows of the same type. All
     * three references cascade on delete.
     */
    private static final String CREATE_TABLE_CIRCLEUSER = "CREATE TABLE IF NOT EXISTS " + TABLE_CIRCLE_USER
            + "("
            + KEY_CIRCLE_ID + " INTEGER,"
            + KEY_USER_ID + " INTEGER,"
            + KEY_USER_TYPE_ID + " INTEGER,"
            + " PRIMARY KEY(" + KEY_CIRCLE_ID + ", " + KEY_USER_ID + ", " + KEY_USER_TYPE_ID + "),"
            + " FOREIGN KEY (" + KEY_CIRCLE_ID + ") REFERENCES " + TABLE_CIRCLE + " (" + KEY_ID + ") ON DELETE CASCADE,"
            + " FOREIGN KEY (" + KEY_USER_ID + ") REFERENCES " + TABLE_USER + " (" + KEY_ID + ") ON DELETE CASCADE,"
            + " FOREIGN KEY (" + KEY_USER_TYPE_ID + ") REFERENCES " + TABLE_USER_TYPE + " (" + KEY_ID + ") ON DELETE CASCADE"
            + ")";
    /**
     * Kept so onUpgrade can reach the shared preferences.
     */
    private Context context;
    /**
     * Set only by deleteAllData; the framework callbacks use their own db parameter instead.
     */
    private SQLiteDatabase db;

    /**
     * Nothing is opened here. The file is created or upgraded on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    public LocatorSqliteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * SQLite starts every connection with foreign key enforcement off, so it is switched on at
     * each open; without it, none of the ON DELETE CASCADE clauses take effect. The framework
     * calls this after onCreate and onUpgrade, so those two run with enforcement still off.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    /**
     * All statements share one try block. If any of them throws SQLException, the remaining tables
     * and seed rows are skipped and the error is only printed, so the framework still records the
     * new version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE_USER_TYPE);
            db.execSQL(CREATE_TABLE_SHARE);
            db.execSQL(CREATE_TABLE_USER);
            db.execSQL(CREATE_TABLE_CIRCLE);
            db.execSQL(CREATE_TABLE_CIRCLEUSER);
            db.execSQL(CREATE_TABLE_LOC_SHARING);
            db.execSQL(CREATE_TABLE_INVITATION_INFO);
            db.execSQL(CREATE_CHATS_TABLE_QUERY);
            db.execSQL(CREATE_NOTIFICATION_TABLE_QUERY);
            db.execSQL(CREATE_TABLE_LOCATION_HISTORY);
            // inserting user types and sharing states
            ContentValues cv = new ContentValues();
            // Ids are set explicitly so admin is 1 and member is 2, matching the literals used by
            // the UserCircleDatasource queries.
            cv.put(KEY_ID, 1);
            cv.put(KEY_TYPE, "admin");
            // insert returns the new row id, or -1 when the row is rejected, without throwing.
            long row = db.insert(TABLE_USER_TYPE, null, cv);
            Log.d("d", "new row id " + row);
            // The same ContentValues is reused, so it is cleared between rows to keep one row's
            // columns out of the next.
            cv.clear();

            cv.put(KEY_ID, 2);
            cv.put(KEY_TYPE, "member");
            row = db.insert(TABLE_USER_TYPE, null, cv);
            Log.d("d", " new row id " + row);
            cv.clear();

            // Share ids 1 = ON and 2 = OFF are the values that location_share.share_id refers to.
            cv.put(KEY_ID, 1);
            cv.put(KEY_SHARING, "ON");
            row = db.insert(TABLE_SHARE, null, cv);
            Log.d("d", " new row id " + row);


            cv.clear();
            cv.put(KEY_ID, 2);
            cv.put(KEY_SHARING, "OFF");
            row = db.insert(TABLE_SHARE, null, cv);
            Log.d("d", " new row id " + row);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Performs no migration. For any old and new version, every table is dropped, the schema is
     * rebuilt through onCreate, and MyPref is emptied, so all local data and saved settings are
     * lost. Link tables that reference others are dropped before user, circle, share and
     * user_type.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("tag", "on upgrade called");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CIRCLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION_SHARE);
        db.execSQL("DROP TABLE IF EXISTS " + CHATS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVITATION_RECORD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_TYPE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHARE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CIRCLE);
        db.execSQL("DROP TABLE IF EXISTS " + LOCATION_HISTORY_TABLE);

        // Recreates the tables and reseeds the lookup rows on the same db handle.
        onCreate(db);
        final SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();
        // commit writes synchronously, so every MyPref key is gone before the upgraded database is
        // handed back.
        edit.clear();
        edit.commit();

    }


    /**
     * Empties the link tables, invitations, notifications, chats, users and circles, but leaves
     * the seeded user_type and share rows so lookups keep working. Link tables are cleared before
     * user and circle. location_history is not listed, yet its rows go with their users through
     * the cascade that onOpen enables. The writable handle is stored in db and is not closed here.
     */
    public void deleteAllData() {
        db = this.getWritableDatabase();
        db.delete(TABLE_CIRCLE_USER, null, null);
        db.delete(TABLE_LOCATION_SHARE, null, null);
        db.delete(TABLE_INVITATION_RECORD, null, null);
        db.delete(TABLE_NOTIFICATION, null, null);
        db.delete(CHATS_TABLE_NAME, null, null);
        db.delete(TABLE_USER, null, null);
        db.delete(TABLE_CIRCLE, null, null);


    }
}
