// Stand-in for the Live2D SDK (a renderer, not served by any registry): only the members this app calls.
package jp.live2d.motion;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.util.UtSystem;

public class EyeBlinkMotion {
    private static final long INTERVAL = 4000;
    private static final long CLOSING = 200;

    /** Eyes closed for CLOSING ms at the end of every INTERVAL, open otherwise. */
    public void setParam(Live2DModelAndroid model) {
        float open = (UtSystem.getUserTimeMSec() % INTERVAL) >= INTERVAL - CLOSING ? 0.0f : 1.0f;
        model.setParamFloat("PARAM_EYE_L_OPEN", open);
        model.setParamFloat("PARAM_EYE_R_OPEN", open);
    }
}
