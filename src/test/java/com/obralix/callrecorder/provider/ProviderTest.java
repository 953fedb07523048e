/*
 * Robolectric tests for the app's data layer. They cover queries through MyContentProvider,
 * migration of rows from the standard version, table rebuilding on upgrade, reading the phone's
 * call log through CallsProvider, and Data's mapping of cursor columns onto public fields. Served
 * stands in for another app's provider: whatever cursor a test puts in Served.next before
 * registering it is returned for every query. The SQLController singleton is cleared before each
 * test so it opens the database of the current application.
 */
package com.obralix.callrecorder.provider;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import com.obralix.callrecorder.core.Data;
import com.obralix.callrecorder.core.Entity;
import com.obralix.callrecorder.core.IgnoreMapping;
import com.obralix.callrecorder.database.AccessDataOfStandardVersion;
import com.obralix.callrecorder.database.MyContentProvider;
import com.obralix.callrecorder.database.SQLController;
import com.obralix.callrecorder.model.ContactInfo;
import com.obralix.callrecorder.utils.Call;
import com.obralix.callrecorder.utils.CallsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's provider, migration from the standard version, the call log reader. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private Application app;

    /** Another app's provider (the standard version's, or the phone's call log): serves a fixed cursor. */
    public static class Served extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance itself; each test sets it
         * before registering the provider.
         */
        static Cursor next;

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return next; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    public static class Sample extends Entity {
        public String number;
        @IgnoreMapping public String name;
        public long duration;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field f = SQLController.class.getDeclaredField("instance"); // the singleton outlives a test's app
        f.setAccessible(true);
        f.set(null, null);
    }

    private static ContactInfo call(String name, String phone, int important) {
        ContactInfo c = new ContactInfo();
        c.setName(name);
        c.setPhoneNumber(phone);
        c.setImportant(important);
        return c;
    }

    @Test
    public void queryThroughResolverReturnsStoredCalls() {
        SQLController db = SQLController.getInstance(app);
        db.addCall(call("Ann", "111", 1));
        db.addCall(call("Bob", "222", 0));
        db.addCall(call("Cid", "333", 1));
        // The selection keeps the table's own column spelling, "importent". Two of the three calls
        // have importance 1, and name DESC puts Cid before Ann. Only the two requested columns
        // come back.
        Cursor c = app.getContentResolver().query(MyContentProvider.CONTENT_URI, new String[]{"name", "phone"},
                "importent = ?", new String[]{"1"}, "name DESC");
        assertEquals(2, c.getColumnCount());
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Cid", c.getString(0));
        assertEquals("333", c.getString(1));
        c.close();
    }

    @Test
    public void migrationCopiesStandardVersionRowsAndReports() throws Exception {
        SQLController.getInstance(app).addCall(call("Old", "999", 0));
        MatrixCursor rows = new MatrixCursor(new String[]{"id", "name", "phone", "importent", "created_at", "link",
                "phonestate", "exclude", "file_name", "file_size", "call_type", "create_time"});
        rows.addRow(new Object[]{7, "Ann", "111", 1, "1/2/18", "/r/a", 2, 0, "a", 1234, 1, "10:00"});
        rows.addRow(new Object[]{8, "Bob", "222", 0, "2/2/18", "/r/b", 1, 0, "b", 99, 2, "11:00"});
        // Once registered, resolver calls to this authority reach Served, so the migration reads
        // these two rows.
        Served.next = rows; // the standard app's provider (same authority as this build's own)
        Robolectric.setupContentProvider(Served.class, MyContentProvider.AUTHORITY);

        // The plain activity only hosts the progress dialog the migration shows.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener hand its list back to the test.
        final Object[] got = new Object[1];
        AccessDataOfStandardVersion.migrateDataFromStandardVersionToPro(screen,
                new AccessDataOfStandardVersion.ItfMigrateDataListener() {
                    @Override
                    public void onMigrateSuccess(List<ContactInfo> list) {
                        got[0] = list;
                    }
                });
        // The call returns with the progress dialog still showing, and the result arrives later.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The test polls for up to about 2 s (200 times 10 ms), idling the main looper so results
        // posted from the background reach the listener.
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        @SuppressWarnings("unchecked") List<ContactInfo> list = (List<ContactInfo>) got[0];
        // Both rows come back in cursor order; Ann's 1234 file size comes first.
        assertEquals(2, list.size());
        assertEquals(1234, list.get(0).getFileSize());

        Cursor c = SQLController.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT name, phone, link, call_type FROM call_table ORDER BY name", null);
        // Only the two migrated rows remain; "Old" is gone. Ordered by name, Bob is second, and
        // his call_type is 2.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Ann", c.getString(0));
        assertEquals("/r/a", c.getString(2));
        c.moveToNext();
        assertEquals(2, c.getInt(3));
        c.close();
    }

    @Test
    public void aFailedReadOfTheStandardVersionKeepsTheCallsAndReportsNoSuccess() throws Exception {
        SQLController.getInstance(app).addCall(call("Old", "999", 0));
        // Only id and name columns: too few for the row mapping the migration reads.
        MatrixCursor rows = new MatrixCursor(new String[]{"id", "name"}); // a layout this build cannot read
        rows.addRow(new Object[]{7, "Ann"});
        Served.next = rows;
        Robolectric.setupContentProvider(Served.class, MyContentProvider.AUTHORITY);
        final boolean[] reported = new boolean[1];
        AccessDataOfStandardVersion.migrateDataFromStandardVersionToPro(
                Robolectric.buildActivity(Activity.class).setup().get(),
                new AccessDataOfStandardVersion.ItfMigrateDataListener() {
                    @Override
                    public void onMigrateSuccess(List<ContactInfo> list) {
                        reported[0] = true;
                    }
                });
        // Here the test waits for the dialog to close, since no success callback is expected.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reported[0]);
        // The pre-existing "Old" row is still the only one.
        assertEquals(1, DatabaseUtils.queryNumEntries(SQLController.getInstance(app).getReadableDatabase(), "call_table"));
    }

    @Test
    public void upgradeRebuildsEveryTable() {
        SQLController db = SQLController.getInstance(app);
        db.addOnlyRecordNumber("555");
        // Running the upgrade from version 1 to 2 on an open database drops the stored only-record
        // number.
        db.onUpgrade(db.openDatabase(), 1, 2);
        db.closeDatabase();
        assertEquals(0, db.getOnlyRecordNumberArr().size());
    }

    @Test
    public void getCallsReadsTheCallLog() {
        // These columns mirror the call log's; the second row's null name checks that nulls map to
        // null.
        MatrixCursor log = new MatrixCursor(new String[]{"_id", "number", "name", "date", "duration", "type", "new"});
        log.addRow(new Object[]{5L, "+15551234", "Ann", 1514764800000L, 42L, CallLog.Calls.INCOMING_TYPE, 1});
        log.addRow(new Object[]{6L, "222", null, 1514768400000L, 0L, CallLog.Calls.MISSED_TYPE, 0});
        Served.next = log;
        Robolectric.setupContentProvider(Served.class, CallLog.AUTHORITY);

        List<Call> calls = new CallsProvider(app).getCalls().getList();
        assertEquals(2, calls.size());
        Call a = calls.get(0);
        assertEquals(5L, a._id);
        assertEquals("+15551234", a.number);
        assertEquals("Ann", a.name);
        assertEquals(1514764800000L, a.date);
        assertEquals(42L, a.duration);
        assertEquals(CallLog.Calls.INCOMING_TYPE, a.type);
        assertNull(calls.get(1).name);
        // getCalls closes the cursor it was given once it has read it.
        assertTrue(log.isClosed());
    }

    @Test
    public void ignoredFieldsStayUnset() {
        MatrixCursor cur = new MatrixCursor(new String[]{"number", "name", "duration"});
        cur.addRow(new Object[]{"111", "Ann", 42L});
        // The name column is in the cursor, but the field stays null because of @IgnoreMapping.
        Sample s = new Data<>(cur, Sample.class).getList().get(0);
        assertEquals("111", s.number);
        assertEquals(42L, s.duration);
        assertNull(s.name);

        cur = new MatrixCursor(new String[]{"number", "duration"});
        cur.addRow(new Object[]{"333", 9L});
        // fromCursor reads the current row, so the cursor is moved to the first row beforehand.
        cur.moveToFirst();
        // The column named here is skipped, so duration keeps its default 0 while number is still
        // filled.
        Sample t = new Data<>(cur, Sample.class).fromCursor(cur, "duration");
        assertEquals("333", t.number);
        assertEquals(0L, t.duration);
    }
}
