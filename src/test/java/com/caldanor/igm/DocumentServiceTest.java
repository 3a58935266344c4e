package com.caldanor.igm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caldanor.cbhycp.plugins.document.DocumentPeviewActivity;
import com.caldanor.cbhycp.plugins.document.SuperFileView;
import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.igm.support.AppTest;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * DocumentService.preview opens DocumentPeviewActivity, whose SuperFileView shows the file with the
 * TBS reader. The X5 core the reader needs is not on this machine: the screen waits for it, and preOpen refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentServiceTest {

    private IgmCoreActivity activity;
    private File doc;

    @Before
    public void start() throws Exception {
        // the SDK's own switch: no request to its maker's servers for a core
        QbSdk.initTbsSettings(Collections.<String, Object>singletonMap("SET_SENDREQUEST_AND_UPLOAD", "false"));
        activity = AppTest.startCore();
        doc = new File(activity.getFilesDir(), "report.docx");
        Files.write(doc.toPath(), new byte[]{'P', 'K'});
    }

    private ActivityController<DocumentPeviewActivity> preview() {
        AppTest.invoke(activity, "DocumentService", "preview", "{\"filepath\":\"" + doc + "\"}");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentPeviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(doc.getPath(), open.getSerializableExtra("path"));
        return Robolectric.buildActivity(DocumentPeviewActivity.class, open).setup();
    }

    @Test
    public void previewOpensTheReaderScreenWhichWaitsForTheX5Core() {
        ActivityController<DocumentPeviewActivity> controller = preview();
        DocumentPeviewActivity screen = controller.get();
        SuperFileView view = screen.findViewById(R.id.superFileView);
        assertTrue(view.getChildAt(0) instanceof TbsReaderView);
        AppTest.idle();
        assertFalse(screen.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void aFileTheReaderCannotOpenClosesTheScreenWithAMessage() {
        // what the screen does once the X5 core is ready: the reader's preOpen refuses without the core
        DocumentPeviewActivity screen = preview().get();
        ((SuperFileView) screen.findViewById(R.id.superFileView)).show(doc.getPath());
        assertTrue(new File(FileUtil.ROOT_FOLDER, "TbsReaderTemp").isDirectory());
        assertEquals("不支持此文件格式，无法预览。", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
