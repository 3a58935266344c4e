package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.caldanor.igm.support.AppTest;
import com.vincent.filepicker.activity.ImagePickActivity;
import com.vincent.filepicker.activity.NormalFilePickActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** FilePickerPlugin opens a picker over the device's media and gives the page the chosen paths. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    /** The device's MediaStore: one table, queried with the picker's own selection and order. */
    public static class MediaStoreProvider extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE media (uri TEXT, _data TEXT, date_added INTEGER)");
            return true;
        }

        static void add(Uri uri, String path, long dateAdded) {
            db.execSQL("INSERT INTO media VALUES (?, ?, ?)", new Object[]{uri.toString(), path, dateAdded});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] all = new String[args == null ? 1 : args.length + 1];
            all[0] = uri.toString();
            if (args != null) {
                System.arraycopy(args, 0, all, 1, args.length);
            }
            return db.query("media", projection, "uri = ?" + (selection == null ? "" : " AND (" + selection + ")"),
                    all, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private IgmCoreActivity core;

    @Before
    public void setUp() {
        core = AppTest.startCore();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void imagePickerGivesThePageTheChosenPathsJoinedBySemicolons() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        MediaStoreProvider.add(images, "/sdcard/DCIM/old.jpg", 100);
        MediaStoreProvider.add(images, "/sdcard/DCIM/new.jpg", 300);
        MediaStoreProvider.add(images, "/sdcard/DCIM/mid.jpg", 200);

        AppTest.invoke(core, "FilePickerPlugin", "openImagePicker", "{callbackId:'img',maxCount:2}");
        IntentForResult request = shadowOf(core).getNextStartedActivityForResult();
        assertEquals(2, request.intent.getIntExtra("MaxNumber", 0));
        Activity picker = Robolectric.buildActivity(ImagePickActivity.class, request.intent).setup().get();
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        assertEquals(3, list.getCount());
        // newest first; a third choice is refused at MaxNumber 2
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        assertEquals(2, list.getCheckedItemCount());

        String js = finishAndReturn(picker, request);
        assertTrue(js, js.contains("igm.callbackFromNative('img',true,1,['/sdcard/DCIM/new.jpg;/sdcard/DCIM/mid.jpg'],false)"));
    }

    @Test
    public void filePickerListsOnlyTheOfficeSuffixesAndClampsTheCountToNine() {
        Uri files = MediaStore.Files.getContentUri("external");
        MediaStoreProvider.add(files, "/sdcard/Download/plan.pdf", 1);
        MediaStoreProvider.add(files, "/sdcard/Download/notes.txt", 2);
        MediaStoreProvider.add(files, "/sdcard/Download/sheet.XLSX", 3);

        AppTest.invoke(core, "FilePickerPlugin", "openFilePicker", "{callbackId:'doc',maxCount:12}");
        IntentForResult request = shadowOf(core).getNextStartedActivityForResult();
        assertEquals(9, request.intent.getIntExtra("MaxNumber", 0));
        Activity picker = Robolectric.buildActivity(NormalFilePickActivity.class, request.intent).setup().get();
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);

        String js = finishAndReturn(picker, request);
        assertTrue(js, js.contains("['/sdcard/Download/sheet.XLSX;/sdcard/Download/plan.pdf']"));
    }

    @Test
    public void leavingThePickerIsReportedAsACancel() {
        AppTest.invoke(core, "FilePickerPlugin", "openImagePicker", "{callbackId:'img'}");
        IntentForResult request = shadowOf(core).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ImagePickActivity.class, request.intent).setup().get();
        picker.onBackPressed();

        AppTest.clearJs();
        shadowOf(core).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(AppTest.jsUrls().contains("javascript:igm.callbackFromNative('img',false,9,['filePicker: user cancel!'],false);"));
    }

    /** Taps the picker's confirm button and hands its result back to IgmCoreActivity; gives the page's script. */
    private String finishAndReturn(Activity picker, IntentForResult request) {
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(picker.isFinishing());
        AppTest.clearJs();
        Intent data = shadowOf(picker).getResultIntent();
        shadowOf(core).receiveResult(request.intent, shadowOf(picker).getResultCode(), data);
        return String.join("\n", AppTest.jsUrls());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
