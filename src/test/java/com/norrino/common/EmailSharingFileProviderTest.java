/*
 * Checks three things about the file provider: it hands out a content URI for a file in the cache
 * folder, that URI reads back the same bytes, and a file elsewhere in app storage is refused.
 */
package com.norrino.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.norrino.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EmailSharingFileProviderTest {
    private static final String AUTHORITY = "com.norrino.StarWalk.fileprovider";

    @Test
    public void sharesCacheFilesOnly() throws Exception {
        Activity activity = UnityHost.start();
        byte[] bytes = "Jupiter at 21:40".getBytes(StandardCharsets.UTF_8);
        File shared = new File(activity.getCacheDir(), "sky.txt");
        Files.write(shared.toPath(), bytes);

        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, shared);
        assertEquals("content://" + AUTHORITY + "/cache/sky.txt", uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        File outside = new File(activity.getFilesDir(), "settings.txt");
        Files.write(outside.toPath(), bytes);
        // The files folder is not among the provider's roots, so getUriForFile throws instead of
        // returning a URI.
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(activity, AUTHORITY, outside));
    }
}
