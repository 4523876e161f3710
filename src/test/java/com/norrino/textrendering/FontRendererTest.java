/*
 * Tests the font renderer under Robolectric's native graphics, so glyphs are actually rasterised
 * into an atlas. The first test renders two characters for one texture id and checks the
 * BMFont-style text definition and the one-byte-per-pixel buffer. A second renderer then asks for
 * the same font and text and must get identical output while leaving the cache directory's file
 * list unchanged. After loadTexture, the first renderer reports width 0 and no definition for that
 * id. The second test hides external storage to show that the atlas files go to the app's internal
 * cache instead.
 */
package com.norrino.textrendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;

import com.norrino.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontRendererTest {

    @Test
    public void rendersCachesAndUploadsAnAtlas() throws Exception {
        Activity activity = UnityHost.start();
        FontRenderer renderer = FontRenderer.getInstance(activity);
        // Texture id 3 is the key for every later query about this atlas.
        renderer.getTexture(3, "AV", "sans-serif", 32);

        int width = renderer.textureWidth(3), height = renderer.textureHeight(3);
        String[] lines = renderer.textureDefinition(3).split("\n");
        assertTrue(lines[0].startsWith("info face=\"sans-serif\" size=32 "));
        assertTrue(lines[1].startsWith("common lineHeight="));
        assertTrue(lines[1].contains(" scaleW=" + width + " scaleH=" + height + " pages=1"));
        assertEquals("chars count=2", lines[2]);
        // 65 and 86 are the code points of 'A' and 'V', listed in string order, and the first
        // glyph is packed at x=0.
        assertTrue(lines[3].startsWith("char id=65 x=0 y="));
        assertTrue(lines[4].startsWith("char id=86 x="));
        assertTrue(lines[5].startsWith("kernings count="));
        byte[] pixels = pixels(renderer.getRendererJobs().get(3).getTextureData());
        // The buffer holds one byte per pixel, so a 64×32 atlas would give 2048 bytes.
        assertEquals(width * height, pixels.length);
        int drawn = 0;
        for (byte pixel : pixels)
            if (pixel != 0) drawn++;
        // More than a tenth of the bytes must be non-zero, which shows that glyphs were drawn and
        // not just an empty buffer allocated.
        assertTrue(drawn > pixels.length / 10);

        String[] cached = activity.getExternalCacheDir().list();
        // This is built with the constructor rather than the singleton, so it shares no instance
        // state with the first renderer.
        FontRenderer second = new FontRenderer(activity);
        second.getTexture(4, "AV", "sans-serif", 32);
        assertEquals(renderer.textureDefinition(3), second.textureDefinition(4));
        assertArrayEquals(pixels, pixels(second.getRendererJobs().get(4).getTextureData()));
        assertArrayEquals(cached, activity.getExternalCacheDir().list());

        renderer.loadTexture(3);
        assertEquals(0, renderer.textureWidth(3));
        assertEquals(null, renderer.textureDefinition(3));
    }

    @Test
    public void withoutExternalStorageTheAtlasIsCachedInTheAppCache() throws Exception {
        Activity activity = UnityHost.start();
        FontRenderer renderer = FontRenderer.getInstance(new ContextWrapper(activity) {
            @Override
            public File getExternalCacheDir() {
                return null; // external storage unmounted
            }
        });
        renderer.getTexture(5, "AV", "sans-serif", 32);
        assertEquals(2, activity.getCacheDir().list((dir, name) -> name.endsWith(".frt") || name.endsWith(".frd")).length);
    }

    /**
     * Copies from the buffer's position to its limit and advances the position, so a buffer can be
     * read this way only once.
     */
    private static byte[] pixels(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
