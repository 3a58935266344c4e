/*
 * Tests AudioService.record end to end against the shadowed activity. record starts the recorder
 * with an EXTRA_OUTPUT Uri whose DATA column already points into FileUtil.AUDIO_FOLDER. When the
 * result comes back, the file behind the returned entry ends up at that target and its path goes
 * to the page's callback. A filename that climbs out of the folder starts no activity at all. Each
 * test begins from a fresh activity built in start.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;

/** AudioService.record runs the system recorder and moves its file into FileUtil.AUDIO_FOLDER. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private IgmCoreActivity activity;

    @Before
    public void start() throws Exception {
        // The activity comes from the helper PhotoServiceTest also uses, given the action the
        // recorder intent is expected to carry.
        activity = PhotoServiceTest.startWithApp(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    @Test
    public void recordingIsMovedIntoTheAudioFolderAndItsPathGivenToThePage() throws Exception {
        AppTest.invoke(activity, "AudioService", "record", "{\"callback\":\"rec\",\"filename\":\"memo.mp3\"}");
        IntentForResult recorder = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.intent.getAction());
        // The result delivered later is matched against this started intent, so the request code
        // read here is the one the result arrives with.
        assertEquals(3, recorder.requestCode);
        String target = FileUtil.AUDIO_FOLDER + File.separator + "memo.mp3";
        // dataOf looks up the DATA column of the output Uri, which must already name the target
        // before anything has been recorded.
        assertEquals(target, PhotoServiceTest.dataOf(activity, recorder.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));

        // the recorder keeps its own file, registers it in MediaStore and returns that entry
        File own = new File(activity.getCacheDir(), "recorder.amr");
        // Three known bytes let the later check prove the target holds this recorder's content
        // byte for byte.
        Files.write(own.toPath(), new byte[]{7, 8, 9});
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, own.getPath());
        Uri recorded = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        // Clearing the captured scripts makes jsUrls().get(0) the callback from this result alone.
        AppTest.clearJs();
        shadowOf(activity).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(recorded));

        // The callback script carries the moved file's path first and the callback id second.
        assertEquals("javascript:commAsyncCallback('" + target + "','rec')", AppTest.jsUrls().get(0));
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(new File(target).toPath()));
        // The recorder's own file no longer exists, so the content was moved rather than copied.
        assertFalse(own.exists());

        // a recorder that records into the app's own entry returns that entry
        AppTest.invoke(activity, "AudioService", "record", "{\"callback\":\"rec2\",\"filename\":\"memo2.mp3\"}");
        recorder = shadowOf(activity).getNextStartedActivityForResult();
        File target2 = new File(FileUtil.AUDIO_FOLDER, "memo2.mp3");
        // The bytes go straight to the target, as a recorder writing into the app's entry would
        // leave them.
        Files.write(target2.toPath(), new byte[]{4, 5});
        shadowOf(activity).receiveResult(recorder.intent, Activity.RESULT_OK,
                new Intent().setData(recorder.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // Returning the app's own Uri must leave the file in place and intact rather than moving
        // it onto itself.
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(target2.toPath()));
    }

    @Test
    public void aNameOutsideTheAudioFolderOpensNoRecorder() {
        // "../photos/x.mp3" resolves outside AUDIO_FOLDER, so record refuses before starting the
        // recorder and no intent is queued.
        AppTest.invoke(activity, "AudioService", "record", "{\"callback\":\"rec\",\"filename\":\"../photos/x.mp3\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
