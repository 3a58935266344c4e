package com.caldanor.igm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.caldanor.cbhycp.utils.FileUtil;
import com.caldanor.cbhycp.utils.MyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** The UUID generators behind MyUtil's ids; FileUtil's reading. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void uuidsAreHexOfTheAskedLength() {
        String a = MyUtil.getUuid();
        assertTrue(a, a.matches("[0-9a-f]{32}"));
        assertNotEquals(a, MyUtil.getUuid());
        String shorter = MyUtil.getUuidBylength(20);
        assertTrue(shorter, shorter.matches("[0-9a-f]{20}"));
        String longer = MyUtil.getUuidBylength(40);
        assertTrue(longer, longer.matches("[0-9a-f]{40}"));
    }

    @Test
    public void getByteGivesTheBytesOfTheFile() throws Exception {
        byte[] bytes = new byte[1500];
        new Random(3).nextBytes(bytes);
        File file = File.createTempFile("bytes", ".bin");
        Files.write(file.toPath(), bytes);
        assertArrayEquals(bytes, FileUtil.getByte(file.getPath()));
    }
}
