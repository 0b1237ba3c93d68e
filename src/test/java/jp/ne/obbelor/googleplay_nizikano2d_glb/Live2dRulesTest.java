/*
 * Robolectric tests for Live2dGLSurfaceView's resource rules and two helpers, run against the
 * server from Host.start. They check how a motion pack is split, that a known kind of download is
 * fetched once and then read from the files/live2d/resource cache, that the cache command keeps
 * the newest files within a size and drops lost files from the list, that a failed pose-1 pack is
 * not recorded as loaded, how merge joins JSON, and how ImageType tells data apart. View state is
 * read by reflection from _live2dMap, whose index is the pose.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jp.ne.obbelor.stub.GameServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Live2dRulesTest {
    private GameServer server;
    private Live2dGLSurfaceView view;
    private File resources;
    private File list;

    @Before
    public void setUp() throws Exception {
        server = Host.start("1", "");
        view = new Live2dGLSurfaceView(Host.app(), null);
        String dataDir = Host.app().getApplicationInfo().dataDir;
        resources = new File(dataDir + "/files/live2d/resource");
        list = new File(dataDir + Live2dGLSurfaceView.PATH_RESOURCE_LIST);
    }

    @After
    public void tearDown() {
        // Called before the server stops, as Nizikano.onPause does when the screen is left.
        view.subPause();
        server.stop();
    }

    private Live2dGLData data(int pose) {
        List<Live2dGLData> map = ReflectionHelpers.getField(view, "_live2dMap");
        return map.get(pose);
    }

    private long gets(String path) {
        // The trailing space in the prefix keeps a path from matching a longer one that starts
        // with it.
        return server.requests.stream().filter(r -> r.startsWith("GET " + path + " ")).count();
    }

    @Test
    public void motionPackIsSplitIntoExpressionsAndMotionsBySize() {
        String json = "{\"emotion\":{\"1\":[\"7:0:1:0\"],\"3\":[\"7:1:1:0\",\"8:1:0:0\"]},\"motion\":{\"7\":\"a\",\"8\":\"b\",\"9\":\"c\"}}";
        // The 3 equals the count of name,size entries that follow: emotion with the JSON's byte
        // count, 7 with 4 bytes, 8 with 6; the sections come after the header in that order.
        String header = "3#emotion," + json.length() + "#7,4#8,6#";
        // The pack starts with the header's length in decimal and '#', the form
        // ImageType.getFormat reports as mtn; motion 9 is named in the JSON but has no section.
        String pack = header.length() + "#" + header + json + "AAAA" + "BBBBBB";
        assertEquals(ImageType.mtn, ImageType.getFormat(pack.getBytes(StandardCharsets.UTF_8)));
        // Resource id 3000 for pose 1, so only pose 1's entry gets the lists.
        view.workResource(3000, pack.getBytes(StandardCharsets.UTF_8), 1, true);

        assertArrayEquals(new String[]{"7:1:1:0", "8:1:0:0"}, data(1).emotionList.get(3));
        assertArrayEquals("AAAA".getBytes(), data(1).motionList.get(7));
        assertArrayEquals("BBBBBB".getBytes(), data(1).motionList.get(8));
        assertNull("a motion missing from the pack is skipped", data(1).motionList.get(9));
        assertNull("the other pose is left alone", data(0).emotionList);
    }

    @Test
    public void resourceIsDownloadedOnceAndThenReadFromTheCache() {
        String url = Nizikano.getServerUrl(Host.app()) + "/img/live2d/moc/3_1.moc";
        // The same moc URL twice: the second call must come from the cache, so the server sees one
        // GET and one file is kept.
        view.connectResource(1000, url, 0, false);
        view.connectResource(1000, url, 0, false);
        assertEquals(1, gets("/img/live2d/moc/3_1.moc"));
        assertEquals(1003, data(0).live2DModel.getCanvasWidth(), 0);
        assertEquals(1, resources.list().length);

        String text = Nizikano.getServerUrl(Host.app()) + "/app/text_001.txt";
        view.connectResource(2000, text, 0, false);
        view.connectResource(2000, text, 0, false);
        // Text is UNKNOWN to ImageType, so it is never written to the cache and both calls reach
        // the server.
        assertEquals("data of no known kind is not kept", 2, gets("/app/text_001.txt"));
        assertEquals(1, resources.list().length);
    }

    @Test
    public void cacheSizeKeepsTheNewestFilesAndTheListDropsLostFiles() throws Exception {
        String base = Nizikano.getServerUrl(Host.app()) + "/img/live2d/moc/";
        for (int i = 1; i <= 3; i++) {
            view.connectResource(1000, base + i + "_0.moc", 0, false);
        }
        // size is taken from the first file, treating the three files as the same length.
        File[] files = resources.listFiles();
        long size = files[0].length();
        for (File file : files) {
            String moc = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Each modified time is set from one character of the file's text, 1000 ms per unit,
            // so files sort by that character; the assertion below expects chara 1's file to be
            // the oldest.
            file.setLastModified(1_000_000_000_000L + moc.charAt(14) * 1000L);
        }
        // Marks 3_0.moc as the URL last loaded for id 1000 on pose 0; the cache command is
        // expected to empty this map.
        data(0).keep.put(1000, base + "3_0.moc");
        // A limit of two files' bytes, say 2000 for 1000-byte files, leaves room for the two
        // newest only.
        view.cache(Uri.parse("live2d://cache?size=" + (2 * size)));

        assertEquals("the oldest (chara 1) went", 2, resources.list().length);
        JSONObject kept = new JSONObject(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
        assertFalse(kept.has(base + "1_0.moc"));
        assertTrue(kept.has(base + "3_0.moc"));
        assertEquals(0, data(0).keep.size());

        // 1_0.moc left both the disk and the list, so it is downloaded again, making two GETs in
        // all.
        view.connectResource(1000, base + "1_0.moc", 0, false);
        assertEquals("a dropped file is fetched again", 2, gets("/img/live2d/moc/1_0.moc"));
    }

    @Test
    public void motionPackThatFailsForPoseOneIsNotRecordedAsLoaded() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String offline = Nizikano.getServerUrl(Host.app());
        // Stopping the server first makes the pose-1 pack download fail.
        server.stop();
        // Pose 0's data names no textures and a pack URL on the stopped server, which preload
        // fetches for pose 1.
        data(0).live2dData = new JSONObject("{\"path\":{\"texture\":{},\"mtn\":\"" + offline + "/img/live2d/mtn/1_1.mtn\"}}");
        view.preload(Uri.parse("live2d://preload?preload_mrex_pose=1"));
        ShadowLooper.idleMainLooper();
        // Restarted so tearDown has a server to stop.
        server = Host.start("1", "");
        assertNull("fetched again by the next load", data(1).keep.get(3000));
    }

    @Test
    public void mergeJoinsObjectsAndLetsLaterValuesWin() throws Exception {
        JSONObject merged = Live2dGLSurfaceView.merge(new JSONObject[]{
                new JSONObject("{\"a\":{\"x\":1,\"y\":2},\"c\":[1,2]}"),
                new JSONObject("{\"a\":{\"y\":3},\"b\":1,\"c\":[3]}")});
        // Nested objects merge key by key (x kept, y from the later one), arrays are replaced
        // whole, and a new key comes after the existing ones.
        assertEquals("{\"a\":{\"x\":1,\"y\":3},\"c\":[3],\"b\":1}", merged.toString());
    }

    @Test
    public void imageTypeIsToldByTheFirstBytes() {
        assertEquals(ImageType.png, ImageType.getFormat(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13}));
        assertEquals(ImageType.jpg, ImageType.getFormat(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));
        assertEquals(ImageType.gif, ImageType.getFormat("GIF89a".getBytes()));
        assertEquals(ImageType.moc, ImageType.getFormat("moc\ncanvas=1".getBytes()));
        // "12#3#" is digits then '#', so mtn; "12" lacks the '#', "#12" lacks leading digits, and
        // an empty array matches no kind.
        assertEquals(ImageType.mtn, ImageType.getFormat("12#3#".getBytes()));
        assertEquals(ImageType.UNKNOWN, ImageType.getFormat("12".getBytes()));
        assertEquals(ImageType.UNKNOWN, ImageType.getFormat("#12".getBytes()));
        assertEquals(ImageType.UNKNOWN, ImageType.getFormat(new byte[0]));
    }
}
