/*
 * Tests PhotoService.photograph end to end: the plugin creates a MediaStore entry, hands its uri
 * to a camera intent and, on an OK result, reports the entry's file path to the page callback.
 * Media plays the device's MediaStore with one in-memory SQLite table. startWithApp registers
 * Media under MediaStore.AUTHORITY before starting the core, and installs an app answering the
 * given action so the camera intent resolves. dataOf reads an entry's _data column back, which is
 * how the tests see the path a camera would write to.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;

/** PhotoService.photograph hands the camera app a MediaStore entry and gives the page its path. */
@RunWith(RobolectricTestRunner.class)
public class PhotoServiceTest {

    /** The device's MediaStore: rows per collection uri, found by id or by the caller's selection. */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database that lasts only as long as the provider.
            db = SQLiteDatabase.create(null);
            // One table serves every collection. The coll column records which collection uri a
            // row was inserted under.
            db.execSQL("CREATE TABLE m (_id INTEGER PRIMARY KEY AUTOINCREMENT, coll TEXT, _data TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER)");
            return true;
        }

        private static String where(Uri uri, String selection) {
            // For example, a uri ending in /3 selects _id = 3. A collection uri without a numeric
            // tail selects the rows whose coll equals it, escaped as an SQL string literal.
            String row = uri.getLastPathSegment().matches("\\d+") ? "_id = " + ContentUris.parseId(uri)
                    : "coll = " + DatabaseUtils.sqlEscapeString(uri.toString());
            // The caller's selection is parenthesised, so an OR inside it cannot widen the row
            // filter.
            return row + (selection == null ? "" : " AND (" + selection + ")");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("m", projection, where(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copied so that adding coll leaves the caller's values untouched.
            ContentValues row = new ContentValues(values);
            row.put("coll", uri.toString());
            // db.insert returns the new row id (-1 on failure), which is appended to the uri. A
            // first insert gives a uri ending in /1, which where maps back to _id = 1.
            return ContentUris.withAppendedId(uri, db.insert("m", null, row));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("m", where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The media provider and an installed app that answers the action. */
    static IgmCoreActivity startWithApp(String action) throws Exception {
        // Registered before startCore, so the provider exists as soon as the core starts.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        IgmCoreActivity activity = AppTest.startCore();
        ComponentName app = new ComponentName("com.android.device", "com.android.device.App");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Activities started by implicit intents need the DEFAULT category in their filter, so the
        // filter lists it.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        return activity;
    }

    static String dataOf(Context context, Uri entry) {
        try (Cursor c = context.getContentResolver().query(entry, new String[]{"_data"}, null, null, null)) {
            // null when no row matches the entry.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private IgmCoreActivity activity;

    @Before
    public void start() throws Exception {
        activity = startWithApp(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    @Test
    public void photographGivesThePageThePathTheCameraWroteTo() throws Exception {
        AppTest.invoke(activity, "PhotoService", "photograph", "{\"callback\":\"shot\",\"filename\":\"p1.jpeg\"}");
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        String path = FileUtil.PHOTO_FOLDER + File.separator + "p1.jpeg";
        // The output uri's entry points at PHOTO_FOLDER/p1.jpeg, the path the page later receives.
        assertEquals(path, dataOf(activity, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));

        // the camera writes the picture into the entry's file and returns OK
        Files.write(new File(path).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});
        AppTest.clearJs();
        // Replaying the capture intent with RESULT_OK hands the result to the plugin.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:commAsyncCallback('" + path + "','shot')", AppTest.jsUrls().get(0));
    }

    @Test
    public void anEntryIsReusedWhileItsFileExistsAndACancelledShotTellsNothing() throws Exception {
        String param = "{\"callback\":\"shot\",\"filename\":\"same.jpeg\"}";
        AppTest.invoke(activity, "PhotoService", "photograph", param);
        // The entry uri from the first shot. The next line creates its file, so the entry's file
        // exists before the second call.
        Uri first = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(FileUtil.PHOTO_FOLDER, "same.jpeg").toPath(), new byte[]{1});
        AppTest.invoke(activity, "PhotoService", "photograph", param);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The same uri again: while its file exists, the entry is reused rather than inserted
        // anew.
        assertEquals(first, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        AppTest.clearJs();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture makes no page callback at all.
        assertTrue(AppTest.jsUrls().isEmpty());
    }
}
