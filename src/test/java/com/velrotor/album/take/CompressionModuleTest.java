/*
 * Calls the compression module's three methods through the host and checks the files they return.
 * Quality and size use a seeded noisy JPEG, so its encoded size follows the quality, and video
 * uses zero-filled files of chosen lengths. image and file are also used by EditModuleTest. run
 * passes a fresh callback as the last argument and returns its first answer: a path on success, or
 * an object of type onFail.
 */
package com.velrotor.album.take;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.example.UniHost;
import com.velrotor.album.util.CheckUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CompressionModuleTest {
    private static final String C = "Velrotor-Compression";
    private UniHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        CheckUtil.enable = true;
        host = new UniHost();
        dir = host.page.getFilesDir();
    }

    /* A noisy 200x100 JPEG, so its encoded size follows the quality. */
    public static String image(File dir) throws Exception {
        int[] colors = new int[200 * 100];
        // Seed 1 gives the same pixels on every run, and the OR with 0xff000000 keeps each pixel
        // opaque.
        Random random = new Random(1);
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        File file = new File(dir, "src.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(colors, 200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    public static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Zero bytes of the given length.
            out.write(new byte[size]);
        }
        return file;
    }

    /* The first answer of a call of module with args and a fresh callback. */
    static Object run(UniHost host, String module, String method, Object... args) throws Exception {
        UniHost.Callback cb = new UniHost.Callback(method);
        // The callback goes after the given arguments.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = cb;
        host.call(module, method, all);
        return cb.await(1);
    }

    private long length(Object quality, String path) throws Exception {
        return new File((String) run(host, C, "compressPicQuality", quality, path)).length();
    }

    @Test
    public void compressPicQuality() throws Exception {
        String src = image(dir);
        String high = (String) run(host, C, "compressPicQuality", 0.9, "file://" + src);
        String low = (String) run(host, C, "compressPicQuality", 0.1, src);
        assertNotEquals(high, low);
        // Quality changes only the encoding: the 100 px height stays.
        assertEquals(100, BitmapFactory.decodeFile(low).getHeight());
        assertTrue(new File(low).length() < new File(high).length());
        // Quality is clamped to 1..100.
        assertEquals(length(1.0, src), length(7.0, src));
        assertEquals(length(0.01, src), length(-2.0, src));
        // A missing source answers an object of type onFail.
        assertEquals("onFail", ((JSONObject) run(host, C, "compressPicQuality", 0.5, dir + "/none.jpg")).getString("type"));
    }

    @Test
    public void compressPicSize() throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile((String) run(host, C, "compressPicSize", 50, "file://" + image(dir)));
        // With 50, the 200x100 source comes back as 100x50.
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        assertEquals("onFail", ((JSONObject) run(host, C, "compressPicSize", 50, dir + "/none.jpg")).getString("type"));
    }

    @Test
    public void compressVideo() throws Exception {
        // Just over 2 MiB, against 1000 bytes for the small file.
        String big = file(dir, "big.mp4", 2 * 1024 * 1024 + 10).getPath();
        String small = file(dir, "small.mp4", 1000).getPath();
        // Over maxSize MiB: a compressed copy.
        File out = new File((String) run(host, C, "compressVideo", "file://" + big, 1));
        assertNotEquals(big, out.getPath());
        assertTrue(out.length() > 0);
        // Within maxSize, also under 1 MiB: the source.
        assertEquals(big, run(host, C, "compressVideo", big, 2));
        assertEquals(small, run(host, C, "compressVideo", small, 1));
        // Empty or missing: onFail.
        for (String path : new String[]{file(dir, "empty.mp4", 0).getPath(), dir + "/none.mp4"}) {
            // Both the zero-byte file and the missing file answer onFail.
            assertEquals("onFail", ((JSONObject) run(host, C, "compressVideo", path, 1)).getString("type"));
        }
    }
}
