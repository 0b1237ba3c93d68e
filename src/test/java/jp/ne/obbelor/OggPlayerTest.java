/*
 * Robolectric tests for OggPlayer, with the native library "Exe" loaded when the class
 * initializes, before any test runs. The first test checks that loading a raw resource writes a
 * cache copy named by its resource id, that play, pause and stop move isPlaying, and that release
 * deletes the copy. The second checks that only Ogg data loads: a PNG asset and a missing file
 * fail, and an existing cache copy is used as it is, so a copy holding other data makes the
 * resource fail.
 */
package jp.ne.obbelor;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import jp.ne.obbelor.googleplay_nizikano2d_glb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OggPlayerTest {
    static {
        System.loadLibrary("Exe");
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rawResourceIsCopiedToTheCacheThenPlayedAndReleased() throws Exception {
        File copy = new File(context.getCacheDir(), Integer.toString(R.raw.se_01));
        OggPlayer player = new OggPlayer(context);
        assertTrue(player.loadFromResId(R.raw.se_01));
        assertTrue(copy.exists());
        // available() on a fresh raw stream is taken as the resource's full length, so the copy
        // must match it in size.
        assertEquals(context.getResources().openRawResource(R.raw.se_01).available(), copy.length());

        player.setLooping(true);
        player.setVolume(0.5f);
        player.play();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        player.play();
        player.stop();
        assertFalse(player.isPlaying());

        player.release();
        assertFalse("release deletes the cache copy", copy.exists());
    }

    @Test
    public void onlyOggFilesLoad() throws Exception {
        OggPlayer player = new OggPlayer(context);
        assertFalse("an asset that is no Ogg stream", player.loadFromAsset("transparent_dot.png"));
        // The asset is copied to the cache even though loading it then fails.
        assertTrue(new File(context.getCacheDir(), "transparent_dot.png").exists());
        player.play();
        // Playing a player whose load failed leaves it not playing.
        assertFalse(player.isPlaying());
        assertFalse(player.loadFromFile(new File(context.getCacheDir(), "none.ogg").getPath()));

        File cached = new File(context.getCacheDir(), Integer.toString(R.raw.title_1));
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write("not a sound".getBytes());
        }
        assertFalse("an existing cache copy is used as it is", player.loadFromResId(R.raw.title_1));
        player.release();
    }
}
