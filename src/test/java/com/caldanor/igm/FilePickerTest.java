/*
 * Tests FilePickerPlugin's image and file pickers against a MediaStore filled by the test. setUp
 * starts the core activity and registers PhotoServiceTest.Media as the MediaStore provider; add
 * inserts rows with a path and DATE_ADDED. Each test invokes the plugin, builds the picker
 * activity from the intent it started, clicks list items, and passes the picker's result back to
 * the core activity to check the callback script.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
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

    private IgmCoreActivity core;

    @Before
    public void setUp() {
        core = AppTest.startCore();
        // The provider is registered under MediaStore.AUTHORITY, so the picker's queries see the
        // rows that add inserts.
        Robolectric.setupContentProvider(PhotoServiceTest.Media.class, MediaStore.AUTHORITY);
    }

    /** A file the device's MediaStore lists in the collection. */
    private void add(Uri collection, String path, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // DATE_ADDED sets the picker's order, newest first.
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        core.getContentResolver().insert(collection, values);
    }

    @Test
    public void imagePickerGivesThePageTheChosenPathsJoinedBySemicolons() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        add(images, "/sdcard/DCIM/old.jpg", 100);
        add(images, "/sdcard/DCIM/new.jpg", 300);
        add(images, "/sdcard/DCIM/mid.jpg", 200);

        AppTest.invoke(core, "FilePickerPlugin", "openImagePicker", "{callbackId:'img',maxCount:2}");
        IntentForResult request = shadowOf(core).getNextStartedActivityForResult();
        // The page's maxCount reaches the picker as the MaxNumber extra.
        assertEquals(2, request.intent.getIntExtra("MaxNumber", 0));
        Activity picker = Robolectric.buildActivity(ImagePickActivity.class, request.intent).setup().get();
        ListView list = AppTest.find(picker.getWindow().getDecorView(), ListView.class, v -> true);
        assertEquals(3, list.getCount());
        // newest first; a third choice is refused at MaxNumber 2
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // By date the list is new (300), mid (200), old (100). The third click, on old, is refused
        // because two are already chosen.
        list.performItemClick(null, 2, 2);
        assertEquals(2, list.getCheckedItemCount());

        String js = finishAndReturn(picker, request);
        // The chosen paths are joined by ';' in list order, inside a single-element array.
        assertTrue(js, js.contains("igm.callbackFromNative('img',true,1,['/sdcard/DCIM/new.jpg;/sdcard/DCIM/mid.jpg'],false)"));
    }

    @Test
    public void filePickerListsOnlyTheOfficeSuffixesAndClampsTheCountToNine() {
        Uri files = MediaStore.Files.getContentUri("external");
        add(files, "/sdcard/Download/plan.pdf", 1);
        add(files, "/sdcard/Download/notes.txt", 2);
        add(files, "/sdcard/Download/sheet.XLSX", 3);

        AppTest.invoke(core, "FilePickerPlugin", "openFilePicker", "{callbackId:'doc',maxCount:12}");
        IntentForResult request = shadowOf(core).getNextStartedActivityForResult();
        // A maxCount of 12 is clamped to 9.
        assertEquals(9, request.intent.getIntExtra("MaxNumber", 0));
        Activity picker = Robolectric.buildActivity(NormalFilePickActivity.class, request.intent).setup().get();
        ListView list = AppTest.find(picker.getWindow().getDecorView(), ListView.class, v -> true);
        // notes.txt is left out, while sheet.XLSX is listed despite its upper-case suffix.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);

        String js = finishAndReturn(picker, request);
        // sheet.XLSX (added at 3) lists before plan.pdf (added at 1), so clicks 0 and 1 give this
        // order.
        assertTrue(js, js.contains("['/sdcard/Download/sheet.XLSX;/sdcard/Download/plan.pdf']"));
    }

    @Test
    public void leavingThePickerIsReportedAsACancel() {
        AppTest.invoke(core, "FilePickerPlugin", "openImagePicker", "{callbackId:'img'}");
        IntentForResult request = shadowOf(core).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(ImagePickActivity.class, request.intent).setup().get();
        // Backing out leaves the picker's result code and intent as a cancel, which are passed on
        // unchanged below.
        picker.onBackPressed();

        AppTest.clearJs();
        shadowOf(core).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A cancel reaches the page as a failure with code 9.
        assertTrue(AppTest.jsUrls().contains("javascript:igm.callbackFromNative('img',false,9,['filePicker: user cancel!'],false);"));
    }

    /** Taps the picker's confirm button and hands its result back to IgmCoreActivity; gives the page's script. */
    private String finishAndReturn(Activity picker, IntentForResult request) {
        // The first Button in the picker's view tree is taken as its confirm button.
        AppTest.find(picker.getWindow().getDecorView(), Button.class, v -> true).performClick();
        assertTrue(picker.isFinishing());
        AppTest.clearJs();
        Intent data = shadowOf(picker).getResultIntent();
        // The picker's result goes back against the original request, as the activity would
        // receive it.
        shadowOf(core).receiveResult(request.intent, shadowOf(picker).getResultCode(), data);
        // All captured scripts are joined, so callers can search for the callback wherever it
        // appears.
        return String.join("\n", AppTest.jsUrls());
    }
}
