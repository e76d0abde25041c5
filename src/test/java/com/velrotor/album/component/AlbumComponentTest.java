/*
 * Drives the album component through the host's calls and taps, then checks what the grid shows
 * and what comes back on callbacks. setUp opens the licence gate, grants the camera and storage
 * permissions and adds five files whose dates set the grid order, newest first. Each cell is read
 * back as a short token made of its name stem, its shown check number and an x when covered.
 * assertCells lets the host settle until the expected row appears, since the grid fills after the
 * calls return. Events on the shared callback are awaited by their running number, with paths cut
 * down to their name stem.
 */
package com.velrotor.album.component;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.velrotor.album.R;
import com.velrotor.album.example.UniHost;
import com.velrotor.album.util.CheckUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AlbumComponentTest {
    /**
     * Component name passed to the host's call and get.
     */
    private static final String A = "velrotor-album";
    private final UniHost.Callback ev = new UniHost.Callback("event");
    private UniHost host;

    /* The user allows what the album asks; buckets A and B hold images (side = w) and videos (w bytes, w s). */
    @Before
    public void setUp() throws Exception {
        // The gate is a static field, so each test sets it again; the selection test closes it at
        // its end.
        CheckUtil.enable = true;
        host = new UniHost("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // The dates give the grid order i3 (500), v1 (400), i2 (300), v2 (200), i1 (100), and v1's
        // 65 seconds later show as 01:05.
        add("A/i1.jpg", 100, 20);
        add("A/i2.jpg", 300, 30);
        add("B/i3.jpg", 500, 40);
        add("B/v1.mp4", 400, 65);
        add("A/v2.mp4", 200, 3);
    }

    /**
     * Images are w-by-w JPEGs and videos are w zero bytes; addMedia gets w times 1000, so v1 lasts
     * 65 s and v2 3 s.
     */
    private void add(String name, long date, int w) throws Exception {
        File file = new File(host.page.getFilesDir(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".mp4")) {
                out.write(new byte[w]);
            } else {
                Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        host.addMedia(file, date, w * 1000);
    }

    private RecyclerView grid() throws Exception {
        return (RecyclerView) ((VelrotorAlbumComponent) host.get(A)).getHostView().getChildAt(0);
    }

    private List<VelrotorAlbumModel> data() throws Exception {
        return ((DataAdapter<VelrotorAlbumModel>) grid().getAdapter()).getDatas();
    }

    /**
     * Null when the position has no laid-out view holder; cells() stops at the first such
     * position.
     */
    private View cell(int position) throws Exception {
        RecyclerView.ViewHolder holder = grid().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /* Each cell as file name, shown check number, and x when covered. */
    private String cells() throws Exception {
        StringBuilder s = new StringBuilder();
        List<VelrotorAlbumModel> data = data();
        for (int i = 0; i < data.size() && cell(i) != null; i++) {
            TextView check = cell(i).findViewById(R.id.checkTextView);
            // The regex cuts the name at its first dash or dot, so "v1.mp4" becomes "v1"; a
            // selected cell with check 1 reads "i31" and a covered one "v1x".
            s.append(' ').append(new File(data.get(i).getPath()).getName().replaceAll("[-.].*", ""))
                    .append(check.isShown() ? check.getText() : "").append(cell(i).findViewById(R.id.cover_layout).isShown() ? "x" : "");
        }
        return s.toString().trim();
    }

    private void assertCells(String expected) throws Exception {
        // Up to 25 settles, after which the assert reports the last row seen.
        for (int i = 0; i < 25 && !expected.equals(cells()); i++) {
            host.settle();
        }
        assertEquals(expected, cells());
    }

    private String event(UniHost.Callback cb, int n) {
        JSONObject event = (JSONObject) cb.await(n);
        // Quoted absolute paths are replaced by their name stem, so a path ending in A/v1.mp4
        // becomes v1, and map fields are sorted so the string stays stable.
        return event.getString("type") + " " + JSON.toJSONString(event.get("data"), SerializerFeature.MapSortField).replaceAll("\"/[^\"]*/(\\w+)[-.][^/\"]*\"", "$1");
    }

    private JSONObject edit(String savePath, int position) throws Exception {
        // oldPath is the path currently held at that grid position, so the edit replaces that
        // item.
        return JSON.parseObject("{data:{savePath:'" + savePath + "',oldPath:'" + data().get(position).getPath() + "'}}");
    }

    private static int width(Object path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so the width is read without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.toString(), options);
        return options.outWidth;
    }

    @Test
    public void namesTypesBucketsButtonsClicksColumnsAndImages() throws Exception {
        UniHost.Callback ok = new UniHost.Callback("permission");
        UniHost.Callback names = new UniHost.Callback("names");
        host.call(A, "setEventCallback", ev);
        host.call(A, "checkPermission", ok);
        assertEquals("success true", event(ok, 1));
        host.call(A, "getAlbumTypeNames", names);
        Map<String, String> totals = new TreeMap<>();
        String bucketA = null;
        for (Object o : (JSONArray) names.await(1)) {
            JSONObject entry = (JSONObject) o;
            // Each name maps to its total and whether its albumId is empty; the TreeMap sorts the
            // names.
            totals.put(entry.getString("name"), entry.getString("total") + "@" + entry.getString("albumId").isEmpty());
            bucketA = "A".equals(entry.getString("name")) ? entry.getString("albumId") : bucketA;
        }
        // The all-media entry holds all five files and has an empty albumId; bucket A holds i1, i2
        // and v2.
        assertEquals("{A=3@false, B=2@false, 所有图片=5@true}", totals.toString());
        assertCells("i3 v1 i2 v2 i1");
        assertEquals("01:05", ((TextView) cell(1).findViewById(R.id.timeTextView)).getText().toString());
        // Type 1 shows images only, 2 videos only, 3 both.
        host.call(A, "albumType", 1);
        assertCells("i3 i2 i1");
        host.call(A, "albumType", 2);
        assertCells("v1 v2");
        host.call(A, "albumType", 3);
        assertCells("i3 v1 i2 v2 i1");
        host.call(A, "loadAlbum", bucketA);
        assertCells("i2 v2 i1");
        host.call(A, "loadAlbum", "");
        // Only the button with an imagePath gets a cell, shown first as "btn" ahead of the media.
        host.call(A, "setCustomButtons", JSON.parseArray("[{imagePath:'/x/btn.png',tag:'cam'},{tag:'none'}]"));
        assertCells("btn i3 v1 i2 v2 i1");

        host.tap("item_layout", 0);
        assertEquals("onClickCustomButton \"cam\"", event(ev, 1));
        // Indexes count the button cell, so index 2 is v1 and index 3 is i2.
        host.tap("item_layout", 2);
        assertEquals("onClickEditImage {\"index\":2,\"path\":v1,\"type\":\"video\"}", event(ev, 2));
        host.tap("item_layout", 3);
        assertEquals("onClickEditImage {\"index\":3,\"path\":i2,\"type\":\"image\"}", event(ev, 3));

        // 4 columns put cell 3 in the first row; 3 columns start the second row with it
        assertNotEquals(cell(0).getLeft(), cell(3).getLeft());
        host.call(A, "setSpanCount", 3);
        assertEquals(cell(0).getLeft(), cell(3).getLeft());

        ImageView image = cell(2).findViewById(R.id.imageView); // v1: a video frame
        // The video frame arrives later, so the looper is idled up to 250 times.
        for (int i = 0; i < 250 && image.getDrawable() == null; i++) {
            UniHost.idle(0);
        }
        assertNotNull(image.getDrawable());
    }

    @Test
    public void selectionLimitsCheckedPathsEditAndGate() throws Exception {
        host.call(A, "setEventCallback", ev);
        host.call(A, "setMaxCount", 2);
        assertCells("i3 v1 i2 v2 i1");
        // Selecting an image covers every video, and checks are numbered in selection order.
        host.tap("check_click_layout", 0);
        assertEquals("onCheckedChanged {\"imagePath\":i3,\"state\":true}", event(ev, 1));
        assertCells("i31 v1x i2 v2x i1");
        host.tap("check_click_layout", 2);
        // With the limit of 2 reached, the unselected image i1 is covered too.
        assertCells("i31 v1x i22 v2x i1x");
        host.tap("check_click_layout", 4); // the cover takes the tap: no event
        // The covered tap gave no event, so this deselect is event 3, after the two selections.
        host.tap("check_click_layout", 0);
        assertEquals("onCheckedChanged {\"imagePath\":i3,\"state\":false}", event(ev, 3));
        // Removing i3 renumbers i2 to 1 and lifts i1's cover.
        assertCells("i3 v1x i21 v2x i1");
        host.tap("check_click_layout", 4);
        assertCells("i3x v1x i21 v2x i12");
        UniHost.Callback got = new UniHost.Callback("paths");
        host.call(A, "getCheckedImagePaths", got);
        List<?> paths = (List<?>) got.await(1);
        // The returned paths are new files, not the originals, listed in selection order: i2 (30
        // wide), then i1 (20 wide).
        assertNotEquals(data().get(2).getPath(), paths.get(0));
        assertEquals("[30, 20]", Arrays.toString(new int[]{width(paths.get(0)), width(paths.get(1))}));

        host.call(A, "clearCheckedImages");
        host.call(A, "setMaxVideoCount", 2);
        host.tap("check_click_layout", 3);
        // Selecting the video v2 covers every image.
        assertCells("i3x v1 i2x v21 i1x");
        host.tap("check_click_layout", 1);
        assertCells("i3x v12 i2x v21 i1x");
        host.call(A, "getCheckedImagePaths", got);
        // Each video comes back as "path,thumbnail": the first is v2's 3-byte file, the second a
        // decodable image.
        String[] video = ((List<?>) got.await(2)).get(0).toString().split(",");
        assertEquals(3, new File(video[0]).length());
        assertTrue(width(video[1]) > 0);

        host.call(A, "clearCheckedImages");
        host.call(A, "changeListEditImage", edit("/e.jpg", 2));
        // The edited item takes the new path, shown as e, and counts as selected with number 1, so
        // the videos are covered.
        assertCells("i3 v1x e1 v2x i1");
        host.call(A, "changeListEditImage", edit("/g.jpg", 2)); // edited again while selected: still once
        assertCells("i3 v1x g1 v2x i1");

        // With the gate closed, loadAlbum and changeListEditImage leave the grid as it was, and
        // the two answering calls return code -1 as answers 3 and 4.
        CheckUtil.enable = false;
        host.call(A, "loadAlbum", "x");
        host.call(A, "changeListEditImage", edit("/f.jpg", 4));
        host.call(A, "getCheckedImagePaths", got);
        host.call(A, "getAlbumTypeNames", got);
        assertEquals(-1, ((JSONObject) got.await(3)).getIntValue("code"));
        assertEquals(-1, ((JSONObject) got.await(4)).getIntValue("code"));
        assertCells("i3 v1x g1 v2x i1");
    }

    @Test
    public void deniedAndAnsweredLater() throws Exception {
        // No permission is granted on this host.
        UniHost none = new UniHost();
        none.call(A, "setEventCallback", ev);
        // The callback gets noAuthority with null data, and the component adds no views.
        assertEquals("noAuthority null", event(ev, 1));
        UniHost.Callback cb = new UniHost.Callback("permission");
        none.call(A, "checkPermission", cb);
        assertEquals("noAuthority null", event(cb, 1));
        assertEquals(0, ((VelrotorAlbumComponent) none.get(A)).getHostView().getChildCount());

        // asked before the user answers the creation's request: answered once it is granted
        UniHost.Callback names = new UniHost.Callback("names");
        host.call(A, "getAlbumTypeNames", names);
        // Uses the granted host from setUp; its first entry is the all-media total of 5.
        assertEquals(5, ((JSONArray) names.await(1)).getJSONObject(0).getIntValue("total"));
    }
}
