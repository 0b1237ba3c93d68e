package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.android.Live2DModelAndroid;
import jp.ne.obbelor.stub.GameServer;
import jp.ne.obbelor.stub.StubGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class NizikanoTest {
    private GameServer server;
    private ActivityController<Nizikano> controller;
    private Live2dGLSurfaceView live2d;
    private WebView web;
    /**
     * One GL10 serves the surface callbacks and every onDrawFrame call in a test.
     */
    private final GL10 gl = StubGL.create();

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so the requests the activity makes as it comes up
        // reach this server, such as the push registration checked below.
        server = Host.start("1", "NIZIKANO_2D_GLB_ver57");
        Title._nextStart = 1;
        // setup() runs create, start, resume and makes the activity visible, so the game page URL
        // has already been given to the WebView when a test begins.
        controller = Robolectric.buildActivity(Nizikano.class).setup();
        live2d = controller.get().findViewById(R.id.live2dView);
        // No GL thread runs here, so the surface callbacks are called directly; the onDrawFrame
        // calls in the tests rely on them having run.
        live2d.onSurfaceCreated(gl, null);
        live2d.onSurfaceChanged(gl, 320, 480);
        web = Nizikano.getWebview();
    }

    @After
    public void tearDown() {
        // The full lifecycle is run down before the server stops, so the pause handling the last
        // test checks also runs after every test.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Sends a command as the page's link would; true when the app took it. */
    private boolean page(String url) {
        // Calls the client directly and then drains the main looper, so whatever the app posted
        // for the command has run before the caller asserts.
        boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idleMainLooper();
        return taken;
    }

    private String lastCallback() {
        // The shadow records each loadUrl, so this is the last javascript: callback sent to the
        // page, or the game page URL if none has been sent yet.
        return shadowOf(web).getLastLoadedUrl();
    }

    private Live2dGLData data(int pose) {
        // The private _live2dMap is read by reflection and indexed by pose; these tests use slots
        // 0 and 1.
        List<Live2dGLData> map = ReflectionHelpers.getField(live2d, "_live2dMap");
        return map.get(pose);
    }

    private void load(String url, String endCallback) throws Exception {
        assertTrue(page(url));
        // The model finishes off the main thread, so this polls for up to 10 seconds for the given
        // end callback, then lets Host run the view's GL events so textures exist before any
        // assertion.
        Host.waitFor(endCallback, () -> ("javascript:" + endCallback + "()").equals(lastCallback()), 10000);
        Host.runGLEvents(live2d);
    }

    @Test
    public void loadsTheGamePageToTakeOverWithTheAppsUserAgentAndRegistersForPush() throws Exception {
        // On creation the page is loaded with hikitsugi=1. Any other URL the page opens makes
        // shouldOverrideUrlLoading return false and is left to the WebView.
        assertEquals(Nizikano.getServerUrl(Host.app()) + "/app/game.php?hikitsugi=1", lastCallback());
        String userAgent = web.getSettings().getUserAgentString();
        // The app adds its package name and version code 57 to the WebView's default user agent.
        assertTrue(userAgent, userAgent.endsWith(" jp.ne.obbelor.googleplay_nizikano2d_glb/57"));
        assertFalse("other URLs load as usual", page(Nizikano.getServerUrl(Host.app()) + "/app/game.php"));

        // Registration is asynchronous, so the test waits for a stored reg id. It then checks that
        // the server got that id with the same user agent, and that version 57 was saved.
        Host.waitFor("the push registration", () -> PreferenceManager.getDefaultSharedPreferences(Host.app())
                .getString("jp.ne.obbelor.fcm_reg_id", "").length() > 0, 10000);
        String regId = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("jp.ne.obbelor.fcm_reg_id", "");
        assertTrue(server.requests.contains("POST /app/push_reg.php reg_id=" + regId + " | " + userAgent));
        assertEquals(57, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("jp.ne.obbelor.fcm_reg_ver", 0));
    }

    @Test
    public void loadCommandFetchesTheModelAndPlaysItsIdleMotion() throws Exception {
        // A load reports callbackLive2dStartLoad at once and callbackLive2dEnd when done. Its
        // query string is forwarded to app_data.php as a POST body that begins with &.
        assertTrue(page("live2d://load?chara=2&effect=1&mrex_pose=0&state=1&cheek_1=1"));
        assertEquals("javascript:callbackLive2dStartLoad()", lastCallback());
        Host.waitFor("the model", () -> "javascript:callbackLive2dEnd()".equals(lastCallback()), 10000);
        Host.runGLEvents(live2d);
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /img/php/live2d/app_data.php &chara=2&effect=1&mrex_pose=0&state=1&cheek_1=1 | ")));

        Live2DModelAndroid model = data(0).live2DModel;
        assertEquals(1002, model.getCanvasWidth(), 0);
        // Both texture names must be non-zero and different from each other.
        assertNotEquals(0, data(0).texs[0]);
        assertNotEquals(data(0).texs[0], data(0).texs[1]);
        // PARTS_SHY_001 is at 1 because of the server's parts.opacity data. Effect parts start
        // hidden after a load, even with effect=1.
        assertEquals("parts.opacity from the server", 1, model.getPartsOpacity("PARTS_SHY_001"), 0);
        assertEquals("effect parts hidden after a load", 0, model.getPartsOpacity("PARTS_EFFECT_0"), 0);
        assertEquals(1, live2d.getAvatarType());

        // 200 ms of looper time and one frame are enough for motion 1 to turn the head while the
        // eyes stay open.
        idleMainLooper(200, TimeUnit.MILLISECONDS);
        live2d.onDrawFrame(gl);
        assertTrue("motion 1 plays", model.getParamFloat("PARAM_ANGLE_X") > 0);
        assertEquals(1, model.getParamFloat("PARAM_EYE_L_OPEN"), 0);
    }

    @Test
    public void motionCommandPlaysAnExpressionWithCheekAndLip() throws Exception {
        load("live2d://load?chara=1&effect=1&mrex_pose=0", "callbackLive2dEnd");
        Live2DModelAndroid model = data(0).live2DModel;
        assertTrue(page("live2d://motion?number=2&cheek_2=1&lip=1"));
        // cheek_2=1 is merged into the stored parts.opacity as PARTS_SWEAT=1. Keys from the load,
        // such as PARTS_SHY_001 at 0, are kept.
        assertEquals(1, data(0).live2dData.getJSONObject("parts").getJSONObject("opacity").getInt("PARTS_SWEAT"));
        assertEquals("earlier data stays", 0, data(0).live2dData.getJSONObject("parts").getJSONObject("opacity").getInt("PARTS_SHY_001"));
        // With effect parts, motion 1 is put before expression 2's first entry and hides them.
        assertEquals("1:1:1:0", data(0).emotionList.get(2)[0]);
        assertEquals(0, model.getPartsOpacity("PARTS_EFFECT_1"), 0);

        // At 600 ms the half-second motion 1 is over and motion 101 is showing the effects, while
        // lip=1 keeps the mouth open.
        idleMainLooper(600, TimeUnit.MILLISECONDS);
        live2d.onDrawFrame(gl);
        assertEquals("motion 101 shows the effects", 1, model.getPartsOpacity("PARTS_EFFECT_1"), 0);
        assertNotEquals(0, model.getParamFloat("PARAM_MOUTH_OPEN_Y"), 0);
    }

    @Test
    public void effectModelGoesOnMovingAfterAnExpressionEnds() throws Exception {
        load("live2d://load?chara=7&effect=1&mrex_pose=0", "callbackLive2dEnd");
        Live2DModelAndroid model = data(0).live2DModel;
        page("live2d://motion?number=2&lip=1");
        // Motion 1, 101 and 102, half a second each, then expression 1 again from its second entry.
        for (int i = 0; i < 4; i++) {
            idleMainLooper(600, TimeUnit.MILLISECONDS);
            live2d.onDrawFrame(gl);
        }
        // Two mouth values taken 100 ms apart must differ, which shows lip movement goes on after
        // the expression chain ends.
        float mouth = model.getParamFloat("PARAM_MOUTH_OPEN_Y");
        idleMainLooper(100, TimeUnit.MILLISECONDS);
        live2d.onDrawFrame(gl);
        assertNotEquals(mouth, model.getParamFloat("PARAM_MOUTH_OPEN_Y"), 0.001f);
        assertEquals("the idle motion shows the effects", 1, model.getPartsOpacity("PARTS_EFFECT_0"), 0);
    }

    @Test
    public void effectModelHidesItsEffectsFirstInPoseOneAndFallsBackForAMissingExpression() throws Exception {
        load("live2d://load?chara=3&effect=1&mrex_pose=1", "callbackLive2dEnd");
        Live2DModelAndroid model = data(0).live2DModel;
        page("live2d://motion?number=2");
        // In pose 1 the expression list sits in map slot 1, and it gets the same motion 1 entry in
        // front as in pose 0.
        assertEquals("1:1:1:0", data(1).emotionList.get(2)[0]);
        assertEquals(0, model.getPartsOpacity("PARTS_EFFECT_1"), 0);

        // Expression 5 is missing, yet the command is still taken, and expression 1's idle motion
        // plays with lip movement.
        assertTrue("expression 5 is not in the pack", page("live2d://motion?number=5&lip=1"));
        idleMainLooper(600, TimeUnit.MILLISECONDS);
        live2d.onDrawFrame(gl);
        assertEquals("expression 1's idle motion shows the effects", 1, model.getPartsOpacity("PARTS_EFFECT_0"), 0);
        assertNotEquals(0, model.getParamFloat("PARAM_MOUTH_OPEN_Y"), 0);
    }

    @Test
    public void preloadAndPoseSwitchChangeThePoseAtTheMotionsEnd() throws Exception {
        load("live2d://load?chara=1&mrex_pose=0", "callbackLive2dEnd");
        page("live2d://switch_pose");
        // Without a preloaded pose, switch_pose sends no callback, so the last one is still the
        // load's end.
        assertEquals("no switch before a preload", "javascript:callbackLive2dEnd()", lastCallback());

        // The preload fills pose slot 1, motion 103 included, and reports
        // callbackLive2dPreloadEnd.
        load("live2d://preload?chara=1&preload_mrex_pose=1", "callbackLive2dPreloadEnd");
        assertNotNull(data(1).motionList.get(103));
        page("live2d://switch_pose");
        live2d.onDrawFrame(gl);
        // The switch waits for the current motion to end. Right after the command, and the frame
        // after it, the preload end is still the last callback; the replaceAll strips
        // "javascript:" and "()" to compare the bare name.
        assertEquals("callbackLive2dPreloadEnd", lastCallback().replaceAll("javascript:|\\(\\)", ""));
        idleMainLooper(600, TimeUnit.MILLISECONDS);
        live2d.onDrawFrame(gl);
        // Only after 600 ms and a frame does the switch report its end and set _mrexPose to 1.
        assertEquals("javascript:callbackLive2dSwitchMrexEnd()", lastCallback());
        assertEquals(1, (int) ReflectionHelpers.getField(live2d, "_mrexPose"));
    }

    @Test
    public void stateCommandSwitchesDrawingAndIsSavedForTheNextView() throws Exception {
        // state=1 creates the _timerRender timer, and img_light_state is stored as the boolean
        // true in pose 0's data.
        page("live2d://state?state=1&img_light_state=1");
        assertNotNull(ReflectionHelpers.getField(live2d, "_timerRender"));
        assertEquals(true, data(0).live2dData.get("img_light_state"));
        page("live2d://state?state=0");
        assertNull(ReflectionHelpers.getField(live2d, "_timerRender"));
        // A newly made view reads back the last state set by a command, so the value outlives the
        // view that received it.
        assertEquals(0, new Live2dGLSurfaceView(controller.get(), null).getState());
        page("live2d://state?state=1");
        assertEquals(1, new Live2dGLSurfaceView(controller.get(), null).getState());
    }

    @Test
    public void soundCommandsPlayBgmSeAndVoicesAndOpenTheVolumeDialog() throws Exception {
        // bgm= plays the named track on a looping player.
        page("sound://bgm?name=bgm_01");
        MediaPlayer bgm = ReflectionHelpers.getField(Nizikano.getBGMMng(), "_mp");
        assertTrue(bgm.isPlaying());
        assertTrue(bgm.isLooping());
        page("sound://se?name=se_01");
        assertEquals("se_01", Host.soundName(ReflectionHelpers.getField(Nizikano.getSEMng(), "_mp")));

        // file= takes name:delay pairs. After Host.SOUND_MSEC plus 50 ms the single clip has ended
        // and result 1 is reported.
        page("sound://voice?file=title_1.ogg:0&loop=0");
        idleMainLooper(Host.SOUND_MSEC + 50, TimeUnit.MILLISECONDS);
        assertEquals("javascript:callbackVoicePlayRes(1)", lastCallback());
        page("sound://voice?file=title_2.ogg:0&loop=0");
        // voice_stop releases the player of the voice just started.
        page("sound://voice_stop");
        assertNull(ReflectionHelpers.getField(Nizikano.getVoiceMng(), "_mp"));

        page("sound://bgm_stop");
        assertNull(ReflectionHelpers.getField(Nizikano.getBGMMng(), "_mp"));

        // volume opens the volume dialog, and its buttonFin closes it.
        page("sound://volume?title=2&voice=1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buttonFin).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pauseStopsTheBgmAndTheRenderTimerAndResumeReplaysThem() throws Exception {
        controller.pause();
        // Drawing is off here, so there is no timer to stop, and resume does not create one.
        assertNull("stopped with drawing off too", ReflectionHelpers.getField(live2d, "_timerRender"));
        controller.resume();
        assertNull("restarted only with drawing on", ReflectionHelpers.getField(live2d, "_timerRender"));
        page("live2d://state?state=1");
        page("sound://bgm?name=bgm_01");
        // With drawing on and BGM playing, pause releases both. Resume brings back the same track
        // and a new render timer.
        controller.pause();
        assertNull(ReflectionHelpers.getField(Nizikano.getBGMMng(), "_mp"));
        assertNull(ReflectionHelpers.getField(live2d, "_timerRender"));
        controller.resume();
        assertEquals("bgm_01", Host.soundName(ReflectionHelpers.getField(Nizikano.getBGMMng(), "_mp")));
        assertNotNull(ReflectionHelpers.getField(live2d, "_timerRender"));
    }
}
