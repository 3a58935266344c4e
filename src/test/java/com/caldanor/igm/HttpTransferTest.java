/*
 * Runs the page's file transfers, a plain POST, SqlitePlugin database upload and download, and
 * FileUploadService.uploadFiles against real loopback HTTP servers, checking both the bytes that
 * arrive and the scripts sent back to the page. setUp starts StandInServer on a free port with a
 * temporary store folder and points the activity's API at it; some tests swap in other servers by
 * resetting the server URL. Transfers finish on other threads, so waitJs polls the collected
 * javascript: URLs, while replyArgs and scriptArgs parse a script's arguments as JSON literals.
 * tearDown stops the server and calls AppTest.endBridges.
 */
package com.caldanor.igm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caldanor.cbhycp.plugins.CMPluginImpl;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.config.ConfigUtils;
import com.caldanor.cbhycp.utils.http.HttpClientHelper;
import com.caldanor.cbhycp.view.alertDialog.HorizontalProgressBarDialog;
import com.caldanor.igm.core.PluginManager;
import com.caldanor.igm.plugins.jdbc.SqliteDBUtils;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Page file transfers (bridge asyncUploadFile / asyncDownloadFile), SqlitePlugin upload / download and
 * FileUploadService.uploadFiles (multipart to service/pub/fileUpload with a progress dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File store;
    private IgmCoreActivity activity;

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder("store");
        // Port 0 lets the system pick a free port; uploaded files land in store.
        server = StandInServer.start(0, store, 5);
        activity = AppTest.startCore();
        // The API base URL must end in "/" because relative paths such as service/save are
        // appended to it.
        activity.getApi().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop(0);
        AppTest.endBridges();
    }

    static String waitJs(String part) {
        // A one-element array lets the lambda record its match.
        String[] found = new String[1];
        // Polls for up to 10 s and keeps the last URL containing part, so with several matches the
        // newest is returned; if none appears, the assert fails and lists every URL.
        AppTest.settle(10000, () -> {
            for (String js : AppTest.jsUrls()) {
                if (js.contains(part)) {
                    found[0] = js;
                }
            }
            return found[0] != null;
        });
        assertTrue("no javascript with " + part + " in " + AppTest.jsUrls(), found[0] != null);
        return found[0];
    }

    /** The data and callback arguments of a javascript:commHttpPostAsyncCallback(...) call, read as JS literals. */
    static JSONArray replyArgs(String js) {
        assertTrue(js, js.startsWith("javascript:commHttpPostAsyncCallback(") && js.endsWith(")"));
        return scriptArgs(js);
    }

    /** The arguments of a javascript:f(...) call, read as the page's engine reads them. */
    static JSONArray scriptArgs(String js) {
        // The text between the first '(' and the final ')' is wrapped in brackets and relies on
        // the JSON parser accepting single-quoted strings, e.g. f('{}','cb') gives ["{}","cb"].
        return JSON.parseArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
    }

    /** A loopback server giving every request the status and body. */
    static HttpServer answering(int status, String body) throws Exception {
        // Port 0 picks a free port on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request body is read in full before the reply is sent.
            ex.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(UTF_8);
            // For HttpServer a length of -1 means no body, while 0 would mean a chunked body, so
            // an empty reply needs -1.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return server;
    }

    private String sql(String method, String sql) {
        // sync true makes the plugin return its result directly from invoke.
        return AppTest.invoke(activity, "SqlitePlugin", method, "{\"sql\":\"" + sql + "\",\"sync\":true}");
    }

    @Test
    public void pageUploadsAndDownloadsFiles() throws Exception {
        // The apostrophe in the name tests quoting through paths, form fields and the page's
        // script.
        File local = new File(FileUtil.ROOT_FOLDER, "Lee's report.txt");
        Files.write(local.toPath(), "报表内容".getBytes(UTF_8));
        activity.getApi().asyncUploadFile(local.getPath(), "ywlx01", "upDone");
        JSONArray up = replyArgs(waitJs("upDone"));
        // The server stores the upload under its original name, with the bytes unchanged.
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(store, "Lee's report.txt").toPath()));
        JSONObject upData = JSON.parseObject(up.getString(0)).getJSONObject("data");
        // files comes back as a JSON array encoded in a string.
        assertEquals("[\"Lee's report.txt\"]", upData.getString("files"));
        assertEquals("ywlx01", upData.getJSONObject("params").getString("parameters"));
        assertEquals("upDone", up.getString(1));

        activity.getApi().asyncDownloadFile("Lee's report.txt", "/downloads", "Lee's copy.txt", "downDone");
        JSONObject down = JSON.parseObject(replyArgs(waitJs("downDone")).getString(0));
        assertEquals("1", down.getString("retCode"));
        assertEquals("Lee's copy.txt", down.getString("name"));
        File saved = new File(FileUtil.ROOT_FOLDER + "/downloads", "Lee's copy.txt");
        assertEquals("报表内容", new String(Files.readAllBytes(saved.toPath()), UTF_8));

        // without a callback the file is still downloaded
        File quiet = new File(FileUtil.ROOT_FOLDER + "/downloads", "quiet.txt");
        activity.getApi().asyncDownloadFile("Lee's report.txt", "/downloads", "quiet.txt", null);
        // With no script to wait for, the test polls until the downloaded file reaches the
        // source's length.
        assertTrue(AppTest.settle(5000, () -> quiet.length() == local.length()));
    }

    @Test
    public void pageTransferErrorsGiveOnlyTheError() throws Exception {
        activity.getApi().asyncDownloadFile("missing.txt", "/downloads", "gone.txt", "downFail");
        waitJs("downFail");
        // A condition that never holds makes settle wait the full 300 ms, leaving time for a
        // second, unwanted script to show up.
        AppTest.settle(300, () -> false);
        List<String> js = AppTest.jsUrls();
        assertEquals(js.toString(), 1, js.size());
        // The single script must not report retCode 1, and no local file may be left behind.
        assertFalse(js.get(0), js.get(0).contains("\"retCode\":\"1\""));
        assertFalse(new File(FileUtil.ROOT_FOLDER + "/downloads", "gone.txt").exists());

        // Status 500 with an empty body, sent with length -1.
        HttpServer refusing = answering(500, "");
        try {
            activity.getApi().setServerUrl("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
            File local = new File(FileUtil.ROOT_FOLDER, "report.txt");
            Files.write(local.toPath(), "x".getBytes(UTF_8));
            AppTest.clearJs();
            activity.getApi().asyncUploadFile(local.getPath(), "ywlx01", "upFail");
            waitJs("upFail");
            AppTest.settle(300, () -> false);
            assertEquals(AppTest.jsUrls().toString(), 1, AppTest.jsUrls().size());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void pagePostGetsTheServerReplyAsItIs() throws Exception {
        HttpServer replying = answering(200, "{\"msg\":\"it's saved\"}");
        try {
            activity.getApi().setServerUrl("http://127.0.0.1:" + replying.getAddress().getPort() + "/");
            new HttpClientHelper(activity, activity.getWebView()).asyncHttpPost("service/save", "{}", "saved");
            JSONArray args = replyArgs(waitJs("saved"));
            // The server body reaches the page unchanged, apostrophe included.
            assertEquals("{\"msg\":\"it's saved\"}", args.getString(0));
            assertEquals("saved", args.getString(1));
        } finally {
            replying.stop(0);
        }
    }

    @Test
    public void unansweredConnectEndsAfterTheConfiguredMilliseconds() throws Exception {
        // Appends the timeout to the app's config file and reloads it, so the helper built next
        // uses 500 ms.
        Files.write(new File(activity.getFilesDir(), "configs.properties").toPath(),
                "\nhttp.async.timeout.ms=500\n".getBytes(UTF_8), StandardOpenOption.APPEND);
        ConfigUtils.loadConfig(activity);
        HttpClientHelper http = new HttpClientHelper(activity, activity.getWebView());
        // a listener whose accept queue is full leaves new connections unanswered
        List<Socket> queued = new ArrayList<>();
        // A backlog of 1 that never accepts: connects are added until one times out after 300 ms,
        // at which point later connections get no answer.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            try {
                while (queued.size() < 20) {
                    queued.add(new Socket());
                    queued.get(queued.size() - 1).connect(full.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException e) {
                // the queue is full
            }
            activity.getApi().setServerUrl("http://127.0.0.1:" + full.getLocalPort() + "/");
            // This helper takes the file name, then the new name, then the folder, unlike the API
            // call used above.
            http.asyncDownloadFile("report.txt", "copy.txt", "/downloads", "downSlow");
            // the connect gives up and the page hears of it well within the wait
            waitJs("downSlow");
        } finally {
            for (Socket s : queued) {
                s.close();
            }
        }
    }

    @Test
    public void sqliteUploadThenDownloadRestoresDatabase() {
        sql("execUpdateSQL", "create table note(t text)");
        sql("execUpdateSQL", "insert into note values('kept')");
        AppTest.invoke(activity, "SqlitePlugin", "upload",
                "{\"url\":\"service/db/upload\",\"callbackId\":\"up1\",\"params\":{\"ywlx\":\"db\"}}");
        // Quoting the id in the search avoids matching a longer id that shares its text.
        String up = waitJs("'up1'");
        assertTrue(up, up.contains("'up1',true") && up.contains("ywlx"));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // The database file reaches the server under SqliteDBUtils.DB_NAME.
        assertTrue(new File(store, SqliteDBUtils.DB_NAME).isFile());

        // This row is added after the upload, so restoring the uploaded copy must drop it again.
        sql("execUpdateSQL", "insert into note values('later')");
        AppTest.invoke(activity, "SqlitePlugin", "download",
                "{\"url\":\"" + SqliteDBUtils.DB_NAME + "\",\"callbackId\":\"down1\",\"params\":{},\"timeout\":5000}");
        String down = waitJs("'down1'");
        assertTrue(down, down.contains("'down1',true"));
        assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[{\"t\":\"kept\"}]", sql("execSelectSQL", "select t from note"));
    }

    @Test
    public void sqliteTransfersWithoutParamsSendNone() {
        sql("execUpdateSQL", "create table if not exists note(t text)");
        AppTest.invoke(activity, "SqlitePlugin", "upload", "{\"url\":\"service/db/upload\",\"callbackId\":\"up5\"}");
        assertTrue(waitJs("'up5'").contains("'up5',true"));
        AppTest.invoke(activity, "SqlitePlugin", "download", "{\"url\":\"" + SqliteDBUtils.DB_NAME + "\",\"callbackId\":\"down5\"}");
        assertTrue(waitJs("'down5'").contains("'down5',true"));
        // Once both transfers finish, the latest dialog, the progress dialog, is no longer
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sqliteDownloadOfMissingFileFails() {
        AppTest.invoke(activity, "SqlitePlugin", "download",
                "{\"url\":\"missing.sqlite\",\"callbackId\":\"down2\",\"params\":{}}");
        String down = waitJs("'down2'");
        // The server has no such file; the page gets false together with the HTTP status text.
        assertTrue(down, down.contains("'down2',false") && down.contains("HTTP 404"));
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sqliteTransfersEndOnCancelAndTimeout() throws Exception {
        sql("execUpdateSQL", "create table if not exists note(t text)");
        // a server that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            AppTest.invoke(activity, "SqlitePlugin", "upload",
                    "{\"url\":\"" + url + "up\",\"callbackId\":\"up3\",\"params\":{}}");
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Pressing the progress dialog's positive button ends the upload, and the page gets
            // false.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String up = waitJs("'up3'");
            assertTrue(up, up.contains("'up3',false"));

            long start = System.currentTimeMillis();
            AppTest.invoke(activity, "SqlitePlugin", "download",
                    "{\"url\":\"" + url + "db.sqlite\",\"callbackId\":\"down3\",\"params\":{},\"timeout\":300,\"showToast\":false}");
            String down = waitJs("'down3'");
            assertTrue(down, down.contains("'down3',false") && down.contains("Timeout"));
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }

    private String upload(File... files) {
        StringBuilder paths = new StringBuilder();
        for (File f : files) {
            // Joins the paths into a comma-separated list of quoted strings for the filepaths JSON
            // array.
            paths.append(paths.length() == 0 ? "" : ",").append('"').append(f.getPath()).append('"');
        }
        // params is sent as a string, not as an object.
        return AppTest.invokeFromBridge(activity, "FileUploadService", "uploadFiles", "{\"callback\":\"upCb\",\"ifinfoNm\":\"ZP01\","
                + "\"params\":\"{id:7}\",\"filepaths\":[" + paths + "]}");
    }

    private static HorizontalProgressBarDialog progressDialog() {
        // Returns the first HorizontalProgressBarDialog ever shown, or null if none was shown.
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
        // Seed 1 makes the 200 000 bytes the same on every run.
        new java.util.Random(1).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);
        File note = new File(FileUtil.ROOT_FOLDER, "note.txt");
        Files.write(note.toPath(), "备注".getBytes(UTF_8));
        upload(photo, note);
        String reply = waitJs("upCb");
        assertTrue(reply, reply.contains("\\\"files\\\":[\\\"photo.jpg\\\",\\\"note.txt\\\"]")
                && reply.contains("\\\"ifinfoNm\\\":\\\"ZP01\\\""));
        assertArrayEquals(bytes, Files.readAllBytes(new File(store, "photo.jpg").toPath()));
        assertArrayEquals("备注".getBytes(UTF_8), Files.readAllBytes(new File(store, "note.txt").toPath()));
        HorizontalProgressBarDialog dialog = progressDialog();
        // The maximum is more than the photo's size because the note and the multipart framing are
        // counted too, and the progress ends at that maximum.
        assertTrue(dialog.getMax() > bytes.length && dialog.getProgress() == dialog.getMax());
        // closed on the main thread, where its window was added
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void unreachableServerGivesErrorToPage() throws Exception {
        // With the server stopped, connecting is refused.
        server.stop(0);
        File note = new File(FileUtil.ROOT_FOLDER, "note.txt");
        Files.write(note.toPath(), "x".getBytes(UTF_8));
        upload(note);
        String reply = waitJs("upCb");
        assertTrue(reply, reply.contains("ConnectException"));
        // The progress dialog was either never shown or has been closed.
        assertTrue(progressDialog() == null || !progressDialog().isShowing());
    }

    @Test
    public void asyncResultWithAQuoteAndALineBreakReachesThePageIntact() {
        // Any registered CMPluginImpl can send the callback; ImageService is used here.
        CMPluginImpl plugin = (CMPluginImpl) PluginManager.getPluginEntry("ImageService");
        // The data holds JSON escapes for CR and LF; the page must get a string in which they have
        // become a single real line feed, with the apostrophe left as it is.
        plugin.commHttpPostAsyncCallback("{\"msg\":\"it's saved\\r\\nnext\"}", "page.cb");
        // the script's arguments, read as the page's engine reads them: (data, callback)
        JSONArray args = replyArgs(waitJs("page.cb"));
        assertEquals("{\"msg\":\"it's saved\nnext\"}", args.getString(0));
        assertEquals("page.cb", args.getString(1));
    }
}
