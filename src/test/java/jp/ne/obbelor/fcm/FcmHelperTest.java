/*
 * Robolectric tests for FcmHelper.transmission against the server started by Host.start.
 * Background tasks run inline and idling the main looper delivers the answer, so each transmit
 * call finishes before the next line. They check that the token and its version number are stored
 * only after push_reg.php answers, that a stored token of the current version is posted again
 * unchanged, and that one saved with another version number is not posted and gets replaced.
 */
package jp.ne.obbelor.fcm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;

import jp.ne.obbelor.googleplay_nizikano2d_glb.Host;
import jp.ne.obbelor.googleplay_nizikano2d_glb.Nizikano;
import jp.ne.obbelor.stub.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FcmHelperTest {
    private GameServer server;
    private Activity activity;
    private SharedPreferences prefs;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = Host.start("1", "");
        // Every AsyncTask runs on the calling thread, so the post happens inside transmit.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Read after Host.start, so it is the test server's address saved under ServerUrl.
        base = Nizikano.getServerUrl(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /** Posts, and lets the answer arrive; the background work runs at once here. */
    private void transmit(String url) {
        new FcmHelper(activity).transmission("0", url, "UA");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tokenIsStoredOnlyAfterTheBackendAnswers200AndOk() throws Exception {
        // With the 204 server below these give three failing answers; per the assertion message: a
        // 404, a 200 without OK, and a 204 without a body.
        transmit(base + "/app/missing.php");
        transmit(base + "/app/game.php");
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        transmit("http://127.0.0.1:" + noContent.getAddress().getPort() + "/");
        noContent.stop(0);
        assertFalse("404, 200 without OK, then 204 without a body", prefs.contains("jp.ne.obbelor.fcm_reg_id"));

        transmit(base + "/app/push_reg.php");
        String regId = prefs.getString("jp.ne.obbelor.fcm_reg_id", "");
        assertEquals(57, prefs.getInt("jp.ne.obbelor.fcm_reg_ver", 0));

        // Overwrites the stored token so the next post shows whether the helper reuses it instead
        // of fetching a new one.
        prefs.edit().putString("jp.ne.obbelor.fcm_reg_id", "kept").commit();
        transmit(base + "/app/push_reg.php");
        // The server logs each request as method, path, form body, then " | " and the user agent.
        assertEquals("a stored token is posted again", "POST /app/push_reg.php reg_id=kept | UA", server.requests.get(server.requests.size() - 1));
        assertEquals("kept", prefs.getString("jp.ne.obbelor.fcm_reg_id", ""));
    }

    @Test
    public void storedTokenOfAnotherVersionIsIgnored() throws Exception {
        // 56 differs from the 57 the helper stores after a good answer, so "old" must be ignored
        // and a fresh token posted and saved.
        prefs.edit().putString("jp.ne.obbelor.fcm_reg_id", "old").putInt("jp.ne.obbelor.fcm_reg_ver", 56).commit();
        transmit(base + "/app/push_reg.php");
        String posted = server.requests.get(server.requests.size() - 1);
        assertFalse(posted.contains("reg_id=old"));
        assertEquals(posted, "POST /app/push_reg.php reg_id=" + prefs.getString("jp.ne.obbelor.fcm_reg_id", "") + " | UA");
        assertEquals(57, prefs.getInt("jp.ne.obbelor.fcm_reg_ver", 0));
    }
}
