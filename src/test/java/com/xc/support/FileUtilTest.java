/*
 * Checks FileUtil in two ways: getFileName gives a base name without its extension, or null when
 * the only dot is in a folder, and readFileAsString returns UTF-8 text unchanged across read
 * boundaries.
 */
package com.xc.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtilTest {

    @Test
    public void namesWithADotInTheFolder() {
        assertEquals("name", FileUtil.getFileName("/sdcard/DCIM/name.jpg"));
        assertNull(FileUtil.getFileName("/sdcard/x.d/name"));
    }

    @Test
    public void textWithCharactersAcrossTheBufferEnd() throws Exception {
        // two ASCII letters first, so that a three-byte character straddles the 10 KiB boundary
        String text = "ab" + "外呼助手".repeat(1000);
        File file = File.createTempFile("text", ".txt");
        // The file is 2 + 4000 × 3 = 12002 bytes, and the 3413th character takes bytes 10238 to
        // 10240, across byte 10240.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertEquals(text, FileUtil.readFileAsString(file.getPath()));
        file.delete();
    }
}
