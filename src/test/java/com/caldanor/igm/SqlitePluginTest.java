/*
 * Calls SqlitePlugin's execUpdateSQL and execSelectSQL through AppTest.invoke against the core
 * activity's database, and checks both ways of answering. With sync true the answer comes back as
 * the invoke result. Otherwise it is posted as a javascript:igm.callbackFromNative URL with the
 * callbackId, a success flag, a status number and the payload, and AppTest.jsUrls records it.
 * start() gives each test a fresh core activity, and each test looks up the rows it inserted by
 * their own file names.
 */
package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.igm.support.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SqlitePlugin runs the page's SQL on the app's database, answering directly or through a callback. */
@RunWith(RobolectricTestRunner.class)
public class SqlitePluginTest {

    /**
     * A JSON fragment, not a whole object: each use puts the opening brace before it and the
     * parameters and closing brace after it.
     */
    private static final String INSERT = "\"sql\":\"INSERT INTO MOBILE_UPLOADFILE VALUES (?, ?)\",";

    private IgmCoreActivity activity;

    @Before
    public void start() {
        activity = AppTest.startCore();
    }

    private String sql(String method, String param) {
        return AppTest.invoke(activity, "SqlitePlugin", method, param);
    }

    @Test
    public void updateAndSelectSyncAndWithCallback() {
        // A synchronous update returns the affected row count as text.
        assertEquals("1", sql("execUpdateSQL", "{\"sync\":true," + INSERT + "\"parameters\":[\"a.jpg\",\"/sd/a.jpg\"]}"));
        AppTest.clearJs();
        sql("execUpdateSQL", "{\"sync\":false,\"callbackId\":\"up\"," + INSERT + "\"parameters\":[\"b.jpg\",null]}");
        // The callback receives id 'up', success true, status 1, and the row count as a
        // one-element string list.
        assertEquals("javascript:igm.callbackFromNative('up',true,1,['1'],false);", AppTest.jsUrls().get(0));
        // the rows are in the app's database file, made from assets/sqlite on its first open
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(FileUtil.SQLITE_FILE).getPath(),
                null, SQLiteDatabase.OPEN_READONLY)) {
            // Both inserts, the sync one and the callback one, are counted, so the callback path
            // writes to the same database file.
            assertEquals(2, DatabaseUtils.queryNumEntries(db, "MOBILE_UPLOADFILE"));
        }

        // Here parameters is a JSON string holding an array with one empty string, not an array
        // itself; filename > '' then matches both rows, and ORDER BY 1 puts the a.jpg row first.
        String select = "\"sql\":\"SELECT * FROM MOBILE_UPLOADFILE WHERE UPLOADFILE_FILENAME > ? ORDER BY 1\",\"parameters\":\"[\\\"\\\"]\"}";
        JSONArray rows = JSON.parseArray(sql("execSelectSQL", "{\"sync\":true," + select));
        assertEquals("/sd/a.jpg", rows.getJSONObject(0).getString("UPLOADFILE_FILEPATH"));
        assertEquals("", rows.getJSONObject(1).getString("UPLOADFILE_FILEPATH")); // SQL NULL reaches the page as ""
        // without "sync" (igm.exec sends none) the answer goes to the callback
        AppTest.clearJs();
        sql("execSelectSQL", "{\"callbackId\":\"sel\"," + select);
        // The callback carries the same rows as the sync call, as one JSON string with its double
        // quotes backslash-escaped.
        assertEquals("javascript:igm.callbackFromNative('sel',true,1,['" + rows.toJSONString().replace("\"", "\\\"") + "'],false);",
                AppTest.jsUrls().get(0));
    }

    @Test
    public void commaSeparatedParametersAreBoundOneByOne() {
        // A plain string of comma-separated values is split and bound in order, filling the two
        // placeholders.
        sql("execUpdateSQL", "{\"sync\":true," + INSERT + "\"parameters\":\"c.jpg,/sd/c.jpg\"}");
        assertEquals("[{\"P\":\"/sd/c.jpg\"}]", sql("execSelectSQL", "{\"sync\":true,\"parameters\":\"c.jpg\","
                + "\"sql\":\"SELECT UPLOADFILE_FILEPATH P FROM MOBILE_UPLOADFILE WHERE UPLOADFILE_FILENAME = ?\"}"));
    }

    @Test
    public void numberAndBooleanParametersAreBoundAsText() {
        assertEquals("1", sql("execUpdateSQL", "{\"sync\":true," + INSERT + "\"parameters\":[\"n.jpg\",7]}"));
        // 7 was stored as '7', and true binds as the text 'true', so both conditions hold and the
        // n.jpg row is returned.
        assertEquals("[{\"F\":\"n.jpg\"}]", sql("execSelectSQL", "{\"sync\":true,\"parameters\":[7,true],"
                + "\"sql\":\"SELECT UPLOADFILE_FILENAME F FROM MOBILE_UPLOADFILE WHERE UPLOADFILE_FILEPATH = ? AND ? = 'true'\"}"));
    }

    @Test
    public void failingSqlAnswersWithTheErrorSyncAndThroughTheCallback() {
        String insert = "{\"sync\":true," + INSERT + "\"parameters\":[\"d.jpg\",\"x\"]}";
        sql("execUpdateSQL", insert);
        // The identical second insert breaks the table's unique constraint; the sync answer is the
        // error text, not an exception.
        String again = sql("execUpdateSQL", insert);
        assertTrue(again, again.contains("UNIQUE constraint failed"));

        AppTest.clearJs();
        sql("execSelectSQL", "{\"sync\":false,\"callbackId\":\"sel\",\"sql\":\"SELECT * FROM NO_SUCH_TABLE\"}");
        String js = AppTest.jsUrls().get(0);
        // A failure answers with success false and status 10, with the error message as the
        // argument.
        assertTrue(js, js.startsWith("javascript:igm.callbackFromNative('sel',false,10,['") && js.contains("no such table"));
    }
}
