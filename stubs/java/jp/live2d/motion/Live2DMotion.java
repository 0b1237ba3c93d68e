// Stand-in for the Live2D SDK (a renderer, not served by any registry): only the members this app calls.
// Motion data is text: "$fps=N" and lines "PARAM_ID=v0,v1,..." with one value per frame.
package jp.live2d.motion;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.live2d.android.Live2DModelAndroid;

public class Live2DMotion {
    private final Map<String, float[]> _curves = new LinkedHashMap<>();
    private int _fps = 30;
    private int _frames;
    private boolean _loop;
    private int _fadeIn = 1000;
    private int _fadeOut = 1000;

    public static Live2DMotion loadMotion(byte[] buf) {
        Live2DMotion motion = new Live2DMotion();
        for (String line : new String(buf, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (eq < 0 || line.startsWith("#")) {
                continue;
            }
            String key = line.substring(0, eq);
            String[] values = line.substring(eq + 1).split(",");
            if (key.equals("$fps")) {
                motion._fps = Integer.parseInt(values[0].trim());
            } else if (!key.startsWith("$")) {
                float[] curve = new float[values.length];
                for (int i = 0; i < values.length; i++) {
                    curve[i] = Float.parseFloat(values[i].trim());
                }
                motion._curves.put(key, curve);
                motion._frames = Math.max(motion._frames, curve.length);
            }
        }
        return motion._frames == 0 ? null : motion;
    }

    public void setLoop(boolean loop) { _loop = loop; }

    public void setFadeIn(int msec) { _fadeIn = msec; }

    public void setFadeOut(int msec) { _fadeOut = msec; }

    boolean isLoop() { return _loop; }

    long getDurationMSec() { return _frames * 1000L / _fps; }

    /** Applies the frame at elapsed time, weighted by the fade-in. */
    void updateParam(Live2DModelAndroid model, long elapsed) {
        int frame = (int) (elapsed * _fps / 1000);
        frame = _loop ? frame % _frames : Math.min(frame, _frames - 1);
        float weight = _fadeIn <= 0 ? 1.0f : Math.min(1.0f, (float) elapsed / _fadeIn);
        for (Map.Entry<String, float[]> e : _curves.entrySet()) {
            float[] curve = e.getValue();
            float value = curve[Math.min(frame, curve.length - 1)];
            float old = model.getParamFloat(e.getKey());
            model.setParamFloat(e.getKey(), old + (value - old) * weight);
        }
    }
}
