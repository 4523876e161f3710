/*
 * Tests FilePlugin.Exists against URL strings. The cases are a plain file URL and a jar URL naming
 * an entry inside a zip archive, each with a present and a missing target, plus a string with no
 * scheme.
 */
package com.norrino.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrino.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilePluginTest {

    @Test
    public void existsAnswersForFileAndJarUrls() throws Exception {
        File folder = UnityHost.start().getCacheDir();
        File file = new File(folder, "main.obb");
        Files.write(file.toPath(), new byte[]{1});
        File jar = new File(folder, "base.apk");
        // A zip written with ZipOutputStream opens as a jar, so the path after "!/" in the URLs
        // below names an entry such as assets/stars.bin.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("assets/stars.bin"));
            zip.write(2);
        }
        FilePlugin plugin = FilePlugin.getInstance();

        assertTrue(plugin.Exists(file.toURI().toString()));
        assertFalse(plugin.Exists(new File(folder, "missing.obb").toURI().toString()));
        assertTrue(plugin.Exists("jar:" + jar.toURI() + "!/assets/stars.bin"));
        assertFalse(plugin.Exists("jar:" + jar.toURI() + "!/assets/missing.bin"));
        // A string that is not a URL answers false rather than throwing.
        assertFalse(plugin.Exists("no scheme here"));
    }
}
