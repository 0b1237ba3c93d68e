/*
 * Runs the app from launch to the game page in one JUnit test and prints what each screen shows,
 * without asserting anything. Each activity is built from the Intent its predecessor started, with
 * waits that poll until the next step appears. On the game page its HTML is fetched, and every
 * href is passed to the WebView client in document order as if tapped. At the end it lists the
 * requests the server received.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.live2d.android.Live2DModelAndroid;
import jp.ne.obbelor.stub.GameServer;
import jp.ne.obbelor.stub.StubGL;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part for one run of the app, Top to Title to Nizikano and the game
 * page, and prints what each screen shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        GameServer server = Host.start("1", "NIZIKANO_2D_GLB_ver57");
        System.out.println("== game server stand-in at " + Nizikano.getServerUrl(Host.app()));

        Top top = Robolectric.buildActivity(Top.class).setup().get();
        show("Top launched", top);
        // Top starts Title by itself after its caution screen; up to 15 seconds are allowed.
        Host.waitFor("Top to open Title", () -> shadowOf(top).peekNextStartedActivity() != null, 15000);
        show("Top after the caution", top);

        // Title is built from the exact Intent that Top started, so its extras carry over.
        ActivityController<Title> titleController = Robolectric.buildActivity(Title.class, shadowOf(top).getNextStartedActivity()).setup();
        titleController.windowFocusChanged(true);
        Title title = titleController.get();
        AnimeView anime = title.findViewById(R.id.animeView);
        // Host gives the AnimeView a canvas at its laid-out size so it can draw.
        Host.giveCanvas(anime, anime.getWidth(), anime.getHeight());
        show("Title, version check running", title);
        // Host runs the services Title started. The version check counts as done once the latest
        // dialog is no longer showing.
        Host.runServices();
        Host.waitFor("the version answer", () -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        // Idles past one clip length so the title voice has ended before printing.
        ShadowLooper.idleMainLooper(Host.SOUND_MSEC + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        show("Title after the version check (title voice over)", title);

        System.out.println(">> tap the title screen");
        Host.tap(title, anime.getWidth() / 2f, anime.getHeight() / 2f);
        Host.runServices();
        // The old start-button RectF is kept so the wait can tell, by a reference compare, when
        // the text download has replaced it.
        RectF startButton = anime.getTouchNextArea();
        Host.waitFor("the text download and the start button", () -> startButton != anime.getTouchNextArea()
                || shadowOf(title).peekNextStartedActivity() != null, 20000);
        show("Title after the text download", title);
        // Up to two taps page through install02 and install03, stopping early once the game has
        // been started. Thread.sleep gives each page real time.
        for (int page = 2; page <= 3 && shadowOf(title).peekNextStartedActivity() == null; page++) {
            System.out.println(">> touch to page to install0" + page);
            Host.tap(title, 10, 10);
            Thread.sleep(400);
        }
        // If the pages have not started the game, the start button is tapped at its centre.
        if (shadowOf(title).peekNextStartedActivity() == null) {
            RectF area = anime.getTouchNextArea();
            System.out.println(">> tap the start button at " + area);
            Host.tap(title, area.centerX(), area.centerY());
        }

        Intent toGame = shadowOf(title).getNextStartedActivity();
        Nizikano game = Robolectric.buildActivity(Nizikano.class, toGame).setup().get();
        Live2dGLSurfaceView live2d = game.findViewById(R.id.live2dView);
        GL10 gl = StubGL.create();
        live2d.onSurfaceCreated(gl, null);
        live2d.onSurfaceChanged(gl, 320, 480);
        WebView web = Nizikano.getWebview();
        show("Nizikano", game);

        // The shadow WebView only records URLs, so the page is fetched over HTTP to read its
        // links.
        String page = fetch(shadowOf(web).getLastLoadedUrl());
        System.out.println("== the game page:\n" + page);
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        while (links.find()) {
            // The href values are HTML-escaped, so &amp; is turned back into & before the command
            // is sent.
            String command = links.group(1).replace("&amp;", "&");
            System.out.println(">> the page sends " + command);
            boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, command);
            // A load finishes off the main thread, so the loop waits for its end callback and runs
            // the GL events before the next link.
            if (command.startsWith("live2d://load")) {
                Host.waitFor("the Live2D model", () -> "javascript:callbackLive2dEnd()".equals(shadowOf(web).getLastLoadedUrl()), 10000);
                Host.runGLEvents(live2d);
            }
            // Each command is followed by a drained looper, 100 ms of time and one frame, so its
            // sound and motion have started before the next link.
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            live2d.onDrawFrame(gl);
            System.out.println("   handled by the app: " + handled + "; WebView now given: " + shadowOf(web).getLastLoadedUrl());
        }
        // The run ends only after some voice chain has reported a result.
        Host.waitFor("the voice chain", () -> shadowOf(web).getLastLoadedUrl().contains("callbackVoicePlayRes"), 10000);
        System.out.println("== WebView given: " + shadowOf(web).getLastLoadedUrl());
        show("Nizikano after the page's commands", game);
        System.out.println("== the game server saw:");
        // A copy of the list is iterated, and everything from " | " on, the user agent, is cut
        // from each line.
        for (String request : new ArrayList<>(server.requests)) {
            System.out.println("   " + request.replaceAll(" \\| .*", ""));
        }
        server.stop();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Prints the activity, its visible views and texts, the dialog on top and the sounds playing. */
    static void show(String heading, Activity activity) throws Exception {
        // The looper is drained first so pending UI work appears in the printout.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + heading + ": " + activity.getClass().getSimpleName());
        views(activity.getWindow().getDecorView(), "   ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            views(dialog.getWindow().getDecorView(), "     ");
        }
        // Each declared field of the activity is checked. A SoundMng field is swapped for its _mp
        // player; a released manager gives null, which is skipped.
        for (Field field : activity.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(activity);
            if (value instanceof SoundMng) {
                value = ReflectionHelpers.getField(value, "_mp");
            }
            if (value instanceof MediaPlayer) {
                System.out.println("   sound " + field.getName() + (((MediaPlayer) value).isPlaying() ? " playing" : " ready"));
            }
        }
        if (activity instanceof Nizikano) {
            System.out.println("   WebView given: " + shadowOf(Nizikano.getWebview()).getLastLoadedUrl());
            // Only pose slot 0 of the Live2D view is printed. Its model is null before any load.
            List<Live2dGLData> models = ReflectionHelpers.getField(activity.findViewById(R.id.live2dView), "_live2dMap");
            Live2DModelAndroid model = models.get(0).live2DModel;
            System.out.println("   Live2D: " + (model == null ? "no model" : "model of canvas width " + model.getCanvasWidth()
                    + ", textures " + models.get(0).texs[0] + " and " + models.get(0).texs[1]
                    + ", PARAM_ANGLE_X " + model.getParamFloat("PARAM_ANGLE_X")
                    + ", PARAM_MOUTH_OPEN_Y " + model.getParamFloat("PARAM_MOUTH_OPEN_Y")
                    + ", PARTS_SHY_001 opacity " + model.getPartsOpacity("PARTS_SHY_001")));
        }
    }

    private static void views(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's package range, whose top byte is 0x7f, get a resource name; other
        // ids print as blank.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A view is printed only if it has such an id or is a TextView. All others are still
        // walked, with their children at the same indent.
        if (!id.isEmpty() || view instanceof TextView) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
