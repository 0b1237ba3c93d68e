package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.ne.obbelor.stub.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start: sound durations, the game-server stand-in and the
 * setting that points the app at it, time passing, the services and activities the app asks
 * Android to start, touches, and the surfaces that Robolectric does not draw.
 */
public class Host {
    public static final int SOUND_MSEC = 300;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Every sound lasts SOUND_MSEC; the server answers the version check with flag and version. */
    public static GameServer start(String flag, String version) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MSEC, 0));
        GameServer server = new GameServer(flag, version);
        String base = server.start();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ServerUrl", base).commit();
        return server;
    }

    /** Lets main-looper time and real time pass until the condition holds; fails after timeoutMs of real time. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Runs every service the app asked Android to start, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The raw resource a player was made from. */
    public static String soundName(MediaPlayer player) {
        String source = ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
        return app().getResources().getResourceEntryName(Integer.parseInt(source.replaceAll(".*/", "")));
    }

    /** Taps at a screen point: a down and an up, through the activity's window as a finger would. */
    public static void tap(Activity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Gives a SurfaceView a surface whose canvas draws into a bitmap. */
    public static void giveCanvas(SurfaceView view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(bitmap);
            }
        };
        ReflectionHelpers.setField(shadowOf(view), "fakeSurfaceHolder", holder);
    }

    /** Runs the events queued for a GLSurfaceView's GL thread, as that thread would. */
    public static void runGLEvents(GLSurfaceView view) {
        Object glThread = ReflectionHelpers.getField(view, "mGLThread");
        List<Runnable> queue = ReflectionHelpers.getField(glThread, "mEventQueue");
        while (true) {
            Runnable event;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                event = queue.remove(0);
            }
            event.run();
        }
    }

    /**
     * Android hands a receiver that an activity registered that activity as its context;
     * Robolectric hands the sender's. Registered in robolectric.properties.
     */
    @Implements(BroadcastReceiver.class)
    public static class ReceiverContext extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver receiver;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            for (Field field : receiver.getClass().getDeclaredFields()) {
                if (field.getName().startsWith("this$") && Activity.class.isAssignableFrom(field.getType())) {
                    context = ReflectionHelpers.getField(receiver, field.getName());
                }
            }
            super.onReceive(context, intent, abort);
        }
    }
}
