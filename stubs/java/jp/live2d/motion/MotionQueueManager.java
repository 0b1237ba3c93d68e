// Stand-in for the Live2D SDK (a renderer, not served by any registry): only the members this app calls.
package jp.live2d.motion;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.util.UtSystem;

public class MotionQueueManager {
    private Live2DMotion _motion;
    private long _startTime;
    private int _number;

    /** Replaces the playing motion; returns a number that names this start. */
    public int startMotion(Live2DMotion motion, boolean autoDelete) {
        _motion = motion;
        _startTime = UtSystem.getUserTimeMSec();
        return ++_number;
    }

    public void updateParam(Live2DModelAndroid model) {
        if (_motion != null) {
            _motion.updateParam(model, UtSystem.getUserTimeMSec() - _startTime);
        }
    }

    /** True when nothing plays: no motion, or a motion that does not loop has run its length. */
    public boolean isFinished() {
        return _motion == null || (!_motion.isLoop()
                && UtSystem.getUserTimeMSec() - _startTime >= _motion.getDurationMSec());
    }
}
