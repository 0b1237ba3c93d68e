// Stand-in for the Live2D SDK (a renderer, not served by any registry): only the members this app calls.
package jp.live2d.util;

import android.os.SystemClock;

public class UtSystem {
    /** Milliseconds on the device's uptime clock. */
    public static long getUserTimeMSec() {
        return SystemClock.uptimeMillis();
    }
}
