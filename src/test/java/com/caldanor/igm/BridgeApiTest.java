/*
 * Exercises IgmBridgeApi methods and plugins that answer without leaving the app. Each test starts
 * a fresh core activity and calls the bridge either directly through getApi or through
 * AppTest.invoke. It covers loadHtml's copy from assets and its path checks, image lookup and
 * deletion through MOBILE_UPLOADFILE rows, the list of plugin scripts, event listeners fired by
 * goBack, and string storage.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.igm.core.IgmBridgeApi;
import com.caldanor.igm.plugins.jdbc.SqliteDBUtils;
import com.caldanor.igm.support.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** MobileAPI calls that the bridge answers itself: pages, local images, plugin scripts, events, storage. */
@RunWith(RobolectricTestRunner.class)
public class BridgeApiTest {

    @Test
    public void loadHtmlCopiesFromAssetsAndReturnsTheText() throws Exception {
        IgmCoreActivity activity = AppTest.startCore();
        String expected = AppTest.asset(activity, "mobile/index.html");
        File copy = new File(activity.getFilesDir(), "mobile/index.html");
        // The copy is absent beforehand, so loadHtml itself must create it from the asset before
        // returning the text.
        assertFalse(copy.exists());
        assertEquals(expected, activity.getApi().loadHtml("mobile/index.html"));
        assertEquals(expected, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void loadHtmlRefusesPathsOutsideTheFilesDir() {
        IgmCoreActivity activity = AppTest.startCore();
        // Both paths resolve outside the files directory, one directly and one through
        // "mobile/../..", and each gets null instead of content.
        assertNull(activity.getApi().loadHtml("../shared_prefs/Configs.xml"));
        assertNull(activity.getApi().loadHtml("mobile/../../files"));
    }

    @Test
    public void localImageIsFoundAndDeletedWithItsRow() throws Exception {
        IgmCoreActivity activity = AppTest.startCore();
        // The name contains a single quote, so the lookup is exercised with a character that would
        // break a quoted SQL literal.
        File img = new File(FileUtil.PHOTO_FOLDER, "it's.jpg");
        Files.write(img.toPath(), new byte[]{1, 2, 3});
        // The row is inserted directly, so getLocalImgUrl has to find the file by its
        // UPLOADFILE_FILENAME.
        SqliteDBUtils db = new SqliteDBUtils();
        db.extSql("INSERT INTO MOBILE_UPLOADFILE (UPLOADFILE_FILENAME, UPLOADFILE_FILEPATH) VALUES (?, ?)",
                new Object[]{img.getName(), img.getPath()});
        IgmBridgeApi api = activity.getApi();

        assertEquals(img.getPath(), api.getLocalImgUrl("it's.jpg"));
        assertNull(api.getLocalImgUrl("other.jpg"));
        // deleteLocalImg takes the full path. Afterwards both the file and its row are gone, so
        // the lookup by name returns null again.
        api.deleteLocalImg(img.getPath());
        assertFalse(img.exists());
        assertNull(api.getLocalImgUrl("it's.jpg"));
    }

    @Test
    public void scanPluginJsFileListsThePluginScripts() throws Exception {
        IgmCoreActivity activity = AppTest.startCore();
        // The exact JSON text is compared, so only the listener script may be listed, with that
        // relative prefix.
        assertEquals("[\"../js/plugins/listener\"]", activity.getApi().scanPluginJsFile());
    }

    @Test
    public void listenersGetEventsUntilRemovedOrCleared() {
        IgmCoreActivity activity = AppTest.startCore();
        AppTest.invoke(activity, "ListenerPlugin", "addEventListener", "{\"type\":\"buttondown:back\",\"callbackId\":\"a\"}");
        // Registering 'a' twice for the same type still counts once; with 'b' that makes the two
        // calls goBack produces.
        AppTest.invoke(activity, "ListenerPlugin", "addEventListener", "{\"type\":\"buttondown:back\",\"callbackId\":\"a\"}");
        AppTest.invoke(activity, "ListenerPlugin", "addEventListener", "{\"type\":\"buttondown:back\",\"callbackId\":\"b\"}");
        // This listener's type is never raised by goBack, so it adds no call.
        AppTest.invoke(activity, "ListenerPlugin", "addEventListener", "{\"type\":\"no:such\",\"callbackId\":\"c\"}");
        activity.goBack();
        List<String> js = AppTest.jsUrls();
        assertEquals("one call a listener", 2, js.size());
        // A listener is called with data ['null'] and a final true that keeps its callback alive
        // for later events.
        assertTrue(js.get(0).contains("callbackFromNative('a',true,1,['null'],true)"));

        AppTest.clearJs();
        // Removing 'a' leaves only 'b' to be called on the next back.
        AppTest.invoke(activity, "ListenerPlugin", "removeEventListener", "{\"type\":\"buttondown:back\",\"callbackId\":\"a\"}");
        activity.goBack();
        js = AppTest.jsUrls();
        assertEquals(1, js.size());
        assertTrue(js.get(0).contains("'b'"));

        AppTest.clearJs();
        // clearEventListener drops every listener of the type, so the next back raises no script
        // at all.
        AppTest.invoke(activity, "ListenerPlugin", "clearEventListener", "{\"type\":\"buttondown:back\"}");
        activity.goBack();
        assertTrue(AppTest.jsUrls().isEmpty());
    }

    @Test
    public void localStorageKeepsStringsAcrossCalls() {
        IgmCoreActivity activity = AppTest.startCore();
        // A key never set reads as an empty string, not null.
        assertEquals("", AppTest.invoke(activity, "LocalStorageService", "getStringItem", "{\"key\":\"user\"}"));
        AppTest.invoke(activity, "LocalStorageService", "setStringItem", "{\"key\":\"user\",\"value\":\"王\"}");
        assertEquals("王", AppTest.invoke(activity, "LocalStorageService", "getStringItem", "{\"key\":\"user\"}"));
    }
}
