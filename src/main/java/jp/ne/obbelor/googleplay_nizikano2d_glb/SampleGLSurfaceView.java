/*
 * Displays a Live2D avatar in a GLSurfaceView, driven by URI commands that the host activity
 * passes to switchState, load, change, motion and cache. Query parameters are stored in part maps.
 * changeParts then turns them into resource URLs for entries whose query changed. AsyncHttpRequest
 * fetches each URL from the disk cache or the network on a background thread: textures go to the
 * GL thread with queueEvent, the model is loaded directly, and an emotion bundle fills the emotion
 * and motion tables. A timer calls requestRender. onDrawFrame advances the emotion sequence and
 * draws only while enabled, loaded and not waiting for a batch, so fields like live2DModel, texs,
 * _emotionList and _keep are shared across the UI, background and GL threads.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.android.UtOpenGL;
import jp.live2d.motion.EyeBlinkMotion;
import jp.live2d.motion.Live2DMotion;
import jp.live2d.motion.MotionQueueManager;
import jp.live2d.util.UtSystem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SampleGLSurfaceView extends GLSurfaceView {

    private SampleGLRenderer renderer;
    /**
     * GL handle captured by every renderer callback; TextureUpload returns without doing anything
     * while it is still null.
     */
    private GL10 _gl;

    private Live2DModelAndroid live2DModel;
    private MotionQueueManager motionManager;

    /**
     * Texture ids indexed by set number (textureList entries below 1000 run 0 to 19); 0 means the
     * slot holds no texture, and a newly loaded model is bound to every nonzero slot.
     */
    private int[] texs = new int[20];

    /**
     * Each entry is "setNo,queryTemplate". changeParts replaces each [Name:format] placeholder:
     * light becomes "_s" or "", ckey becomes the cache key at the same list position, and any
     * other name becomes the _ava value run through the format. Set numbers below 1000 are
     * textures, 1000 to 1999 the model, and higher ones the emotion bundle.
     */
    private final static String[] textureList = {
            "0,type=0&key1=[Trophy:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "1,type=1&key1=[Front:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "2,type=2&key1=[BodyAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "3,type=3&key1=[BodyAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "4,type=4&key1=[HairAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "5,type=5&key1=[HairAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "6,type=6&key1=[Hair:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "7,type=7&key1=[FaceAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "8,type=8&key1=[FaceAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "9,type=9&key1=[Group:%d]&key2=[Skin:%d]&key3=[Face:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "10,type=10&key1=[Skin:%d]&key2=[Body:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "11,type=11&key1=[Hair:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "12,type=12&key1=[HairAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "13,type=13&key1=[HairAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "14,type=14&key1=[Body:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "15,type=15&key1=[BackAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "16,type=16&key1=[BackAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "17,type=17&key1=[BodyAcc2:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "18,type=18&key1=[BodyAcc1:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "19,type=19&key1=[Background:%d]&key2=[Skin:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "1000,type=1000&key1=[Pose:%04d]&key2=[Group:%d]&key3=[Height:%d]&flg1=[light:0]&ckey=[ckey:%s]",
            "3000,type=3000&key1=[Pose:%04d]&flg1=[light:0]&ckey=[ckey:%s]",
    };

    /**
     * Position order of the comma-separated avatar_data parameter; indexes 14 and 15 are reset to
     * 0 when the list is too short to reach them.
     */
    private final static String[] _avatar_data = { "Trophy", "Front", "Body", "BodyAcc1", "BodyAcc2", "HairAcc1", "HairAcc2", "FaceAcc1", "FaceAcc2", "BackAcc1", "BackAcc2", "Background", "Hair",
            "Face", "FaceEx", "HairEx" };

    /**
     * Pairs of query parameter name and _ava key; onSurfaceCreated also seeds every _ava key to 0
     * from the second column.
     */
    private final static String[][] CHANGE_LIST = {
    { "trophy", "Trophy" }, { "front", "Front" }, { "body", "Body" },
            { "body_acc1", "BodyAcc1" }, { "body_acc2", "BodyAcc2" },
            { "hair_acc1", "HairAcc1" }, { "hair_acc2", "HairAcc2" },
            { "face_acc1", "FaceAcc1" }, { "face_acc2", "FaceAcc2" },
            { "back_acc1", "BackAcc1" }, { "back_acc2", "BackAcc2" },
            { "bg", "Background" },
            { "hair", "Hair" }, { "face", "Face" },
            { "skin", "Skin" },
            { "group", "Group" },
            { "height", "Height" }, { "pose", "Pose" },
    };

    /**
     * Value order of the comma-separated setting parameter; a flag of 0 shows the accessory's _OFF
     * part instead of the moving one, and a BodyBust flag of 0 pins PARAM_BUST to 0 each frame.
     */
    private final static String[][] MOVE_LIST = {
    { "hair_acc1", "HairAcc1" }, { "hair_acc2", "HairAcc2" },
            { "face_acc1", "FaceAcc1" }, { "face_acc2", "FaceAcc2" },
            { "back_acc1", "BackAcc1" }, { "back_acc2", "BackAcc2" },
            { "body_acc1", "BodyAcc1" }, { "body_acc2", "BodyAcc2" },
            { "body_bust", "BodyBust" },
    };

    /**
     * change sets schedule to SCHEDULE_WAIT and onPostExecute clears it, so onDrawFrame draws
     * nothing while a batch is loading.
     */
    private final static int SCHEDULE_NONE = 0;
    private final static int SCHEDULE_WAIT = 1000;

    /**
     * Effect parts are probed as PARTS_EFFECT_0 to PARTS_EFFECT_19 with getPartsDataIndex; a model
     * without them gets count 0, which changes how emotion sequences restart and fade.
     */
    private final static int ADD_EFFECT_NUM = 20;
    private final static String ADD_EFFECT_PREFIX = "PARTS_EFFECT_";

    /**
     * Cheek flags only reach the model when playMotion or changeEnd sets the PARTS_SHY_001 and
     * PARTS_SWEAT opacities, not on every frame.
     */
    private int _cheek1;
    private int _cheek2;
    private int _lip;
    /**
     * Motion data keyed by motion number from the emotion bundle; setMotion looks up the first
     * field of an emotion entry here.
     */
    private SparseArray<byte[]> _motionList;
    /**
     * Exists only while the current emotion entry's third field is 1.
     */
    private EyeBlinkMotion _eyeBlink;

    private String _userAgent = "";

    /**
     * Raw avatar_data string, sent as key5 on every resource URL.
     */
    private String _avatarData = "";

    private boolean _imgLightState = false;

    /**
     * Index into the entry array of _emotionType that is currently playing.
     */
    private int _emotionProgress = 0;
    private int _emotionType = 1;
    /**
     * Emotion number mapped to an ordered array of colon-separated entries
     * "motion:loop:blink:nofade[:flag]", parsed by setMotion and playMotion.
     */
    private SparseArray<String[]> _emotionList;
    /**
     * Persisted on/off state from state.txt; onDrawFrame draws nothing while it is 0.
     */
    private int _enable = 0;
    private int _avatarType = 0;
    private int _page = 0;
    /**
     * 1 after a download batch finishes without any timeout, otherwise 0; onDrawFrame and
     * switchState both check it.
     */
    private int _loadResult = 0;
    private String _nochacheLive2d = "";

    private int schedule;

    /**
     * Accessory name to move flag from the setting parameter, seeded to 0 in onSurfaceCreated.
     */
    private HashMap<String, Integer> _moveFlag = new HashMap<String, Integer>();

    /**
     * Part name to number; a value of 0 means the part is absent, and changeParts then skips every
     * textureList entry that uses that name.
     */
    private HashMap<String, Integer> _ava = new HashMap<String, Integer>();
    /**
     * Keyed by textureList position, not by set number; for example, entry 20 (set 1000) reads key
     * 20.
     */
    private SparseArray<String> _avaCacheKey = new SparseArray<String>();

    /**
     * Last query requested per set number. The value "" never equals a built query, so resetting
     * an entry to "" forces it to be fetched again on the next changeParts.
     */
    private SparseArray<String> _keep = new SparseArray<String>();

    /**
     * Pending [setNo, url] pairs that changeParts appends; each caller hands them to one
     * AsyncHttpRequest and then starts a fresh list.
     */
    private ArrayList<String[]> _requestList = new ArrayList<String[]>();

    private Activity _app = null;

    /**
     * With RENDERMODE_WHEN_DIRTY no frame is drawn unless this timer calls requestRender.
     */
    private Timer timer = null;

    /**
     * Toggled between 1 and 0 by the timeout parameter; at 0 the next downloads use a 1 ms read
     * timeout instead of 60 s.
     */
    int _time = 1;

    /**
     * Reads the persisted state before the first frame and starts the render timer right away.
     */
    public SampleGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new SampleGLRenderer();
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        _enable = loadState();
        subResume();
    }

    public void setUserAgent(String _ua) {
        this._userAgent = _ua;
    }

    /**
     * Nulls the timer after cancelling it, because subResume only creates a timer when the field
     * is null.
     */
    public void subPause() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * The null check keeps repeated resumes from stacking timers; a 33 ms period gives about 30
     * frames per second.
     */
    public void subResume() {
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    requestRender();
                }
            }, 0, 33);
        }
    }

    public int getState() {
        return _enable;
    }

    public int getPage() {
        return _page;
    }

    public int getAvatarType() {
        return _avatarType;
    }

    public int getLoadResult() {
        return _loadResult;
    }

    public int setPage(int _num) {
        return _page = _num;
    }

    public void setDelegate(Activity obj) {
        _app = obj;
    }

    /**
     * Runs on the GL thread through queueEvent and replaces the texture in one slot. Texture ids
     * can be shared between slots, so the old id is deleted only when this slot is its sole user.
     */
    class TextureUpload implements Runnable {
        int _setNo;
        byte _buffer[];

        TextureUpload(int setNo, byte buffer[]) {
            this._setNo = setNo;
            this._buffer = buffer;
        }

        public void run() {
            if (_gl == null) {
                return;
            }
            // Counts how many slots reference the same id; a count of 1 means only this slot holds
            // it.
            int tex = texs[_setNo];
            if (tex != 0) {
                int tex_count = 0;
                for (int i = 0; i < texs.length; i++) {
                    if (tex == texs[i]) {
                        tex_count++;
                    }
                }
                if (tex_count == 1) {
                    _gl.glDeleteTextures(1, new int[] { tex }, 0);
                }
            }

            // A null buffer skips the load, so the slot keeps the id it had before.
            if (_buffer != null) {
                InputStream in = new ByteArrayInputStream(_buffer);
                tex = UtOpenGL.loadTexture(_gl, in, true);
                if (live2DModel != null) {
                    live2DModel.setTexture(_setNo, tex);
                }
            }
            // Storing the id lets a model loaded later rebind all slots in doInBackground.
            texs[_setNo] = tex;
        }

    };

    class SampleGLRenderer implements Renderer {
        int _cheek1_test = 0;
        int _cheek2_test = 0;

        public void onDrawFrame(GL10 gl) {

            // Copies the cheek values when they change; nothing else in the frame reads these
            // copies.
            if (_cheek1_test != _cheek1 || _cheek2_test != _cheek2) {
                _cheek1_test = _cheek1;
                _cheek2_test = _cheek2;
            }

            // Keeps the handle current for TextureUpload, which runs on this same GL thread.
            if (gl != _gl) {
                _gl = gl;
            }

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glEnable(GL10.GL_BLEND); // ブレンドを有効にする
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA); // ブレンド方法を乗算済みα用にする
            gl.glDisable(GL10.GL_DEPTH_TEST); // 深度テスト(常に手前に描画)
            gl.glDisable(GL10.GL_CULL_FACE); // ポリゴンの裏表を区別しない

            // Drawing needs three gates: the persisted state is on, the last batch loaded without
            // a timeout, and no change is still waiting for its batch.
            if (_enable != 0) {
                if (_loadResult != 0) {
                    if (schedule == SCHEDULE_NONE) {
                        if (live2DModel != null) {

                            // 各パラメータを繁栄
                            motionManager.updateParam(live2DModel);

                            // Nothing starts without a list. A missing expression falls back to
                            // type 1, as past the end.
                            if (motionManager.isFinished() && _emotionList != null) {
                                // Advances through the current emotion's entries. Example with
                                // three entries at progress 2: it moves to 3, which is past the
                                // end, so the sequence switches to emotion 1 and restarts at index
                                // 1 when effect parts exist, skipping the head entry playMotion
                                // may prepend, or at index 0 otherwise.
                                _emotionProgress++;

                                // Same effect-part count as in playMotion, which decides both the
                                // restart index and the fade mode.
                                int cnt = 0;
                                if (live2DModel != null) {
                                    for (int j = 0; j < ADD_EFFECT_NUM; j++) {
                                        String id = ADD_EFFECT_PREFIX + j;
                                        if (live2DModel.getPartsDataIndex(id) >= 0) {
                                            cnt++;
                                        }
                                    }
                                }

                                String motions[] = _emotionList.get(_emotionType);
                                if (motions == null || _emotionProgress >= motions.length) {
                                    _emotionType = 1;
                                    motions = _emotionList.get(_emotionType);
                                    if (cnt != 0) {
                                        _emotionProgress = 1;
                                    } else {
                                        _emotionProgress = 0;
                                    }
                                }

                                // When effect parts exist, setMotion zeroes the fade-in and
                                // fade-out of each motion that follows.
                                boolean isFadeMotion = false;
                                if (0 >= cnt) {
                                } else {
                                    isFadeMotion = true;
                                }

                                if (motions != null) {
                                    setMotion(motions[_emotionProgress], isFadeMotion);
                                }
                            }

                            // Mouth opening follows sin(t/50)*0.5+0.5 and stays within 0 to 1,
                            // completing a cycle about every 314 ms.
                            if (_lip != 0) {
                                double time = UtSystem.getUserTimeMSec();
                                float lipValue = (float) (Math.sin(time / 100.0 * 2.0) * 0.5 + 0.5);
                                live2DModel.setParamFloat("PARAM_MOUTH_OPEN_Y", lipValue);
                            }

                            // The BodyBust move flag set by the setting parameter holds the bust
                            // parameter at 0 every frame.
                            if (_moveFlag.get("BodyBust") == 0) {
                                live2DModel.setParamFloat("PARAM_BUST", 0);
                            }

                            // Sets the GL handle on the model each frame before update and draw.
                            live2DModel.setGL(gl);

                            if (_eyeBlink != null) {
                                _eyeBlink.setParam(live2DModel);
                            }

                            // Any failure in update or draw cancels the render timer, so no more
                            // frames are drawn until subResume or a new fps value starts one.
                            try {
                                live2DModel.update();
                                live2DModel.draw();
                            } catch (Exception e) {
                                subPause();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Fits a 320:427 portrait viewport centred horizontally. Example: 1920x1080 gives rw =
         * 1080*320/427 = 809 and rx = (1920-809)/2 = 555. At 1080x1920, rw would be 1439, so the
         * full width 1080 is used instead.
         */
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (gl != _gl) {
                _gl = gl;
            }

            // スクリーンサイズに対するモデルの表示比率を設定
            // 端末により比率を変化させる。
            int rw = height * 320 / 427;
            int rx = 0;
            if (width >= rw) {
                rx = (width - rw) / 2;
            } else {
                rw = width;
            }

            // Clears to opaque white.
            gl.glClearColor(1F, 1F, 1F, 1F);
            gl.glViewport(rx, 0, rw, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();

            // The logical width is always 640 units, and height scales with the viewport aspect,
            // for example 640*1920/1080 ≈ 1138. Top and bottom are swapped so that y grows
            // downward.
            gl.glOrthof(0f, 640f, 640f * height / rw, 0.0f, 0.5f, -0.5f);
        }

        /**
         * Runs on every surface creation. Marking every set number with "" forces all resources to
         * be requested again, and resetting the part and flag maps and dropping the model means
         * the next change rebuilds everything.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (gl != _gl) {
                _gl = gl;
            }

            for (int i = 0; i < textureList.length; i++) {
                _keep.put(Integer.parseInt(textureList[i].split(",")[0]), "");
            }
            for (int i = 0; i < CHANGE_LIST.length; i++) {
                _ava.put(CHANGE_LIST[i][1], 0);
            }
            for (int i = 0; i < MOVE_LIST.length; i++) {
                _moveFlag.put(MOVE_LIST[i][1], 0);
            }
            live2DModel = null;
            motionManager = new MotionQueueManager();
        }

    }

    /**
     * Does a single read of up to 1024 chars from state.txt and parses it as an integer; a missing
     * or unreadable file leaves the state at 0.
     */
    public int loadState() {
        int state = 0;
        try {
            FileInputStream fis = new FileInputStream(getContext().getApplicationInfo().dataDir + "/files/live2d/state.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            char[] dat = new char[1024];
            int len = br.read(dat);
            char[] dat2 = new char[len];
            System.arraycopy(dat, 0, dat2, 0, len);
            state = Integer.parseInt(new String(dat2));
            br.close();
        } catch (Exception e) {
        }
        return state;
    }

    /**
     * The state parameter must be present and numeric, since it is parsed without a null check.
     * Setting it to 1 before anything has loaded builds and starts a full request batch.
     */
    public void switchState(Uri uri) {
        // imgLightState ----
        String imgLightState = uri.getQueryParameter("img_light_state");
        if (imgLightState != null) {
            if (Integer.parseInt(imgLightState) != 0) {
                _imgLightState = true;
            } else {
                _imgLightState = false;
            }
        }
        // ---- imgLightState

        // state ----
        String state = uri.getQueryParameter("state");
        // Saved before the timer is toggled, so the choice survives a restart through loadState in
        // the constructor.
        _enable = Integer.parseInt(state);
        saveState(state);
        if (getState() == 0) {
            subPause();
        } else {
            subResume();
        }

        if (getState() == 1) {
            if (_loadResult == 0) {
                changeParts();
                new AsyncHttpRequest().execute(_requestList.toArray(new String[0][0]));
                _requestList = new ArrayList<String[]>();
            }
        }
        // ---- state
    }

    /**
     * Creates the live2d directory on demand and overwrites state.txt with the raw string; any I/O
     * error is silently ignored.
     */
    public void saveState(String state) {
        try {
            File dataDir = new File(getContext().getApplicationInfo().dataDir + "/files/live2d");
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
            BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(getContext().getApplicationInfo().dataDir + "/files/live2d/state.txt"));
            fos.write(state.getBytes());
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Cheek values set here appear only at the next playMotion, which this call triggers when
     * number is also given.
     */
    public void motion(Uri uri) {
        // char ----
        String cheek1 = uri.getQueryParameter("cheek_1");
        if (cheek1 != null) {
            _cheek1 = Integer.parseInt(cheek1);
        }

        String cheek2 = uri.getQueryParameter("cheek_2");
        if (cheek2 != null) {
            _cheek2 = Integer.parseInt(cheek2);
        }
        // ---- char

        // Motion ----
        String number = uri.getQueryParameter("number");
        if (number != null) {
            playMotion(Integer.parseInt(number));
        }
        // ---- Motion

        // lip ----
        String lip = uri.getQueryParameter("lip");
        if (lip != null) {
            _lip = Integer.parseInt(lip);
        }
        // ---- lip

    }

    /**
     * Starts the page at 1 with the lip animation off before applying the same parameters as
     * change.
     */
    public void load(Uri uri) {
        _page = 1;
        _lip = 0;
        change(uri);
    }

    /**
     * Order matters. schedule blocks drawing until onPostExecute. A timeout parameter returns
     * before any request is made. avatar_data is applied before the single-part parameters so they
     * can override it. changeParts reads _ava, the light state, the cache keys and the no-cache
     * value, so those are all set first.
     */
    public void change(Uri uri) {
        schedule = SCHEDULE_WAIT;

        // imgLightState ----
        String imgLightState = uri.getQueryParameter("img_light_state");
        if (imgLightState != null) {
            if (Integer.parseInt(imgLightState) != 0) {
                _imgLightState = true;
            } else {
                _imgLightState = false;
            }
        }
        // ---- imgLightState

        // AvatarType ----
        String state = uri.getQueryParameter("state");
        if (state != null) {
            if (state.length() > 0) {
                _avatarType = Integer.parseInt(state);
            }
        }
        // ---- AvatarType

        // fps ----
        String fps = uri.getQueryParameter("fps");
        // Replaces the render timer with period 1000/fps ms; for example, fps=20 gives 50 ms.
        if (fps != null) {
            if (fps.length() > 0) {
                if (this.timer != null) {
                    this.timer.cancel();
                    this.timer = null;
                }
                this.timer = new Timer();
                this.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        requestRender();
                    }
                }, 0, 1000 / Integer.parseInt(fps));
            }
        }
        // ---- fps

        // cache_date ----
        String cache_date = uri.getQueryParameter("cache_date");
        // cache_date is in epoch seconds. Every cached file last modified before it is deleted.
        // Example: t=1000 and a file modified at 999500 ms gives 999-1000 < 0, so the file is
        // removed.
        if (cache_date != null) {
            String dataDirStr = getContext().getApplicationInfo().dataDir;
            File dataDir = new File(dataDirStr + "/files/live2d/resource");
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
            File fs[] = dataDir.listFiles();
            for (File f : fs) {
                long t = Long.parseLong(cache_date);
                long l = f.lastModified();
                long d = l / 1000 - t;
                if (d < 0) {
                    f.delete();
                }
            }
        }
        // ---- cache_date

        // timeout ----
        String timeout = uri.getQueryParameter("timeout");
        // Flips _time between 1 and 0 and then stops processing the rest of the parameters.
        if (timeout != null) {
            if (timeout.length() > 0) {
                _time++;
                _time = _time % 2;
                return;
            }
        }
        // ---- timeout

        // avatar_data ----
        String avatar_data = uri.getQueryParameter("avatar_data");
        // Values are assigned by position to _avatar_data names, and unparsable values become 0.
        // Example: "3,0,5" sets Trophy=3, Front=0 and Body=5, leaves later names unchanged, and
        // resets FaceEx and HairEx to 0 because only 3 values arrived.
        if (avatar_data != null) {
            if (avatar_data.length() > 0) {
                _avatarData = avatar_data;
                String cv[] = avatar_data.split(",");
                for (int i = 0; i < _avatar_data.length; i++) {
                    if (_avatar_data[i].length() > 0) {
                        if (cv.length > i) {
                            int d = 0;
                            try {
                                d = Integer.parseInt(cv[i]);
                            } catch (Exception e) {
                            }
                            _ava.put(_avatar_data[i], d);
                        }
                    }
                }

                if (cv.length <= 14) {
                    _ava.put(_avatar_data[14], 0);
                }
                if (cv.length <= 15) {
                    _ava.put(_avatar_data[15], 0);
                }

            }
        }
        // ---- avatar_data

        // ckey ----
        String ckey = uri.getQueryParameter("ckey");
        if (ckey != null) {
            if (ckey.length() > 0) {
                // A limit of -1 keeps trailing empty strings, so each key stays aligned with its
                // textureList position.
                String cv[] = ckey.split(",", -1);
                for (int i = 0; i < cv.length; i++) {
                    _avaCacheKey.put(i, cv[i]);
                }
            }
        }
        // ---- ckey

        // nochache_live2d ----
        String nochache_live2d = uri.getQueryParameter("nochache_live2d");
        if (nochache_live2d != null) {
            if (nochache_live2d.length() > 0) {
                _nochacheLive2d = nochache_live2d;
            }
        }
        // ---- nochache_live2d

        for (int i = 0; i < CHANGE_LIST.length; i++) {
            String val = uri.getQueryParameter(CHANGE_LIST[i][0]);
            if (val != null) {
                if (val.length() > 0) {
                    _ava.put(CHANGE_LIST[i][1], Integer.parseInt(val));
                }
            }
        }

        // Builds requests before the setting flags are read; those flags matter only for changeEnd
        // after the batch completes.
        changeParts();

        // setting ----
        String setting = uri.getQueryParameter("setting");
        // Requires at least as many values as MOVE_LIST has entries (9), taken in that order.
        if (setting != null) {
            if (setting.length() > 0) {
                String cv[] = setting.split(",");
                for (int i = 0; i < MOVE_LIST.length; i++) {
                    _moveFlag.put(MOVE_LIST[i][1], Integer.parseInt(cv[i]));
                }
            }
        }
        // ---- setting

        new AsyncHttpRequest().execute(_requestList.toArray(new String[0][0]));
        _requestList = new ArrayList<String[]>();
    }

    /**
     * Trims the cache to the given byte size, then marks every set number with "" so the next
     * changeParts requests all resources again.
     */
    public void cache(Uri uri) {
        String size = uri.getQueryParameter("size");
        if (size != null) {
            setCache(Integer.parseInt(size));
        }

        _keep.clear();
        for (int i = 0; i < textureList.length; i++) {
            int setNo = Integer.parseInt(textureList[i].split(",")[0]);
            _keep.put(setNo, "");
        }
    }

    /**
     * Keeps the most recently modified files up to size bytes. Example with size 100 and files of
     * 60, 30 and 20 bytes, newest first: the running totals are 60, 90 and 110, so only the third
     * file is deleted. Because the total only grows, every file after the first overflow is also
     * deleted.
     */
    public void setCache(int size) {
        String dataDirStr = getContext().getApplicationInfo().dataDir;
        File dataDir = new File(dataDirStr + "/files/live2d/resource");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        File fs[] = dataDir.listFiles();
        if (fs == null) {
            return;
        }
        List<File> list = new ArrayList<File>();
        for (File f : fs) {
            list.add(f);
        }
        Collections.sort(list, new Comparator<File>() {
            public int compare(File file1, File file2) {
                return Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
            }
        });

        int sum = 0;
        for (File f : list) {
            sum += f.length();
            if (sum > size) {
                f.delete();
            }
        }
    }

    /**
     * Loads one batch: doInBackground runs on a worker thread, and onPostExecute applies the
     * results on the UI thread.
     */
    class AsyncHttpRequest extends AsyncTask<String[], Void, Integer> {

        /**
         * Reset at the start of each connect call and read by doInBackground right after it.
         */
        boolean _timeout;

        /**
         * Serves a URL from the disk cache or the network. The cache name is the URL text after
         * "live2d/" with /, &, ? and = replaced by _. A cache hit gets a fresh modified time so
         * setCache keeps it as recent. Downloads are saved only when ImageType recognises the
         * body's format.
         */
        protected byte[] connect(int setNo, String cUrl) {
            HttpURLConnection conn = null;

            String dataDirStr = getContext().getApplicationInfo().dataDir;

            // リクエスト時間を取得
            long cTime = System.currentTimeMillis();

            _timeout = false;
            byte tmp[] = null;
            String fileName = "";

            int idx = cUrl.indexOf("live2d/");
            if (idx >= 0) {
                fileName = cUrl.substring(idx + "live2d/".length()).replace("/", "_").replace("&", "_").replace("?", "_").replace("=", "_");
            }
            File cacheFile = new File(dataDirStr + "/files/live2d/resource/" + fileName);
            if (fileName.length() > 0 && cacheFile.exists()) {
                try {
                    FileInputStream finput = new FileInputStream(cacheFile.getAbsoluteFile());
                    tmp = convert(finput);
                    finput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 最終更新日時を更新
                cacheFile.setLastModified(cTime);
            } else {
                byte body[] = null;
                try {
                    URL url = new URL(cUrl);

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("User-Agent", _userAgent);
                    // A read timeout of 1 ms when _time is 0 makes reads time out, which marks the
                    // whole batch as failed.
                    conn.setReadTimeout(_time == 0 ? 1 : 60000);
                    conn.connect();

                    // Any status other than 200 returns null, which falls back to the transparent
                    // dot for textures.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        body = convert(in);
                        in.close();

                        if (body != null) {
                            // 既知の形式のデータだけを採用してキャッシュに保存する
                            String format = ImageType.getFormat(body).toString();
                            if (format == "png" || format == "jpg" || format == "gif" || format == "moc" || format == "mtn") {
                                tmp = body;
                            }
                            if (tmp != null) {
                                FileOutputStream foutput = new FileOutputStream(cacheFile.getAbsoluteFile());
                                foutput.write(tmp);
                                foutput.close();
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    _timeout = true;
                    tmp = body;
                } catch (SocketException e) {
                    _timeout = true;
                    tmp = body;
                } catch (Exception e) {
                    tmp = body;
                }
            }

            return tmp;
        }

        /**
         * Each item is [setNo, url]. Set numbers below 1000 become texture uploads queued to the
         * GL thread, 1000 to 1999 load the model, and higher numbers carry the emotion bundle. A
         * timed-out item is skipped, but the loop continues so later items still load.
         */
        @Override
        protected Integer doInBackground(String[]... cUrl) {

            String dataDirStr = getContext().getApplicationInfo().dataDir;

            if (_app != null) {
                ((Nizikano) _app).live2dStartLoad();
            }

            File dataDir = new File(dataDirStr + "/files/live2d/resource");
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }

            byte res[] = null;
            boolean fail = false;

            for (int i = 0; i < cUrl.length; i++) {
                String data[] = cUrl[i];
                int setNo = Integer.parseInt(data[0]);
                String tmpUrl = data[1];

                res = connect(setNo, tmpUrl);

                if (_timeout) {
                    fail = true;
                    continue;
                }

                // A missing texture is replaced by the transparent dot asset, so the slot is still
                // overwritten and the old texture released.
                if (setNo < 1000) {

                    // ダミー画像を読み込む
                    if (res == null) {
                        try {
                            InputStream dummy = getContext().getAssets().open("transparent_dot.png");
                            res = convert(dummy);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    queueEvent(new TextureUpload(setNo, res));

                } else if (setNo < 2000) {

                    if (res != null) {

                        // Loaded on this worker thread; binding every nonzero slot of texs
                        // restores textures uploaded before the model existed.
                        live2DModel = Live2DModelAndroid.loadModel(res);

                        for (int j = 0; j < texs.length; j++) {
                            if (texs[j] != 0) {
                                live2DModel.setTexture(j, texs[j]);
                            }
                        }
                    }
                } else {

                    // Replaced even when the download failed, which leaves the table empty rather
                    // than keeping the previous emotions.
                    _emotionList = new SparseArray<String[]>();

                    if (res != null) {

                        String buff = new String(res);

                        // モーション付き表情データ読み込み ----
                        int sep = buff.indexOf("#", 0);
                        // Bundle layout is "headerLen#motionCount#name,len#name,len#...data".
                        // Example "10#2#e,2#1,3#{}xyz": the header is the 10 chars after the first
                        // #, so data starts at 13. The first entry's 2 chars "{}" are the JSON,
                        // and motion "1" maps to "xyz".
                        int headerLen = Integer.parseInt(buff.substring(0, sep));
                        int headerPos = sep + 1;
                        int dataPos = headerPos + headerLen;

                        // モーションマップ数を取得 ----
                        sep = buff.indexOf("#", headerPos);
                        int motionCount = Integer.parseInt(buff.substring(headerPos, sep));
                        headerPos = sep + 1;
                        // ---- モーションマップ数を取得

                        HashMap<String, String> motion = new HashMap<String, String>();

                        sep = buff.indexOf("#", headerPos);
                        String motionData[] = buff.substring(headerPos, sep).split(",");
                        headerPos = sep + 1;

                        int datLen = Integer.parseInt(motionData[1]);
                        String eText = buff.substring(dataPos, dataPos + datLen);
                        int offset = datLen;

                        // Starts at 1 because motionCount includes the JSON entry already read.
                        // Each motion's text follows the previous one in the data area.
                        for (int j = 1; j < motionCount; j++) {
                            sep = buff.indexOf("#", headerPos);
                            String info[] = buff.substring(headerPos, sep).split(",");
                            int len = Integer.parseInt(info[1]);
                            int start = dataPos + offset;

                            motion.put(info[0], buff.substring(start, start + len));

                            offset += len;
                            headerPos = sep + 1;
                        }

                        try {
                            // "emotion" maps emotion numbers to arrays of entry strings. "motion"
                            // keys select texts from the bundle map, and keys with no matching
                            // text are skipped. A JSON error leaves the tables partly filled.
                            JSONObject json = new JSONObject(eText);

                            JSONObject emotionJson = json.getJSONObject("emotion");
                            Iterator<String> keys = emotionJson.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                JSONArray values = emotionJson.getJSONArray(key);

                                ArrayList<String> list = new ArrayList<String>();
                                for (int j = 0; j < values.length(); j++) {
                                    String m = values.getString(j);
                                    list.add(m);
                                }
                                String[] sTable = list.toArray(new String[0]);

                                _emotionList.put(Integer.parseInt(key), sTable);
                            }

                            _motionList = new SparseArray<byte[]>();

                            JSONObject motionJson = json.getJSONObject("motion");
                            Iterator<String> motionKeys = motionJson.keys();
                            while (motionKeys.hasNext()) {
                                String motionKey = motionKeys.next();
                                String motionText = motion.get(motionKey);
                                if (motionText == null) {
                                    continue;
                                }
                                byte[] b = motionText.getBytes();
                                _motionList.put(Integer.parseInt(motionKey), b);
                            }
                            // ---- モーション付き表情データ読み込み

                        } catch (Exception e) {

                        }
                    }
                }
            }

            // After a timeout, the load result drops to 0 and every set number is reset to "", so
            // the next switchState or change requests everything again.
            if (fail) {
                _loadResult = 0;

                // 再読み込みの状態にする
                _keep.clear();
                for (int i = 0; i < textureList.length; i++) {
                    int setNo = Integer.parseInt(textureList[i].split(",")[0]);
                    _keep.put(setNo, "");
                }
            } else {
                _loadResult = 1;
            }

            // キャッシュを最大50MBに設定
            setCache(50 * 1024 * 1024);

            return 0;
        }

        /**
         * Applies part visibility, starts emotion 1 and lifts the draw block, all on the UI thread
         * after the batch.
         */
        protected void onPostExecute(Integer result) {
            changeEnd();
            playMotion(1);
            if (_app != null) {
                ((Nizikano) _app).live2d_End();
            }
            schedule = SCHEDULE_NONE;
        }
    }

    /**
     * Each accessory is hidden entirely when its _ava value is 0. Otherwise its move flag picks
     * one of two parts: for example, HairAcc1=3 with flag 0 sets PARTS_HAIR_ACC1 to 0 and
     * PARTS_HAIR_ACC1_OFF to 1.
     */
    public void changeEnd() {

        if (live2DModel != null) {
            live2DModel.setPartsOpacity("PARTS_TROPHY", _ava.get("Trophy") == 0 ? 0F : 1F);

            live2DModel.setPartsOpacity("PARTS_FRONT_ACC", _ava.get("Front") == 0 ? 0F : 1F);

            live2DModel.setPartsOpacity("PARTS_BODY_ACC1", _ava.get("BodyAcc1") == 0 ? 0F : (_moveFlag.get("BodyAcc1") == 0 ? 0F : 1F));
            live2DModel.setPartsOpacity("PARTS_BODY_ACC1_OFF", _ava.get("BodyAcc1") == 0 ? 0F : (_moveFlag.get("BodyAcc1") == 0 ? 1F : 0F));

            live2DModel.setPartsOpacity("PARTS_BODY_ACC2", _ava.get("BodyAcc2") == 0 ? 0F : (_moveFlag.get("BodyAcc2") == 0 ? 0F : 1F));
            live2DModel.setPartsOpacity("PARTS_BODY_ACC2_OFF", _ava.get("BodyAcc2") == 0 ? 0F : (_moveFlag.get("BodyAcc2") == 0 ? 1F : 0F));

            live2DModel.setPartsOpacity("PARTS_HAIR_ACC1", _ava.get("HairAcc1") == 0 ? 0F : (_moveFlag.get("HairAcc1") == 0 ? 0F : 1F));
            live2DModel.setPartsOpacity("PARTS_HAIR_ACC1_OFF", _ava.get("HairAcc1") == 0 ? 0F : (_moveFlag.get("HairAcc1") == 0 ? 1F : 0F));

            live2DModel.setPartsOpacity("PARTS_HAIR_ACC2", _ava.get("HairAcc2") == 0 ? 0F : (_moveFlag.get("HairAcc2") == 0 ? 0F : 1F));
            live2DModel.setPartsOpacity("PARTS_HAIR_ACC2_OFF", _ava.get("HairAcc2") == 0 ? 0F : (_moveFlag.get("HairAcc2") == 0 ? 1F : 0F));

            live2DModel.setPartsOpacity("PARTS_FACE_ACC1", _ava.get("FaceAcc1") == 0 ? 0F : (_moveFlag.get("FaceAcc1") == 0 ? 0F : 1F));
            live2DModel.setPartsOpacity("PARTS_FACE_ACC1_OFF", _ava.get("FaceAcc1") == 0 ? 0F : (_moveFlag.get("FaceAcc1") == 0 ? 1F : 0F));

            live2DModel.setPartsOpacity("PARTS_FACE_ACC2", _ava.get("FaceAcc2") == 0 ? 0F : (_moveFlag.get("FaceAcc2") == 0 ? 0F : 1F));
            live2DModel.setPartsOpacity("PARTS_FACE_ACC2_OFF", _ava.get("FaceAcc2") == 0 ? 0F : (_moveFlag.get("FaceAcc2") == 0 ? 1F : 0F));

            live2DModel.setPartsOpacity("PARTS_BACK_ACC1", _ava.get("BackAcc1") == 0 ? 0F : (_moveFlag.get("BackAcc1") == 0 ? 0F : 1F));
            live2DModel.setPartsOpacity("PARTS_BACK_ACC1_OFF", _ava.get("BackAcc1") == 0 ? 0F : (_moveFlag.get("BackAcc1") == 0 ? 1F : 0F));

            live2DModel.setPartsOpacity("PARTS_BACK_ACC2", _ava.get("BackAcc2") == 0 ? 0F : (_moveFlag.get("BackAcc2") == 0 ? 0F : 1F));
            live2DModel.setPartsOpacity("PARTS_BACK_ACC2_OFF", _ava.get("BackAcc2") == 0 ? 0F : (_moveFlag.get("BackAcc2") == 0 ? 1F : 0F));

            // 変更時に頬の描画を初期化する
            _cheek1 = 0;
            _cheek2 = 0;
            live2DModel.setPartsOpacity("PARTS_SHY_001", _cheek1 == 0 ? 0F : 1F);
            live2DModel.setPartsOpacity("PARTS_SWEAT", _cheek2 == 0 ? 0F : 1F);

            // エフェクトは出現時には非表示にする
            for (int j = 0; j < ADD_EFFECT_NUM; j++) {
                String id = ADD_EFFECT_PREFIX + j;
                if (live2DModel.getPartsDataIndex(id) >= 0) {
                    live2DModel.setPartsOpacity(id, 0F);
                }
            }

        }
    }

    /**
     * Restarts the chosen emotion from index 0. On a model with effect parts, when the first
     * entry's fifth field is missing or 0 and its motion is not 1, the stored list gains a
     * "1:1:1:0" head. Example: {"5:0:1:0"} becomes {"1:1:1:0","5:0:1:0"}. Because the stored list
     * now starts with motion 1, a later call does not add a second head.
     */
    public void playMotion(int no) {
        if (live2DModel != null) {
            live2DModel.setPartsOpacity("PARTS_SHY_001", _cheek1 == 0 ? 0F : 1F);
            live2DModel.setPartsOpacity("PARTS_SWEAT", _cheek2 == 0 ? 0F : 1F);
        }
        _emotionType = no;
        _emotionProgress = 0;

        int cnt = 0;
        if (live2DModel != null) {
            for (int j = 0; j < ADD_EFFECT_NUM; j++) {
                String id = ADD_EFFECT_PREFIX + j;
                if (live2DModel.getPartsDataIndex(id) >= 0) {
                    cnt++;
                }
            }
        }

        boolean flg = false;
        if (cnt > 0 && _emotionList != null && _emotionList.get(_emotionType) != null) {
            String[] motions = _emotionList.get(_emotionType);
            String info = motions[0];
            String[] fields = info.trim().split(":");
            int kind = Integer.parseInt(fields[0]);
            if (fields.length >= 5 && Integer.parseInt(fields[4]) == 0 || fields.length < 5) {
                if (1 != kind) {
                    flg = false;
                    String head[] = { "1:1:1:0" };
                    String withHead[] = new String[motions.length + 1];
                    System.arraycopy(head, 0, withHead, 0, head.length);
                    System.arraycopy(motions, 0, withHead, head.length, motions.length);
                    _emotionList.setValueAt(_emotionList.indexOfKey(_emotionType), withHead);
                }
            } else {
                // A nonzero fifth field plays the emotion without fades.
                flg = true;
            }
        }

        if (_emotionList != null) {
            String motions[] = _emotionList.get(_emotionType);
            if (motions != null) {
                setMotion(motions[_emotionProgress], flg);
            }
        }
    }

    /**
     * 表情モーションを設定します
     */
    public void setMotion(String data, boolean isFadeEffect) {

        // Fields are the motion number, loop (0 loops), eye blink (1 enables it) and an optional
        // no-fade flag (1 zeroes fades). At least three fields are needed, and the motion table
        // must already be loaded.
        String[] fields = data.split(":");
        if (Integer.parseInt(fields[2]) == 1) {
            if (_eyeBlink == null) {
                _eyeBlink = new EyeBlinkMotion();
            }
        } else {
            if (_eyeBlink != null) {
                _eyeBlink = null;
            }

        }

        // A motion number missing from the table leaves the current motion and effect parts
        // unchanged, apart from the blink setting above.
        int key = Integer.parseInt(fields[0]);
        if (_motionList.get(key) != null) {
            if (live2DModel != null) {
                float opacity = 1F;

                // Motion 1 hides the effect parts, and any other motion shows them.
                if (1 == key) {
                    opacity = 0F;
                }

                for (int j = 0; j < ADD_EFFECT_NUM; j++) {
                    String id = ADD_EFFECT_PREFIX + j;
                    if (live2DModel.getPartsDataIndex(id) >= 0) {
                        live2DModel.setPartsOpacity(id, opacity);
                    }
                }
            }

            // A fresh motion object is parsed from the stored bytes on every call.
            Live2DMotion mtn = Live2DMotion.loadMotion(_motionList.get(key));
            mtn.setLoop(Integer.parseInt(fields[1]) == 0);
            try {
                if (fields.length >= 4) {
                    int no = Integer.parseInt(fields[3]);
                    if (no == 1) {
                        mtn.setFadeIn(0);
                        mtn.setFadeOut(0);
                    }
                }
            } catch (NumberFormatException e) {
            }

            if (isFadeEffect) {
                mtn.setFadeIn(0);
                mtn.setFadeOut(0);
            }

            if (motionManager == null) {
                motionManager = new MotionQueueManager();
            }

            // onDrawFrame polls this queue with isFinished to move to the next entry.
            motionManager.startMotion(mtn, false);

        }
    }

    /**
     * Builds a query for each textureList entry and queues a request only when it differs from the
     * one last sent for that set number. Example: entry 6 with Hair=2, Skin=1, light off and cache
     * key "a" gives "type=6&key1=2&key2=1&flg1=&ckey=a&nochache_live2d=..." and [Pose:%04d] with
     * Pose=7 gives "0007".
     */
    public void changeParts() {
        String placeholder;

        String query;
        String keyFormat[];

        // 表示情報の登録
        Pattern p = Pattern.compile("\\[(.*?)\\]");
        for (int index = 0; index < textureList.length; index++) {

            boolean bIgnore = false;
            String entry[] = textureList[index].split(",");
            query = entry[1];

            // Each replacement changes the query, so the matcher is rebuilt on it; the loop ends
            // when no bracketed placeholder remains.
            for (Matcher matcher = p.matcher(query); matcher.find(); matcher = p.matcher(query)) {
                placeholder = matcher.group();
                keyFormat = placeholder.substring(1, placeholder.length() - 1).split(":");

                if (keyFormat[0].equals("light")) {
                    query = query.replace(placeholder, _imgLightState ? "_s" : "");
                } else if (keyFormat[0].equals("ckey")) {
                    query = query.replace(placeholder, _avaCacheKey.get(index) != null ? _avaCacheKey.get(index) : "");
                } else {

                    // Any part value of 0 in an entry drops the whole entry, so no request is made
                    // for that set number.
                    if (_ava.get(keyFormat[0]) == 0) {
                        bIgnore = true;
                    }

                    String str = String.format(keyFormat[1], _ava.get(keyFormat[0]));
                    // Face gets an extra "_" suffix with FaceEx when FaceEx is nonzero and
                    // differs, for example Face=3 and FaceEx=5 give "3_5".
                    if (keyFormat[0] != null && "Face".equals(keyFormat[0])) {
                        if (_ava.get("FaceEx") != null) {
                            if (_ava.get("FaceEx") != 0) {
                                if (!_ava.get("Face").equals(_ava.get("FaceEx"))) {
                                    str += "_" + String.format(keyFormat[1], _ava.get("FaceEx"));
                                }
                            }
                        }
                    } else {
                        // Only entry 11 swaps Hair for HairEx, when HairEx is nonzero and differs
                        // from Hair.
                        if (index == 11) {
                            if (keyFormat[0] != null && "Hair".equals(keyFormat[0])) {
                                if (_ava.get("HairEx") != null) {
                                    if (_ava.get("HairEx") != 0) {
                                        if (!_ava.get("Hair").equals(_ava.get("HairEx"))) {
                                            str = String.format(keyFormat[1], _ava.get("HairEx"));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    query = query.replace(placeholder, str);
                }
            }

            if (bIgnore == false) {
                query += "&nochache_live2d=" + _nochacheLive2d;

                // Compared by set number so an unchanged part is not downloaded or uploaded again.
                String sNowCacheKey = _keep.get(Integer.parseInt(entry[0]));
                if ((sNowCacheKey == null) || (sNowCacheKey.compareTo(query) != 0)) {
                    _keep.put(Integer.parseInt(entry[0]), query);
                    // The raw avatar data goes in as key5 ahead of the built query on every URL.
                    query = String.format("https://%s/img/php/live2d/app_get_resouce2.php?key5=%s&" + "%s", "resource-server.example", _avatarData, query);
                    _requestList.add(new String[] { entry[0], query });
                }
            }
        }
    }

    /**
     * Reads the whole stream into a buffer that grows by 1 MiB steps and returns an exact-size
     * copy. An empty stream or a read error returns null. The stream is not closed here, so
     * callers close it.
     */
    public byte[] convert(InputStream is) {

        byte[] r = null;

        try {
            byte[] tmp = new byte[1024 * 1024];
            byte[] buf = new byte[1024 * 1024];

            BufferedInputStream in = new BufferedInputStream(is);

            int sum = 0;
            while (true) {
                int len = in.read(tmp);
                if (len <= 0) {
                    break;
                }

                while (buf.length < sum + len) {
                    buf = Arrays.copyOf(buf, buf.length + 1024 * 1024);
                }
                System.arraycopy(tmp, 0, buf, sum, len);

                sum += len;
            }

            if (sum > 0) {
                byte[] b = new byte[sum];
                System.arraycopy(buf, 0, b, 0, sum);
                r = b;
            }
        } catch (Exception e) {
        }

        return r;
    }

}
