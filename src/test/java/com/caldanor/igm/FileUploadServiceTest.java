package com.caldanor.igm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.view.alertDialog.HorizontalProgressBarDialog;
import com.caldanor.igm.server.StandInServer;
import com.caldanor.igm.support.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** FileUploadService.uploadFiles: multipart upload to service/pub/fileUpload with a progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File store;
    private IgmCoreActivity activity;

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder("store");
        server = StandInServer.start(0, store, 5);
        activity = AppTest.startCore();
        activity.getApi().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String upload(File... files) {
        StringBuilder paths = new StringBuilder();
        for (File f : files) {
            paths.append(paths.length() == 0 ? "" : ",").append('"').append(f.getPath()).append('"');
        }
        return AppTest.invoke(activity, "FileUploadService", "uploadFiles", "{\"callback\":\"upCb\",\"ifinfoNm\":\"ZP01\","
                + "\"params\":\"{id:7}\",\"filepaths\":[" + paths + "]}");
    }

    private static HorizontalProgressBarDialog progressDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof HorizontalProgressBarDialog) {
                return (HorizontalProgressBarDialog) d;
            }
        }
        return null;
    }

    @Test
    public void uploadsFilesWithProgress() throws Exception {
        File photo = new File(FileUtil.ROOT_FOLDER, "photo.jpg");
        byte[] bytes = new byte[200_000];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);
        File note = new File(FileUtil.ROOT_FOLDER, "note.txt");
        Files.write(note.toPath(), "备注".getBytes(UTF_8));
        upload(photo, note);
        String reply = HttpTransferTest.waitJs("upCb");
        assertTrue(reply, reply.contains("\\\"files\\\":[\\\"photo.jpg\\\",\\\"note.txt\\\"]")
                && reply.contains("\\\"ifinfoNm\\\":\\\"ZP01\\\""));
        assertArrayEquals(bytes, Files.readAllBytes(new File(store, "photo.jpg").toPath()));
        assertArrayEquals("备注".getBytes(UTF_8), Files.readAllBytes(new File(store, "note.txt").toPath()));
        HorizontalProgressBarDialog dialog = progressDialog();
        assertTrue(dialog.getMax() > bytes.length && dialog.getProgress() == dialog.getMax());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unreachableServerGivesErrorToPage() throws Exception {
        server.stop(0);
        File note = new File(FileUtil.ROOT_FOLDER, "note.txt");
        Files.write(note.toPath(), "x".getBytes(UTF_8));
        upload(note);
        String reply = HttpTransferTest.waitJs("upCb");
        assertTrue(reply, reply.contains("ConnectException"));
        assertTrue(progressDialog() == null || !progressDialog().isShowing());
    }
}
