/*
 * Calls the sound managers and the volume dialog of a running Nizikano activity directly, and
 * checks the MediaPlayer each one keeps in its private _mp field. BGM is checked for keeping the
 * playing track, replaying the last one, and taking its volume from the BGMVol preference in
 * tenths. The voice manager plays a comma-separated chain of name:delay entries, stops it on
 * request and reports callbackVoicePlayRes 1, 2 or 3 to the page. The dialog tests check that a
 * bar's value is saved and applied only when the drag ends.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.ne.obbelor.stub.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private GameServer server;
    private Nizikano game;

    @Before
    public void setUp() throws Exception {
        server = Host.start("1", "");
        game = Robolectric.buildActivity(Nizikano.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MediaPlayer player(SoundMng sound) {
        // This is null once the manager has released its player.
        return ReflectionHelpers.getField(sound, "_mp");
    }

    private static String page() {
        // Voice results reach the page as javascript: calls, so the last loaded URL holds the
        // latest one.
        return shadowOf(Nizikano.getWebview()).getLastLoadedUrl();
    }

    @Test
    public void bgmKeepsThePlayingTrackAndReplaysTheLastOne() {
        // The stored value is divided by 10, so BGMVol 7 gives a left volume of 0.7.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putInt("BGMVol", 7).commit();
        BGMMng bgm = Nizikano.getBGMMng();
        bgm.playSound("bgm_01", true);
        MediaPlayer first = player(bgm);
        assertEquals(0.7f, shadowOf(first).getLeftVolume(), 0.001f);
        // Names match regardless of case, so BGM_01 counts as the playing track and the same
        // player is kept.
        bgm.playSound("BGM_01", true);
        assertSame("the same track is not restarted", first, player(bgm));
        // A different name gets a new player, even on the BGM manager.
        bgm.playSound("se_01", true);
        assertEquals("se_01", Host.soundName(player(bgm)));

        bgm.stopSound();
        // With no arguments, playSound replays the last track requested, se_01 here.
        bgm.playSound();
        assertEquals("se_01", Host.soundName(player(bgm)));
        bgm.playSound(R.raw.bgm_01, false);
        MediaPlayer byId = player(bgm);
        // A resource id follows the same rule. While the track plays, the player is kept; once it
        // has ended after Host.SOUND_MSEC, a new one is made.
        bgm.playSound(R.raw.bgm_01, false);
        assertSame(byId, player(bgm));
        idleMainLooper(Host.SOUND_MSEC + 50, TimeUnit.MILLISECONDS);
        bgm.playSound(R.raw.bgm_01, false);
        assertNotSame("a finished track plays again", byId, player(bgm));
        bgm.stopSound();
        bgm.playSound();
        assertEquals("bgm_01", Host.soundName(player(bgm)));
        // The replay keeps the last call's loop flag, false here.
        assertFalse(player(bgm).isLooping());

        // setVol changes the current player at once: 3 gives 0.3.
        bgm.setVol(3);
        assertEquals(0.3f, shadowOf(player(bgm)).getLeftVolume(), 0.001f);
    }

    @Test
    public void voiceChainPlaysEachFileAfterTheDelayAndReportsTheEnd() throws Exception {
        // The chain also looks in app file storage, so voice_009.ogg is written there to test a
        // file that is not a raw resource.
        try (FileOutputStream out = game.openFileOutput("voice_009.ogg", 0)) {
            out.write("OggS".getBytes());
        }
        VoiceMng voice = Nizikano.getVoiceMng();
        // title_1 plays for Host.SOUND_MSEC, then the chain waits its 200 ms delay before
        // voice_009.
        voice.playMultiSound("title_1.ogg:200,voice_009.ogg:0", true);
        MediaPlayer first = player(voice);
        assertEquals("title_1", Host.soundName(first));
        // A request made while a voice is playing does not replace it.
        voice.playMultiSound("title_2.ogg:0", false);
        assertEquals("another voice is not started over a playing one", "title_1", Host.soundName(player(voice)));

        // At SOUND_MSEC plus 100 ms the first player has been released. The second exists but is
        // held by the 200 ms delay, and 150 ms more (250 in total) lets it start.
        idleMainLooper(Host.SOUND_MSEC + 100, TimeUnit.MILLISECONDS);
        MediaPlayer second = player(voice);
        assertFalse("waits for the first file's delay", second.isPlaying());
        assertEquals("the finished player is released", ShadowMediaPlayer.State.END, shadowOf(first).getState());
        idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertTrue(second.isPlaying());
        // No result is sent until the last file ends. Then 1 is sent and the player is cleared.
        assertFalse(page().contains("callbackVoicePlayRes"));
        idleMainLooper(Host.SOUND_MSEC, TimeUnit.MILLISECONDS);
        assertEquals("javascript:callbackVoicePlayRes(1)", page());
        assertNull(player(voice));

        // The stop comes during the 100 ms wait after title_3, so title_4 never plays and nothing
        // is left 500 ms later.
        voice.playMultiSound("title_3.ogg:100,title_4.ogg:0", true);
        idleMainLooper(Host.SOUND_MSEC + 50, TimeUnit.MILLISECONDS);
        voice.stopMultiSound();
        idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull("a stop ends the chain", player(voice));
    }

    @Test
    public void theVolumeSampleOrAStopEndsTheChainsPendingDelay() {
        VoiceMng voice = Nizikano.getVoiceMng();
        // title_5 has ended, and the chain is inside its 1000 ms wait for title_6 when the
        // dialog's voice sample plays.
        voice.playMultiSound("title_5.ogg:1000,title_6.ogg:0", true);
        idleMainLooper(Host.SOUND_MSEC + 50, TimeUnit.MILLISECONDS);
        new VolChange(game).volChange(2, true);
        SeekBar voiceBar = ShadowDialog.getLatestDialog().findViewById(R.id.VoiceVol);
        // Releasing the voice bar plays title_2 as a sample and drops the pending delay, so 1000
        // ms later there is no player at all.
        shadowOf(voiceBar).getOnSeekBarChangeListener().onStopTrackingTouch(voiceBar);
        MediaPlayer sample = player(voice);
        assertEquals("title_2", Host.soundName(sample));
        idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(player(voice));
        assertEquals("the finished sample is released", ShadowMediaPlayer.State.END, shadowOf(sample).getState());

        voice.playMultiSound("title_1.ogg:600,title_2.ogg:0", true);
        idleMainLooper(Host.SOUND_MSEC + 50, TimeUnit.MILLISECONDS);
        // After a stop the next chain runs normally. lost_line.ogg does not exist, so 2 is the
        // last result instead of title_2 playing after the old 600 ms delay.
        voice.stopMultiSound();
        voice.playMultiSound("lost_line.ogg:0", false);
        idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("javascript:callbackVoicePlayRes(2)", page());
    }

    @Test
    public void voiceReportsMissingFilesAndPlayersThatCannotBeMade() throws IOException {
        VoiceMng voice = Nizikano.getVoiceMng();
        // A file found neither among the raw resources nor in app storage reports 2.
        voice.playMultiSound("voice_404.ogg:0", false);
        idleMainLooper();
        assertEquals("javascript:callbackVoicePlayRes(2)", page());

        // The raw resource's data source is made to throw IOException, so no player can be made
        // for title_5 and 3 is reported.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + game.getPackageName() + "/" + R.raw.title_5), new IOException("broken"));
        voice.playMultiSound("title_5.ogg:0", false);
        idleMainLooper();
        assertEquals("javascript:callbackVoicePlayRes(3)", page());

        try (FileOutputStream out = game.openFileOutput("voice_010.ogg", 0)) {
            out.write("OggS".getBytes());
        }
        // With no media info any source fails to load. The page is reset to about:blank so the 3
        // checked below comes from this call and not the one above.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        Nizikano.getWebview().loadUrl("about:blank");
        voice.playMultiSound("voice_010.ogg:0", false);
        idleMainLooper();
        assertEquals("a stored file that cannot be loaded", "javascript:callbackVoicePlayRes(3)", page());
        // A player that could not load is not kept.
        assertNull(player(voice));
    }

    @Test
    public void volumeBarsAreSavedOnlyWhenReleasedAndTheVoiceRowCanBeHidden() {
        Nizikano.getBGMMng().playSound("bgm_01", true);
        new VolChange(game).volChange(3, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bgmBar = dialog.findViewById(R.id.bgmVol);
        // With no BGMVol stored, the bar starts at 10.
        assertEquals(10, bgmBar.getProgress());
        // setProgress alone neither saves nor applies the value; both happen on
        // onStopTrackingTouch.
        bgmBar.setProgress(4);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(game).contains("BGMVol"));
        shadowOf(bgmBar).getOnSeekBarChangeListener().onStopTrackingTouch(bgmBar);
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(game).getInt("BGMVol", 0));
        assertEquals(0.4f, shadowOf(player(Nizikano.getBGMMng())).getLeftVolume(), 0.001f);

        SeekBar seBar = dialog.findViewById(R.id.seVol);
        // Releasing the SE bar saves SEVol and plays se_01 at the new volume as a sample.
        seBar.setProgress(2);
        shadowOf(seBar).getOnSeekBarChangeListener().onStopTrackingTouch(seBar);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(game).getInt("SEVol", 0));
        assertEquals("se_01", Host.soundName(player(Nizikano.getSEMng())));
        assertEquals(0.2f, shadowOf(player(Nizikano.getSEMng())).getLeftVolume(), 0.001f);

        SeekBar voiceBar = dialog.findViewById(R.id.VoiceVol);
        // Here the voice sample is title_3, while the dialog opened with 2 in the test above
        // played title_2.
        voiceBar.setProgress(6);
        shadowOf(voiceBar).getOnSeekBarChangeListener().onStopTrackingTouch(voiceBar);
        assertEquals("title_3", Host.soundName(player(Nizikano.getVoiceMng())));
        assertEquals(0.6f, shadowOf(player(Nizikano.getVoiceMng())).getLeftVolume(), 0.001f);
        dialog.dismiss();

        // With false as the second argument, the dialog hides the voice bar and its label but
        // keeps the SE bar.
        new VolChange(game).volChange(1, false);
        Dialog titleDialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, titleDialog.findViewById(R.id.voiceframeLayout).getVisibility());
        assertEquals(View.GONE, titleDialog.findViewById(R.id.voice_font).getVisibility());
        assertEquals(View.VISIBLE, titleDialog.findViewById(R.id.seVol).getVisibility());
    }
}
