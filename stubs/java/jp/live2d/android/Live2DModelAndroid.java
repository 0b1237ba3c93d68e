// Stand-in for the Live2D SDK (a renderer, not served by any registry): only the members this app calls.
// It reads the model's canvas width and part ids from the placeholder moc data and keeps the values
// set on it; nothing is drawn.
package jp.live2d.android;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class Live2DModelAndroid {
    private float _canvasWidth;
    private final List<String> _parts = new ArrayList<>();
    private final Map<String, Float> _opacity = new HashMap<>();
    private final Map<String, Float> _params = new HashMap<>();
    private final Map<Integer, Integer> _textures = new HashMap<>();
    private GL10 _gl;

    /** Placeholder moc data: a "moc" line, then "canvas=WIDTH" and "parts=ID,ID,...". */
    public static Live2DModelAndroid loadModel(byte[] buf) {
        String text = new String(buf, StandardCharsets.UTF_8);
        if (!text.startsWith("moc")) {
            return null;
        }
        Live2DModelAndroid model = new Live2DModelAndroid();
        for (String line : text.split("\n")) {
            if (line.startsWith("canvas=")) {
                model._canvasWidth = Float.parseFloat(line.substring(7).trim());
            } else if (line.startsWith("parts=") && line.length() > 6) {
                model._parts.addAll(Arrays.asList(line.substring(6).trim().split(",")));
            }
        }
        return model;
    }

    public float getCanvasWidth() { return _canvasWidth; }

    public int getPartsDataIndex(String partsId) { return _parts.indexOf(partsId); }

    public void setPartsOpacity(String partsId, float opacity) {
        if (_parts.contains(partsId)) {
            _opacity.put(partsId, opacity);
        }
    }

    public float getPartsOpacity(String partsId) {
        Float value = _opacity.get(partsId);
        return value == null ? 1.0f : value;
    }

    public void setParamFloat(String paramId, float value) { _params.put(paramId, value); }

    public float getParamFloat(String paramId) {
        Float value = _params.get(paramId);
        return value == null ? 0.0f : value;
    }

    public void setGL(GL10 gl) { _gl = gl; }

    public void setTexture(int no, int textureName) { _textures.put(no, textureName); }

    public void update() { }

    public void draw() {
        if (_gl == null) {
            throw new IllegalStateException("setGL has not been called");
        }
    }
}
