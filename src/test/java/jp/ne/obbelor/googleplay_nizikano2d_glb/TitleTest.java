/*
 * Drives the Title activity under Robolectric against a local game server that Host starts with a
 * given flag and version string. It then checks the sounds, dialogs, downloads and the activity
 * Title opens. Each test calls launch first, which sets the server, controller and title fields
 * that the other helpers and tearDown read. Most tests then call answerVersionCheck before tapping
 * or asserting. Tests that restart the server assign the new one to server, so tearDown stops the
 * latest. tearDown also clears the static Facebook and download state, so one test's state does
 * not reach the next.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import jp.ne.obbelor.stub.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TitleTest {
    /**
     * The version string the tests treat as current: launching with it leads to the title sounds,
     * while an older string such as ver56 leads to the Version up dialog.
     */
    private static final String CURRENT = "NIZIKANO_2D_GLB_ver57";
    private GameServer server;
    private ActivityController<Title> controller;
    private Title title;

    @After
    public void tearDown() {
        controller.destroy();
        // The current access token and profile are static, so logging out sets both to null before
        // the next test.
        LoginManager.getInstance().logOut();
        // Nizikano's download state is static, and interruptedDownloadResumesAfterTheVersionCheck
        // sets it before launch, so it is reset after every test.
        Nizikano.resetDlState();
        // Stops whichever server is in the field, including one a test started after stopping the
        // first.
        server.stop();
    }

    /**
     * The preference is committed before setup so that Title can already read FIRST_FLG while it
     * is created, and the window is then given focus as it would be once shown.
     */
    private Title launch(String flag, String version, boolean firstLaunch) throws Exception {
        server = Host.start(flag, version);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("FIRST_FLG", firstLaunch).commit();
        controller = Robolectric.buildActivity(Title.class).setup();
        controller.windowFocusChanged(true);
        title = controller.get();
        return title;
    }

    /** Runs the version check that Title asked for and lets its answer arrive. */
    private void answerVersionCheck() throws Exception {
        Host.runServices();
        // The progress dialog closing is taken as the sign that the answer was handled. The
        // offline test relies on it closing when the check fails too. The wait gives up after 10
        // seconds.
        Host.waitFor("the version answer", () -> !((ProgressDialog) ReflectionHelpers.getField(title, "_progressDialog")).isShowing(), 10000);
    }

    private MediaPlayer sound(String field) {
        return ReflectionHelpers.getField(title, field);
    }

    private String started() {
        Intent intent = shadowOf(title).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() + " " + intent.getData() : intent.getComponent().getShortClassName();
    }

    private static void assertDialog(String titleText, Dialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals(titleText, ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
    }

    private void tapToStart() throws Exception {
        // Waits out the title sound first, since a tap while it plays does not set _download. The
        // tap then lands at y 300, below the ignored band above y 100, and the queued download
        // services are run.
        idleMainLooper(Host.SOUND_MSEC + 50, TimeUnit.MILLISECONDS);
        Host.tap(title, 160, 300);
        Host.runServices();
    }

    @Test
    public void currentVersionPlaysTitleSoundsAndShowsThePictureForTheScreen() throws Exception {
        // BGM volume 6 and voice volume 3 are expected back as player volumes 0.6 and 0.3, so each
        // step is one tenth.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("BGMVol", 6).putInt("VoiceVol", 3).commit();
        launch("1", CURRENT, false);
        assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        answerVersionCheck();
        // The first recorded request is the version check, and it must end with Title's user
        // agent.
        assertTrue(server.requests.get(0).startsWith("GET /app/version.php"));
        assertTrue(server.requests.get(0).endsWith(Title._userAgent));

        assertEquals("bgm_01", Host.soundName(sound("_bgm")));
        assertTrue(sound("_bgm").isPlaying());
        assertEquals(0.6f, shadowOf(sound("_bgm")).getLeftVolume(), 0.001f);
        // The title voice is one of title_1 to title_6, so only the pattern is checked.
        assertTrue(Host.soundName(sound("_se_nizi")).matches("title_[1-6]"));
        assertEquals(0.3f, shadowOf(sound("_se_nizi")).getLeftVolume(), 0.001f);
        assertEquals("se_04", Host.soundName(sound("_se_push")));
        assertEquals(0.3f, shadowOf(sound("_se_push")).getLeftVolume(), 0.001f);

        // 320x470 is wider than 0.606, so the wider title_back_s (360x528) is fitted to the width.
        ImageView picture = title.findViewById(R.id.topImg);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Worked: 528 * 320 / 360 = 168960 / 360 = 469 in integer division, and the delta of 1
        // allows for rounding in the scaled bitmap.
        assertEquals(528 * 320 / 360, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight(), 1);
        assertEquals(View.VISIBLE, title.findViewById(R.id.imageButtonHikitsugi).getVisibility());
        // Nothing has been started yet: the screen waits for a tap.
        assertNull(started());
    }

    @Test
    public void leavingAndComingBackAfterTheVersionCheckStillStartsWithThePushSound() throws Exception {
        launch("1", CURRENT, false);
        answerVersionCheck();
        // As on a device, starting a stopped player throws.
        shadowOf(sound("_se_push")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // With ASSERT set, the push sound playing after this pause, stop, restart and resume cycle
        // shows that it can still be started afterwards.
        controller.pause().stop().restart().resume();
        assertTrue(sound("_bgm").isPlaying());
        tapToStart();
        assertTrue(sound("_se_push").isPlaying());
    }

    @Test
    public void backgroundThatDoesNotDecodeYetIsTriedAgainWithoutLeakingItsFile() throws Exception {
        launch("1", CURRENT, false);
        // A thread-safe list, since the view may open the file on another thread while waitFor
        // polls its size.
        List<FileInputStream> opened = new CopyOnWriteArrayList<>();
        Context context = new ContextWrapper(Host.app()) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                FileInputStream in = super.openFileInput(name);
                opened.add(in);
                return in;
            }
        };
        // With invalid image data disallowed, the "<html>" bytes written next fail to decode, so
        // the view has to try again.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        try (FileOutputStream out = Host.app().openFileOutput("app_dl_img_all.php", 0)) {
            out.write("<html>".getBytes());
        }
        AnimeView anime = new AnimeView(context, null);
        anime.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_APP_DOWNLOAD);
        anime.setting(320, 480, false);
        // Two opens prove a retry; the view is shut down before the streams are checked.
        Host.waitFor("a second try", () -> opened.size() >= 2, 5000);
        anime.scheduleShutdown();
        for (FileInputStream in : opened) {
            // Every opened stream must have an invalid descriptor, which shows that each attempt
            // closed its file, the failed one included.
            assertFalse(in.getFD().valid());
        }
    }

    @Test
    public void offlineShowsNoSignalAndItsButtonChecksAgain() throws Exception {
        launch("1", CURRENT, false);
        // Stopping the server before the check is answered makes it fail, which must show No
        // signal and leave _bgm null.
        server.stop();
        answerVersionCheck();
        Dialog noSignal = ShadowDialog.getLatestDialog();
        assertDialog("No signal", noSignal);
        assertNull(sound("_bgm"));

        // A fresh server with the same flag and version lets the retry from the dialog button
        // succeed.
        server = Host.start("1", CURRENT);
        ((TextView) noSignal.findViewById(R.id.dialogButton)).performClick();
        assertFalse(noSignal.isShowing());
        answerVersionCheck();
        assertTrue(sound("_bgm").isPlaying());
    }

    @Test
    public void maintenanceOpensTheGameScreen() throws Exception {
        launch("2", "", false);
        answerVersionCheck();
        // Flag 2 with an empty version goes straight to the game screen with _nextStart 0, unlike
        // take-over, which sets 1.
        assertEquals(".Nizikano", started());
        assertEquals(0, Title._nextStart);
    }

    @Test
    public void otherVersionAsksForTheUpdateAndOpensTheStore() throws Exception {
        launch("1", "NIZIKANO_2D_GLB_ver56", false);
        answerVersionCheck();
        Dialog versionUp = ShadowDialog.getLatestDialog();
        assertDialog("Version up", versionUp);
        ((TextView) versionUp.findViewById(R.id.dialogButton)).performClick();
        // The update button finishes Title and opens the app's store page.
        assertTrue(title.isFinishing());
        assertEquals("android.intent.action.VIEW market://details?id=jp.ne.obbelor.googleplay_nizikano2d_glb", started());
    }

    @Test
    public void tapDownloadsTheTextFilesAndOpensTheGameOnALaterLaunch() throws Exception {
        launch("1", CURRENT, false);
        answerVersionCheck();
        Host.tap(title, 160, 300);
        // This tap comes before the title voice ends, so _download stays false.
        assertFalse("the title voice is still playing", (boolean) ReflectionHelpers.getField(title, "_download"));
        idleMainLooper(Host.SOUND_MSEC + 50, TimeUnit.MILLISECONDS);
        Host.tap(title, 160, 50);
        assertFalse("taps above y 100 are ignored", (boolean) ReflectionHelpers.getField(title, "_download"));

        tapToStart();
        assertTrue(sound("_se_push").isPlaying());
        Host.waitFor("the game screen", () -> shadowOf(title).peekNextStartedActivity() != null, 10000);
        assertEquals(".Nizikano", started());
        // After the download the view's maximum is 100, each listed file exists in the app's files
        // dir, and the download state is back to 0.
        assertEquals(100, (int) ReflectionHelpers.getField(title.findViewById(R.id.animeView), "_downloadNowMax"));
        for (String file : new String[]{"app_dl_img_all.php", "text_001.txt", "voice_001.ogg", "voice_002.ogg"}) {
            assertTrue(file, Host.app().getFileStreamPath(file).exists());
        }
        assertEquals(0, Nizikano.getDlState());
    }

    @Test
    public void firstLaunchPagesThroughTheGuideAndWaitsForTheStartButton() throws Exception {
        launch("1", CURRENT, true);
        AnimeView anime = title.findViewById(R.id.animeView);
        Host.giveCanvas(anime, anime.getWidth(), anime.getHeight());
        answerVersionCheck();
        tapToStart();
        // Kept so that a new touch area, compared by reference, shows when the start button has
        // appeared.
        RectF before = anime.getTouchNextArea();
        Host.waitFor("the download's progress", () -> ReflectionHelpers.getField(anime, "_animeState") == AnimeView.ANIME_STATE.ANIME_STATE_APP_DOWNLOAD, 5000);
        // A tap anywhere once the view is in the download state pages the guide on to frame 1.
        Host.tap(title, 10, 10);
        Host.waitFor("the next guide page", () -> (int) ReflectionHelpers.getField(anime, "_bgFrameIndex") == 1, 5000);
        Host.waitFor("the start button", () -> anime.getTouchNextArea() != before, 15000);
        // By now FIRST_FLG has been cleared, yet the game is not opened until the start button is
        // tapped.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("FIRST_FLG", true));
        assertNull("the game waits for the start button", started());

        RectF start = anime.getTouchNextArea();
        Host.tap(title, start.centerX(), start.centerY());
        assertEquals(".Nizikano", started());
    }

    @Test
    public void downloadErrorShowsNoSignalAndItsButtonDownloadsAgain() throws Exception {
        launch("1", CURRENT, false);
        answerVersionCheck();
        // Stopping the server after the version check makes the text download fail instead of the
        // check.
        server.stop();
        tapToStart();
        Host.waitFor("the error", () -> ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog noSignal = ShadowDialog.getLatestDialog();
        assertDialog("No signal", noSignal);

        server = Host.start("1", CURRENT);
        ((TextView) noSignal.findViewById(R.id.dialogButton)).performClick();
        Host.runServices();
        Host.waitFor("the game screen", () -> shadowOf(title).peekNextStartedActivity() != null, 10000);
        assertEquals(".Nizikano", started());
    }

    @Test
    public void interruptedDownloadResumesAfterTheVersionCheck() throws Exception {
        // A download state of 1 before launch makes Title set _download and resume the download by
        // itself once the check is answered, with no tap.
        Nizikano.setDlState(1);
        launch("1", CURRENT, false);
        answerVersionCheck();
        assertTrue((boolean) ReflectionHelpers.getField(title, "_download"));
        Host.runServices();
        Host.waitFor("the game screen", () -> shadowOf(title).peekNextStartedActivity() != null, 10000);
        assertEquals(".Nizikano", started());
    }

    @Test
    public void takeOverOpensTheGameToTakeOver() throws Exception {
        launch("1", CURRENT, false);
        answerVersionCheck();
        title.findViewById(R.id.imageButtonHikitsugi).performClick();
        assertEquals(".Nizikano", started());
        // Take-over sets _nextStart to 1, against 0 on the maintenance path.
        assertEquals(1, Title._nextStart);
        assertTrue(title.isFinishing());
    }

    /** Taps the Facebook icon; the login activity answers with the user id and token. */
    private void logIn(String userId, String token) {
        ImageButton icon = ReflectionHelpers.getField(title, "_fbLoginButton");
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        Intent login = shadowOf(title).getNextStartedActivityForResult().intent;
        // The login intent has no data, hence " null" at the end of the expected text.
        assertEquals(LoginManager.ACTION_LOGIN + " null", started());
        // From these extras, CallbackManager makes the current token, calls onSuccess and only
        // then sets the profile.
        Intent result = new Intent().putExtra(LoginManager.EXTRA_USER_ID, userId).putExtra(LoginManager.EXTRA_TOKEN, token);
        shadowOf(title).receiveResult(login, Activity.RESULT_OK, result);
    }

    @Test
    public void facebookLoginLogsInOnTheServerOnceAndStartsTheDownload() throws Exception {
        launch("1", CURRENT, false);
        answerVersionCheck();
        logIn("10001", "tok");
        Host.waitFor("the text download", () -> {
            // Services are run on every poll, since more may be queued while the test waits.
            Host.runServices();
            return shadowOf(title).peekNextStartedActivity() != null;
        }, 10000);
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /app/fb_login.php fb_id=10001&token=tok")));
        // Exactly one fb_login post is made, and afterwards no download progress receiver is left
        // registered.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("POST /app/fb_login.php")).count());
        assertTrue(shadowOf(Host.app()).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof Title.fbDownloadProgressBroadcastReceiver));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /app/text_list.php")));
        assertEquals(".Nizikano", started());
    }

    @Test
    public void emptyTokenOrIdMadeAtRunTimeIsRefusedAndAnIncompleteProfileLogsOut() throws Exception {
        launch("1", CURRENT, false);
        answerVersionCheck();
        // Made at run time, as a token or id out of a parcel is.
        logIn("8100012345", new String(""));
        assertNull("an empty token logs out", AccessToken.getCurrentAccessToken());

        Profile.setCurrentProfile(new Profile("8100012345"));
        AccessToken.setCurrentAccessToken(new AccessToken(new String(""), "8100012345"));
        // An empty token with a valid user id must fail facebookCheck.
        assertFalse(title.facebookCheck());
        AccessToken.setCurrentAccessToken(new AccessToken("tok", ""));
        // Changing the profile notifies every ProfileTracker; with a valid token but an empty
        // profile id, Title must log out and post no fb_login.
        Profile.setCurrentProfile(new Profile(new String("")));
        assertNull("an empty id logs out", AccessToken.getCurrentAccessToken());
        assertNull("no fb_login is posted", shadowOf(Host.app()).getNextStartedService());
    }
}
