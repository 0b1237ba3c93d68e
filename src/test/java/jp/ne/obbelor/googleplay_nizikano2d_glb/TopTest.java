/*
 * Drives the Top activity under Robolectric, with the preferences set before each build deciding
 * first or later launch. On first launch Top must log one registration event, mark Launched and
 * reset the download state. It must also load products and play a start voice, then open Title on
 * a touch once the caution shows and skipping is enabled. On a later launch no event is logged and
 * Title opens by itself no sooner than three seconds after the caution.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.obbelor.iab.IabManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopTest {
    @Before
    public void setUp() throws Exception {
        // Only the work Host does on start is needed here; the server is stopped at once.
        Host.start("1", "NIZIKANO_2D_GLB_ver57").stop();
    }

    private static long registrationEvents() {
        // AppEventsLogger writes each event as the package name, a space and the event name, so
        // matching on the line's end counts registrations.
        return ShadowLog.getLogsForTag("AppEventsLogger").stream()
                .filter(log -> log.msg.endsWith("fb_mobile_complete_registration")).count();
    }

    @Test
    public void firstLaunchRegistersQueriesProductsPlaysVoiceAndOpensTitleOnTouch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("VoiceVol", 4).commit();
        // Set to 1 so the test can show that the first launch resets it to 0.
        Nizikano.setDlState(1);
        Top top = Robolectric.buildActivity(Top.class).setup().get();
        assertEquals(1, registrationEvents());
        assertTrue(top.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("Launched", false));
        assertEquals(0, Nizikano.getDlState());

        Host.waitFor("the start voice", () -> ReflectionHelpers.getField(top, "_mp") != null, 5000);
        MediaPlayer voice = ReflectionHelpers.getField(top, "_mp");
        assertTrue(voice.isPlaying());
        // VoiceVol 4 comes back as player volume 0.4.
        assertEquals(0.4f, shadowOf(voice).getLeftVolume(), 0.001f);
        assertTrue(Host.soundName(voice).matches("ambition_[123]"));
        assertFalse(IabManager.commonInstance().getProductList().isEmpty());

        Host.tap(top, 10, 10);
        // A touch before the caution is shown and skipping is enabled starts nothing.
        assertNull("a touch before the caution is ignored", shadowOf(top).peekNextStartedActivity());
        Host.waitFor("the caution", () -> top.findViewById(R.id.caution).getVisibility() == View.VISIBLE
                && (boolean) ReflectionHelpers.getField(top, "_skipEnableFlg"), 5000);
        // Back is consumed, returning true, and does not finish Top.
        assertTrue(top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(top.isFinishing());

        Host.tap(top, 10, 10);
        assertEquals(Title.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        assertTrue(top.isFinishing());
    }

    @Test
    public void laterLaunchLogsNoEventAndOpensTitleThreeSecondsAfterTheCaution() throws Exception {
        // Launched already set marks this as a later launch, so no registration event is expected.
        Host.app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("Launched", true).commit();
        Top top = Robolectric.buildActivity(Top.class).setup().get();
        assertEquals(0, registrationEvents());
        Host.waitFor("the caution", () -> (boolean) ReflectionHelpers.getField(top, "_skipEnableFlg"), 5000);
        long shown = System.currentTimeMillis();
        Host.waitFor("Title", () -> shadowOf(top).peekNextStartedActivity() != null, 8000);
        // Title must open no sooner than 3000 ms after skipping became enabled.
        assertTrue(System.currentTimeMillis() - shown >= 3000);
        assertNotNull(shadowOf(top).getNextStartedActivity());
    }
}
