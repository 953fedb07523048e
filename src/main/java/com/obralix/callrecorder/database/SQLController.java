/*
 * Stores recorded calls and two phone-number lists (excluded numbers and record-only numbers) in
 * one SQLite database, and builds date-grouped call lists for display. Each query method brackets
 * its work between openDatabase and closeDatabase, which share a reference count so the single
 * writable connection stays open while any caller still holds it. refreshDataFromSQL reads every
 * call row, keeps only rows whose recording file still exists in a known folder, and fills four
 * list fields. Callers then read those lists through the getters. Inserts and importance updates
 * send a local EVENT_RELOAD_DATA broadcast so listeners can refresh.
 */
package com.obralix.callrecorder.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.obralix.callrecorder.autocallrecorder.MainActivity;
import com.obralix.callrecorder.autocallrecorder.PreferencesUtils;
import com.obralix.callrecorder.folder.UtilsFun;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.model.GroupContactInfo;
import com.obralix.callrecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLController extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "call_recorder";

    /**
     * Raising this makes the helper call onUpgrade, which drops and recreates all three tables, so
     * every stored call and number is lost.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_CALL = "call_table";
    private static final String TABLE_EXCLUDE_PHONE = "table_exclude";
    private static final String TABLE_ONLY_RECORD_PHONE = "table_only_record";

    // Call table Column names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_IMPORTENT = "importent";
    private static final String KEY_DATE = "created_at";
    private static final String KEY_LINK = "link";
    private static final String KEY_PHONE_STATE = "phonestate";
    private static final String KEY_EXCLUDE = "exclude";
    private static final String KEY_FILE_NAME = "file_name";
    private static final String KEY_FILE_SIZE = "file_size";
    private static final String KEY_CALL_TYPE = "call_type";
    private static final String KEY_TIME = "create_time";
    private static final String KEY_TIME_IN_MILIS = "time_in_milis";
    private static final String KEY_IS_RECODING = "is_recoding";

    // Exlude table Column names
    private static final String EXCLUDE_PHONE_ID = "exclude_phone_id";
    private static final String KEY_EXCLUDE_PHONE_NUMBER = "exclude_phone_number";

    // Only Record table Column names
    private static final String ONLY_RECORD_PHONE_ID = "only_record_phone_id";
    private static final String KEY_ONLY_RECORD_PHONE_NUMBER = "only_record_phone_number";

    /**
     * Process-wide instance created lazily by getInstance; the counter and mDatabase below are
     * shared by every caller through it.
     */
    private static SQLController instance;
    /**
     * Number of callers currently holding the connection; openDatabase and closeDatabase change it
     * under the object lock.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDatabase;

    Context mContext;

    /**
     * Synchronized so two threads cannot each create an instance. It keeps the application context
     * rather than the caller's, so the singleton does not hold on to an activity.
     */
    public static synchronized SQLController getInstance(Context context) {
        if (instance == null) {
            instance = new SQLController(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The column order here fixes the cursor indexes used in refreshDataFromSQL, because that
     * method selects with SELECT *.
     */
    String CREATE_CALL_TABLE = "CREATE TABLE " + TABLE_CALL + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + "  NOT NULL,"
            + KEY_NAME + " TEXT,"
            + KEY_PHONE + " TEXT,"
            + KEY_IMPORTENT + " INTEGER ,"
            + KEY_DATE + " TEXT,"
            + KEY_LINK + " TEXT,"
            + KEY_PHONE_STATE + " INTEGER ,"
            + KEY_EXCLUDE + " INTEGER ,"
            + KEY_FILE_NAME + " TEXT ,"
            + KEY_FILE_SIZE + " INTEGER ,"
            + KEY_CALL_TYPE + " INTERGER ,"
            + KEY_TIME + " TEXT ,"
            + KEY_TIME_IN_MILIS + " INTERGER ,"
            + KEY_IS_RECODING + " INTERGER "
            +")";

    private static final String CREATE_TABLE_EXCLUDE_PHONE = "CREATE TABLE " + TABLE_EXCLUDE_PHONE + "("
            + EXCLUDE_PHONE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + "  NOT NULL,"
            + KEY_EXCLUDE_PHONE_NUMBER + " TEXT" + ")";

    private static final String CREATE_TABLE_ONLY_RECORD_PHONE = "CREATE TABLE " + TABLE_ONLY_RECORD_PHONE + "("
            + ONLY_RECORD_PHONE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + "  NOT NULL,"
            + KEY_ONLY_RECORD_PHONE_NUMBER + " TEXT)";

    private SQLController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Decides whether a recording row is shown: the file must exist and be a regular file, and its
     * path must contain the default folder, the chosen save folder, the external SD card path
     * (when set) or one of the previously used folders.
     */
    private boolean checkFileToDisplay(String path) {
        List<String> oldPaths = new ArrayList<>();
        File file = new File(path);
        if (!file.exists() || file.isDirectory()) {
            return false;
        }
        // These are substring checks, not prefix checks, so a folder name matched anywhere inside
        // the path counts.
        if (path.contains(PreferencesUtils.getPathDefault(mContext))
                || path.contains(PreferencesUtils.getSaveLocation(mContext))
                || (UtilsFun.pathExtSDCard != null
                && !UtilsFun.pathExtSDCard.isEmpty() && path
                .contains(UtilsFun.pathExtSDCard))) {
            return true;
        }
        // Old folders are stored as one semicolon-separated string; for example "a;b" gives the
        // list [a, b]. String.split drops trailing empty parts, but an empty part between two
        // semicolons becomes "" and contains("") matches every path.
        String storedOldPaths = PreferencesUtils.getArrayPathOld(mContext);
        if (!storedOldPaths.isEmpty()){
            String[] splitOldPaths = storedOldPaths.split(";");
            for (String s : splitOldPaths) {
                oldPaths.add(s);
            }
        }
        for (String pathOld : oldPaths) {
            if (path.contains(pathOld)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create tables
        db.execSQL(CREATE_CALL_TABLE);
        db.execSQL(CREATE_TABLE_EXCLUDE_PHONE);
        db.execSQL(CREATE_TABLE_ONLY_RECORD_PHONE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
        // Dropping without migrating means any version change discards all data before onCreate
        // rebuilds the empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXCLUDE_PHONE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ONLY_RECORD_PHONE);
        // Creating Tables
        onCreate(db);
    }

    /**
     * Must be called exactly once per openDatabase. The connection closes only when the count
     * returns to zero, so an extra call closes it under another caller and a missed call keeps it
     * open.
     */
    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();

        }
    }

    /**
     * Only the first holder (count going from 0 to 1) opens the connection. Later holders reuse
     * mDatabase, so nested calls such as addExcludeNumber passing db to checkExcludeNumberExist
     * share one handle.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            mDatabase = this.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Deletes the call row whose id matches the contact and returns the number of rows removed. A
     * failure is caught and gives 0, and the recording file itself is left on disk.
     */
    public int deleteDataContact(ContactInfo contactInfo) {
        int count = 0;
        SQLiteDatabase db = openDatabase();
        try {
            count = db.delete(TABLE_CALL, KEY_ID + " = ?",
                    new String[]{Integer.toString(contactInfo.getId())});
        } catch (Exception e) {
        } finally {
            closeDatabase();
        }

        return count;
    }

    /**
     * Passing a null where-clause deletes every call row and returns how many there were. The
     * exclude and record-only tables are untouched.
     */
    public int deleteAllCalls() {
        int count = 0;
        SQLiteDatabase db = openDatabase();
        try {
            count = db.delete(TABLE_CALL, null, null);
        } catch (Exception e) {
        } finally {
            closeDatabase();
        }

        return count;
    }

    /**
     * Results of the last refreshDataFromSQL. Each entry pairs a date string with its calls; the
     * setters below can replace them from outside.
     */
    private ArrayList<GroupContactInfo> allContacts = new ArrayList<>();
    private ArrayList<GroupContactInfo> inCallContacts = new ArrayList<>();
    private ArrayList<GroupContactInfo> outCallContacts = new ArrayList<>();
    private ArrayList<GroupContactInfo> impCallContacts = new ArrayList<>();

    /**
     * Rebuilds all four lists from scratch. arrayDate holds the dates to show; rows whose
     * created_at is not exactly equal to one of them are skipped. New list objects are assigned,
     * so lists obtained earlier from the getters keep their old contents.
     */
    public void refreshDataFromSQL(String[] arrayDate) {
        allContacts = new ArrayList<>();
        inCallContacts = new ArrayList<>();
        outCallContacts = new ArrayList<>();
        impCallContacts = new ArrayList<>();
        ContactInfo contactInfo;
        // Newest rows come first. Since id is unique, the date key never changes the order.
        final String SELECT_QUERY = "SELECT *  FROM " + TABLE_CALL + " ORDER BY "
                + KEY_ID + " DESC, " + KEY_DATE + " DESC";

        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(SELECT_QUERY, null);

            // Column indexes follow the column order in CREATE_CALL_TABLE: 0 id, 1 name, 2 phone,
            // 3 importent, 4 created_at, 5 link, up to 11 create_time and 13 is_recoding.
            // Reordering the columns changes what every getX(n) here reads.
            while (cursor.moveToNext()) {
                // Column 5 is the file path; trim removes stray spaces before the file check. A
                // null path throws, and the catch below then stops the whole refresh with the
                // lists holding only the rows read so far.
                if (checkFileToDisplay(cursor.getString(5).trim())) {
                    contactInfo = new ContactInfo();
                    contactInfo.setId(cursor.getInt(0));
                    contactInfo.setName(cursor.getString(1));
                    contactInfo.setPhoneNumber(cursor.getString(2));
                    contactInfo.setImportant(cursor.getInt(3));
                    contactInfo.setDate(cursor.getString(4));
                    contactInfo.setRecordPath(cursor.getString(5));
                    contactInfo.setPhoneState(cursor.getInt(6));
                    contactInfo.setExclude(cursor.getInt(7));
                    contactInfo.setFileName(cursor.getString(8));
                    contactInfo.setFileSize(cursor.getInt(9));
                    contactInfo.setCallType(cursor.getInt(10));
                    contactInfo.setTime(cursor.getString(11));
                    contactInfo.setRecoding(cursor.getInt(13) == 1);
                    // Linear search over the wanted dates; break stops after the first match, so a
                    // date listed twice in arrayDate still adds the row once.
                    for (int i = 0; i < arrayDate.length; i++) {
                        if (arrayDate[i].equals(cursor.getString(4))) {
                            GroupContactInfo groupContactInfo = new GroupContactInfo();
                            groupContactInfo.setDateName(cursor.getString(4));
                            groupContactInfo.getAllContacts().add(contactInfo);
                            // allContacts gets a new one-call group for every row and never merges
                            // rows, unlike the three lists below.
                            allContacts.add(groupContactInfo);
                            if (cursor.getInt(10) == 0) {
                                // Call type 0 goes to the incoming list and any other value to the
                                // outgoing list. A row joins the last group only when that group
                                // has the same date, so merging depends on same-date rows arriving
                                // next to each other. Example: rows dated D1, D1, D2 with types 0,
                                // 0, 1 give incoming [D1: 2 calls] and outgoing [D2: 1 call].
                                if (inCallContacts.size() != 0 && inCallContacts.get(inCallContacts.size() - 1).getDateName()
                                        .equals(cursor.getString(4))) {
                                    inCallContacts.get(inCallContacts.size() - 1).setDateName(cursor.getString(4));
                                    inCallContacts.get(inCallContacts.size() - 1).getAllContacts()
                                            .add(contactInfo);
                                } else {
                                    GroupContactInfo group = new GroupContactInfo();
                                    group.setDateName(cursor.getString(4));
                                    group.getAllContacts().add(contactInfo);
                                    inCallContacts.add(group);
                                }
                            } else {
                                if (outCallContacts.size() != 0 && outCallContacts.get(outCallContacts.size() - 1)
                                        .getDateName().equals(cursor.getString(4))) {
                                    outCallContacts.get(outCallContacts.size() - 1).setDateName(cursor.getString(4));
                                    outCallContacts.get(outCallContacts.size() - 1).getAllContacts()
                                            .add(contactInfo);
                                } else {
                                    GroupContactInfo outgroup = new GroupContactInfo();
                                    outgroup.setDateName(cursor.getString(4));
                                    outgroup.getAllContacts().add(contactInfo);
                                    outCallContacts.add(outgroup);
                                }
                            }

                            // Rows with importent equal to 1 are also added to the important list,
                            // using the same merge-with-last-group rule, so one row can appear in
                            // both a direction list and this one.
                            if (cursor.getInt(3) == 1) {
                                if (impCallContacts.size() != 0 && impCallContacts.get(impCallContacts.size() - 1).getDateName()
                                        .equals(cursor.getString(4))) {
                                    impCallContacts.get(impCallContacts.size() - 1).setDateName(cursor.getString(4));
                                    impCallContacts.get(impCallContacts.size() - 1).getAllContacts()
                                            .add(contactInfo);
                                } else {
                                    GroupContactInfo groupTemp = new GroupContactInfo();
                                    groupTemp.setDateName(cursor.getString(4));
                                    groupTemp.getAllContacts().add(contactInfo);
                                    impCallContacts.add(groupTemp);
                                }
                            }
                            // Leaves the date loop once the row is placed; the outer loop then
                            // moves to the next row.
                            break;
                        }

                    }
                }

            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
    }

    /**
     * Returns each non-null created_at value once, passed through Utils.convertDate, in the order
     * of the query's id DESC sort. Errors are swallowed, so a failure yields a partial or empty
     * list.
     */
    public ArrayList<String> getDistinctDate() {
        ArrayList<String> arrayList = new ArrayList<>();
        String distinctDateQuery = "SELECT DISTINCT " + KEY_DATE + " FROM " + TABLE_CALL
                + " WHERE " + KEY_DATE + " IS NOT NULL " + "ORDER BY " + KEY_ID + " DESC";

        Cursor cursor = null;

        SQLiteDatabase db = openDatabase();
        try {
            cursor = db.rawQuery(distinctDateQuery, null);
            while (cursor.moveToNext()) {
                String date = cursor.getString(0);
                // Each value is converted before being returned, so the result may not equal the
                // raw created_at strings that refreshDataFromSQL compares against.
                arrayList.add(Utils.convertDate(date));
            }
        } catch (Exception ignored) {

        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
            closeDatabase();
        }
        return arrayList;
    }

    /**
     * Returns the live list field, not a copy, and it stays empty until refreshDataFromSQL has
     * run.
     */
    public ArrayList<GroupContactInfo> getAllContacts() {
        return allContacts;
    }

    public ArrayList<GroupContactInfo> getInCallContacts() {
        return inCallContacts;
    }

    public ArrayList<GroupContactInfo> getOutCallContacts() {
        return outCallContacts;
    }

    public ArrayList<GroupContactInfo> getImpCallContacts() {
        return impCallContacts;
    }

    /**
     * Writes only the importent column for the contact's id. It returns true and broadcasts a
     * reload only when at least one row changed, so an unknown id returns false without notifying
     * anyone.
     */
    public boolean updateImportant(ContactInfo contactInfo) {
        boolean result = false;
        int i = 0;
        SQLiteDatabase db = openDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_IMPORTENT, contactInfo.getImportant());

            // updating row
            i = db.update(TABLE_CALL, values, KEY_ID + " = ?",
                    new String[]{Integer.toString(contactInfo.getId())});
            if (i != 0) {
                result = true;
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(
                        MainActivity.EVENT_RELOAD_DATA));
            }
        } catch (Exception e) {
            result = false;
        } finally {
            closeDatabase();
        }
        return result;
    }

    /**
     * Stores the flag as 1 or 0, the same encoding refreshDataFromSQL reads back with getInt(13)
     * == 1. No reload broadcast is sent here.
     */
    public boolean updateIsRecoding(int id, boolean isRecoding) {
        boolean result = false;
        int i = 0;
        SQLiteDatabase db = openDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_IS_RECODING, isRecoding ? 1 : 0);
            i = db.update(TABLE_CALL, values, KEY_ID + " = ?",
                    new String[]{Integer.toString(id)});
            if (i != 0) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        } finally {
            closeDatabase();
        }
        return result;
    }

    /**
     * Inserts one call row and returns its new row id, or -1 if the insert fails or throws.
     * time_in_milis is written here but is not read back by refreshDataFromSQL.
     */
    public long addCall(ContactInfo contactInfo) {
        long ret = -1;
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, contactInfo.getName());
            values.put(KEY_PHONE, contactInfo.getPhoneNumber());
            values.put(KEY_IMPORTENT, contactInfo.getImportant());
            values.put(KEY_DATE, contactInfo.getDate());
            values.put(KEY_LINK, contactInfo.getRecordPath());
            values.put(KEY_PHONE_STATE, contactInfo.getPhoneState());
            values.put(KEY_EXCLUDE, contactInfo.getExclude());
            values.put(KEY_FILE_NAME, contactInfo.getFileName());
            values.put(KEY_FILE_SIZE, contactInfo.getFileSize());
            values.put(KEY_CALL_TYPE, contactInfo.getCallType());
            values.put(KEY_TIME, contactInfo.getTime());
            values.put(KEY_TIME_IN_MILIS, contactInfo.getTimeInMilis());
            values.put(KEY_IS_RECODING, contactInfo.isRecoding() ? 1 : 0);

            // Inserting Row
            ret = db.insert(TABLE_CALL, null, values);
            // Sent after every insert that does not throw, even when insert reports failure by
            // returning -1.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(
                    MainActivity.EVENT_RELOAD_DATA));
        } catch (Exception e) {

        } finally {
            closeDatabase();
        }
        return ret;
    }

    /**
     * Inserts each contact with the same column mapping as addCall, under one open/close pair and
     * without a transaction. An exception stops the loop and leaves earlier rows inserted, and no
     * reload broadcast is sent.
     */
    public void addCalls(List<ContactInfo> list) {
        SQLiteDatabase db = openDatabase();
        try {
            for (ContactInfo contactInfo : list) {
                ContentValues values = new ContentValues();
                values.put(KEY_NAME, contactInfo.getName());
                values.put(KEY_PHONE, contactInfo.getPhoneNumber());
                values.put(KEY_IMPORTENT, contactInfo.getImportant());
                values.put(KEY_DATE, contactInfo.getDate());
                values.put(KEY_LINK, contactInfo.getRecordPath());
                values.put(KEY_PHONE_STATE, contactInfo.getPhoneState());
                values.put(KEY_EXCLUDE, contactInfo.getExclude());
                values.put(KEY_FILE_NAME, contactInfo.getFileName());
                values.put(KEY_FILE_SIZE, contactInfo.getFileSize());
                values.put(KEY_CALL_TYPE, contactInfo.getCallType());
                values.put(KEY_TIME, contactInfo.getTime());
                values.put(KEY_TIME_IN_MILIS, contactInfo.getTimeInMilis());
                values.put(KEY_IS_RECODING, contactInfo.isRecoding() ? 1 : 0);

                // Inserting Row
                db.insert(TABLE_CALL, null, values);
            }
        } catch (Exception e) {

        } finally {
            closeDatabase();
        }
    }

    /**
     * ******************** Excluded Number *********************
     **/

    public void addExcludeNumber(String phoneNumber) {
        // The count check and the insert use the same open handle, which keeps a number from being
        // stored twice through this method.
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();
            // checkExcludeNumberExist returns 0 on a query failure, so in that case the number is
            // inserted.
            if (checkExcludeNumberExist(db, phoneNumber) == 0) {
                values.put(KEY_EXCLUDE_PHONE_NUMBER, phoneNumber);
                db.insert(TABLE_EXCLUDE_PHONE, null, values);
            }
        } catch (Exception ignored) {
        } finally {
            closeDatabase();
        }
    }

    /**
     * Deletes every row holding exactly this number. String.valueOf turns a null argument into the
     * text "null", so a null removes only a stored "null" entry.
     */
    public void removeExcludeNumber(String excludeNumber) {
        String deleteQuery = "DELETE FROM " + TABLE_EXCLUDE_PHONE
                + " WHERE " + KEY_EXCLUDE_PHONE_NUMBER + "=?";
        SQLiteDatabase db = openDatabase();
        try {
            db.execSQL(deleteQuery, new Object[]{String.valueOf(excludeNumber)});
        } catch (Exception ignored) {
        } finally {
            closeDatabase();
        }
    }

    /**
     * Uses the caller's open handle and neither opens nor closes the database, so the caller must
     * hold it through openDatabase. It returns the number of matching rows, or 0 on error.
     */
    public int checkExcludeNumberExist(SQLiteDatabase db, String phoneNumber) {
        int count = 0;
        final String CHECK_COUNT = "SELECT COUNT(*) FROM " + TABLE_EXCLUDE_PHONE
                + " WHERE " + KEY_EXCLUDE_PHONE_NUMBER + "=?";

        Cursor mCount = null;
        try {
            mCount = db.rawQuery(CHECK_COUNT, new String[]{String.valueOf(phoneNumber)});
            if (mCount.moveToFirst()) {
                count = mCount.getInt(0);
            }
        } catch (Exception ignored) {

        } finally {
            if (mCount != null) {
                mCount.close();
            }
        }
        return count;
    }

    /**
     * Returns the stored excluded numbers in the table's default row order, with no sorting.
     */
    public ArrayList<String> getExcludeNumberArr() {
        String selectExcludePhoneQuery = "SELECT * FROM " + TABLE_EXCLUDE_PHONE;
        ArrayList<String> excludeNumberArr = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = openDatabase();
            cursor = db.rawQuery(selectExcludePhoneQuery, null);
            while (cursor.moveToNext()) {
                // Column 0 is exclude_phone_id, so index 1 is the phone number.
                excludeNumberArr.add(cursor.getString(1));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return excludeNumberArr;
    }

    /**********************
     * Only record number
     *********************/
    public void addOnlyRecordNumber(String phoneNumber) {
        // Same count-then-insert pattern as addExcludeNumber, applied to the record-only table.
        SQLiteDatabase db = openDatabase();
        try {
            ContentValues values = new ContentValues();

            if (checkOnlyRecordNumberExist(db, phoneNumber) == 0) {
                values.put(KEY_ONLY_RECORD_PHONE_NUMBER, phoneNumber);
                db.insert(TABLE_ONLY_RECORD_PHONE, null, values);
            }
        } catch (Exception ignored) {
        } finally {
            closeDatabase();
        }
    }

    /**
     * Removes all rows with this exact number from the record-only table; a null argument is
     * handled as the text "null".
     */
    public void removeOnlyRecordNumber(String onlyRecordNumber) {
        String deleteQuery = "DELETE FROM " + TABLE_ONLY_RECORD_PHONE
                + " WHERE " + KEY_ONLY_RECORD_PHONE_NUMBER + "=?";
        SQLiteDatabase db = openDatabase();
        try {
            db.execSQL(deleteQuery, new Object[]{String.valueOf(onlyRecordNumber)});
        } catch (Exception ignored) {
        } finally {
            closeDatabase();
        }
    }

    /**
     * Counts matching record-only rows on the caller's handle, without opening or closing it, and
     * returns 0 when the query fails.
     */
    public int checkOnlyRecordNumberExist(SQLiteDatabase db, String phoneNumber) {
        int count = 0;
        final String CHECK_COUNT = "SELECT COUNT(*) FROM " + TABLE_ONLY_RECORD_PHONE
                + " WHERE " + KEY_ONLY_RECORD_PHONE_NUMBER + "=?";

        Cursor mCount = null;

        try {
            mCount = db.rawQuery(CHECK_COUNT, new String[]{String.valueOf(phoneNumber)});
            if (mCount.moveToFirst()) {
                count = mCount.getInt(0);
            }
        } catch (Exception ignored) {
        } finally {
            if (mCount != null) {
                mCount.close();
            }
        }

        return count;
    }

    /**
     * Index 1 is the number column, after only_record_phone_id. Errors are ignored and give
     * whatever numbers were read before the failure.
     */
    public ArrayList<String> getOnlyRecordNumberArr() {
        String selectOnlyRecordPhoneQuery = "SELECT * FROM " + TABLE_ONLY_RECORD_PHONE;
        ArrayList<String> arrayList = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = openDatabase();
            cursor = db.rawQuery(selectOnlyRecordPhoneQuery, null);
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(1));
            }

        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return arrayList;
    }

    /**
     * Replaces the stored reference without copying, so later changes to the caller's list are
     * seen by getAllContacts until the next refresh.
     */
    public void setAllContacts(ArrayList<GroupContactInfo> allContact) {
        this.allContacts = allContact;
    }

    public void setInCallContacts(ArrayList<GroupContactInfo> inCallContact) {
        this.inCallContacts = inCallContact;
    }

    public void setOutCallContacts(ArrayList<GroupContactInfo> outCallContact) {
        this.outCallContacts = outCallContact;
    }

    public void setImpCallContacts(
            ArrayList<GroupContactInfo> impCallContact) {
        this.impCallContacts = impCallContact;
    }
}
