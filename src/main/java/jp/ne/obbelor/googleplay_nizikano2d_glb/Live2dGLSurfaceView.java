/*
 * Loads a Live2D model, its textures and its expression/motion data from a server, and renders and
 * animates it on an OpenGL surface. A non-preload change() sets a wait state and starts
 * AsyncHttpRequest, which posts the query to the server and merges the JSON reply into _live2dMap
 * slot 0. It then fetches each listed resource through a disk cache indexed by the resource-list
 * file, and workResource routes each one by ID to a texture upload, the model or a motion pack.
 * When the task finishes it applies part opacities, starts expression 1, notifies the activity and
 * clears the wait state so onDrawFrame starts drawing. A Timer asks for a frame about every 33 ms.
 * Each time a motion finishes, onDrawFrame moves to the next entry of the current expression
 * sequence. The UI thread, the AsyncTask worker, the GL thread and the timer thread all share the
 * fields without locking.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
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
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.live2d.android.Live2DModelAndroid;
import jp.live2d.android.UtOpenGL;
import jp.live2d.motion.EyeBlinkMotion;
import jp.live2d.motion.Live2DMotion;
import jp.live2d.motion.MotionQueueManager;
import jp.live2d.util.UtSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own renderer, so the GL thread calls onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame on this same object whose fields the loaders and public methods change.
 */
public class Live2dGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    /*-------------------- 定数 --------------------*/
    static final String PATH_RESOURCE_LIST = "/files/live2d/resourceList.v2";
    /**
     * Older resource-list files that the constructor deletes if they still exist.
     */
    static final String PATH_RESOURCE_LIST_BEFORE[] = new String[]{"/files/live2d/resourceList"};
    /**
     * Together with MY_VIEWHEIGHT this sets the aspect ratio that glViewSetting fits the viewport
     * to, and it is also the smallest model canvas width for which a projection is set at all.
     */
    static private final int MY_VIEWWIDTH = 320;
    static private final int MY_VIEWHEIGHT = 427;

    // モデル管理クラス
    private final ArrayList<Live2dGLData> _live2dMap;

    /**
     * Outcome of the last non-preload load. It stays null until the first load ends, and
     * onDrawFrame draws nothing while it is FAILURE.
     */
    enum LOAD_RESULT {
        SUCCESS,
        FAILURE
    }

    /*-------------------- 状態 --------------------*/
    //状態
    private Activity _app = null;
    /**
     * GL handle taken from the latest renderer callback. glViewSetting and TextureUpload do
     * nothing while it is null.
     */
    private GL10 _gl;
    /**
     * Exists only while the current motion entry's third field is 1, and is applied each frame
     * only when live2dData.param.EYEBLINK is 1.
     */
    private EyeBlinkMotion _eyeBlink;
    /**
     * Becomes WAIT when a non-preload change() starts and NONE in AsyncHttpRequest.onPostExecute.
     * Because the initial value is null, which is not NONE, onDrawFrame draws nothing before the
     * first load completes.
     */
    private SCHEDULE_STATE _schedule_state;
    /**
     * Recreated on every surface creation, which discards any queued motions. setMotion does
     * nothing while it is null.
     */
    private MotionQueueManager _motionManager;
    /**
     * Set to 1 by a reset load, and otherwise only read and written through getPage and setPage.
     */
    private int _page;

    /**
     * Index into the entry array of the current expression type. playMotion resets it to 0, and
     * onDrawFrame increments it each time a motion finishes.
     */
    private int _emotionProgress;
    /**
     * Key into the active pose slot's emotionList. Type 1 is the starting value and the fallback
     * when a sequence ends.
     */
    private int _emotionType;

    // avatarタイプ
    private int _avatarType;

    //通信中のUserAgent
    private String _userAgent;

    /*-------------------- 状態（変更が発生するもの） --------------------*/
    //描画状態
    private int _enable;
    //ロード状態
    private LOAD_RESULT _loadResult;
    /**
     * Non-null exactly while the render timer is scheduled, which lets subResume and subPause be
     * called repeatedly.
     */
    private Timer _timerRender;

    // Viewのサイズ
    private int _deviceWidth;
    /**
     * Set by onSurfaceChanged. While either is 0, glViewSetting leaves the viewport untouched.
     */
    private int _deviceHeight;

    // マルチExpression
    private int _mrexPose;
    /**
     * _mrexPose picks which _live2dMap slot (0 or 1) supplies emotionList and motionList.
     * _mrexPoseTo is the slot that onDrawFrame switches to once a motion ends.
     */
    private int _mrexPoseTo;

    /**
     * Expression type saved by switchPose. A pose switch in onDrawFrame happens only while this is
     * nonzero.
     */
    private int _backUpExpression;

    // マルチExpression事前ロード完了フラグ
    private boolean _finishPreload;

    /*-------------------- private --------------------*/
    //状態
    enum SCHEDULE_STATE {
        /**
         * NONE lets onDrawFrame draw and WAIT blocks it; these are the only two states.
         */
        NONE,
        WAIT
    }

    /**
     * Parts PARTS_EFFECT_0 through PARTS_EFFECT_21 are probed on the model, and texture slots 0
     * through 21 exist in texs.
     */
    static private final int ADD_EFFECT_NUM = 22;
    static private final int TEXTURE_NUM = 22;
    static private final String ADD_EFFECT_PREFIX = "PARTS_EFFECT_";

    /*---------------------------------------------------------------------------*/
    /*--------------------------------初期化-----------------------------------*/
    /*---------------------------------------------------------------------------*/

    public Live2dGLSurfaceView(Context ctx, AttributeSet atr) {
        // Sets up the renderer, two pose slots, the restored enable state and the render timer,
        // and removes the old resource lists.
        super(ctx, atr);

        // 変数の初期化
        _live2dMap = new ArrayList<>();
        // setRenderer has to come before setRenderMode on a GLSurfaceView. With
        // RENDERMODE_WHEN_DIRTY a frame is drawn only on requestRender, which the timer in
        // subResume supplies.
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Slot 0 holds the model, the textures and live2dData, and is also pose 0. Slot 1 is pose
        // 1, so pose numbers index this list directly.
        _live2dMap.add(new Live2dGLData());
        _live2dMap.add(new Live2dGLData());

        // Restores the value last written by saveState, or 0 when state.txt cannot be read.
        this._enable = loadState();

        this._userAgent = "";

        this._emotionProgress = 0;
        this._emotionType = 1;
        this._deviceWidth = 0;
        this._deviceHeight = 0;

        this._mrexPose = 0;
        this._mrexPoseTo = 0;

        this._backUpExpression = 0;

        this._finishPreload = false;


        // 旧形式のリソースリストを削除
        try {
            // Files listed in PATH_RESOURCE_LIST_BEFORE are deleted. A failure is only logged, so
            // construction always continues.
            String dataDir = this.getContext().getApplicationInfo().dataDir;
            for (String item : PATH_RESOURCE_LIST_BEFORE) {
                File file = new File(dataDir + item);
                if( file.exists() ) {
                    file.delete();
                }
            }
        }
        catch( Exception e ) {
            LogUtil.e( e.getMessage() );
        }

        // 描画タイマー開始
        subResume();
    }

    /*---------------------------------------------------------------------------*/
    /*------------------------------Renderer------------------------------------*/
    /*---------------------------------------------------------------------------*/

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Keeps the handle from the latest callback, so the later uploads and viewport calls use
        // the current context.
        if (gl != this._gl) {
            this._gl = gl;
        }

        // Clearing the model makes onDrawFrame return early until workResource loads a model
        // again. The fresh MotionQueueManager starts with no queued motions.
        _live2dMap.get(0).live2DModel = null;

        // モーションの設定
        this._motionManager = new MotionQueueManager();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        // The stored size is what glViewSetting fits the model into.
        if (gl != this._gl) {
            this._gl = gl;
        }

        // A width or height of 0 keeps glViewSetting from changing the viewport.
        this._deviceWidth = width;
        this._deviceHeight = height;


        glViewSetting();
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // Set when the running motion has ended in this frame. At the end of the frame it allows a
        // pending pose switch.
        boolean finish_flg = false;

        try {
            if (gl == this._gl) {
                // OK
            }
            else {
                this._gl = gl;
            }

            // Applied on every frame because the model's canvas width is only known after a model
            // has loaded.
            glViewSetting();

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // The screen is cleared before the early returns below, so frames that are waiting or
            // have failed show only the clear colour.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            gl.glEnable(GL10.GL_BLEND);
            // Blending with GL_ONE and GL_ONE_MINUS_SRC_ALPHA treats the texture colours as
            // premultiplied by alpha.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_CULL_FACE);

            if (_loadResult == LOAD_RESULT.FAILURE) {
                return;
            }

            if (this._schedule_state != SCHEDULE_STATE.NONE) {
                return;
            }

            if (_live2dMap.get(0).live2DModel == null) {
                return;
            }

            this._motionManager.updateParam(_live2dMap.get(0).live2DModel);

            // When the motion ends, the sequence moves to the next entry of the current expression
            // type.
            if(this._motionManager.isFinished()) {

                finish_flg = true;
                this._emotionProgress++;

                // Counts how many PARTS_EFFECT_n parts the model has. A nonzero count changes the
                // restart index and turns off fading.
                int effect_parts_cnt = 0;

                if(_live2dMap.get(0).live2DModel != null) {
                    for(int add_cnt = 0; add_cnt < ADD_EFFECT_NUM; add_cnt++) {
                        String disp_parts_str = ADD_EFFECT_PREFIX + add_cnt;
                        int parts_idx = _live2dMap.get(0).live2DModel.getPartsDataIndex(disp_parts_str);
                        if(parts_idx < 0) {
                            // パーツが存在しない
                        } else {
                            effect_parts_cnt++;
                        }
                    }
                }

                if(_live2dMap.get(this._mrexPose).emotionList != null) {
                    // Example: type 3 maps to two entries, so progress goes 0, 1, 2. At 2 it falls
                    // back to type 1, with progress 1 if the model has effect parts and 0
                    // otherwise. If type 1 has no list either, no new motion is started.
                    String emotionArray[] = _live2dMap.get(this._mrexPose).emotionList.get(this._emotionType);

                    // Past the end of the list, or with no list for the current type, the
                    // expression falls back to type 1. With effect parts the restart is at index
                    // 1, which skips the entry at index 0.
                    if(emotionArray == null || _emotionProgress >= emotionArray.length) {
                        this._emotionType = 1;
                        emotionArray = _live2dMap.get(this._mrexPose).emotionList.get(this._emotionType);

                        if(0 != effect_parts_cnt) {
                            this._emotionProgress = 1;
                        } else {
                            this._emotionProgress = 0;
                        }

                    }

                    boolean fadein_immediate;

                    // When effect parts exist, each next motion starts without fade-in or
                    // fade-out.
                    if(effect_parts_cnt > 0)
                        fadein_immediate = true;
                    else
                        fadein_immediate = false;

                    if(emotionArray != null) {
                        setMotion(emotionArray[this._emotionProgress], fadein_immediate);
                    }
                }
            }

            try {
                // Unless param.BUST is present and nonzero, PARAM_BUST is forced to 0 on every
                // frame, overriding whatever the motion set.
                JSONObject param =(JSONObject) _live2dMap.get(0).live2dData.get("param");

                if(!param.isNull("BUST") && param.getInt("BUST")!=0) {
                }
                else {
                    _live2dMap.get(0).live2DModel.setParamFloat("PARAM_BUST", 0);
                }
            } catch (JSONException e) {
                LogUtil.e( e.getMessage() );
            }

            try {
                JSONObject param =(JSONObject) _live2dMap.get(0).live2dData.get("param");

                // LIP animates the mouth: t equals milliseconds divided by 50, so a = 0.5 +
                // 0.5·sin(t) moves between 0 and 1 about every 314 ms (2π·50).
                if(!param.isNull("LIP") && param.getInt("LIP")!=0) {
                    long timeMSec = UtSystem.getUserTimeMSec();
                    double t = (timeMSec / 100.0 ) * 2.0 ;

                    float a = (float)(0.5 + 0.5 * Math.sin(t));

                    _live2dMap.get(0).live2DModel.setParamFloat( "PARAM_MOUTH_OPEN_Y" ,a);
                }
            } catch (JSONException e) {
                LogUtil.e( e.getMessage() );
            }

            // The model gets the current GL handle before update and draw use it.
            _live2dMap.get(0).live2DModel.setGL(gl);

            try {
                // 瞬き
                JSONObject param =(JSONObject) _live2dMap.get(0).live2dData.get("param");

                // Blinking is applied only when EYEBLINK is exactly 1 and the current motion entry
                // created an EyeBlinkMotion.
                if (param != null) {
                    if (!param.isNull("EYEBLINK")) {
                        int bParam = param.getInt("EYEBLINK");
                        if (bParam == 1) {
                            // 瞬き処理
                            if (_eyeBlink != null) {
                                _eyeBlink.setParam(_live2dMap.get(0).live2DModel);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtil.e( e.getMessage() );
            }

            try {

                // update folds the parameters set above into the model before draw renders it.
                _live2dMap.get(0).live2DModel.update();
                _live2dMap.get(0).live2DModel.draw();

                // A pose switch waits until a motion has finished, the target differs, switchPose
                // has saved a nonzero expression, and a preload has completed. It then restarts at
                // expression type 1 and tells the activity.
                if(finish_flg == true && _mrexPoseTo != _mrexPose && _backUpExpression != 0 && _finishPreload == true) {	//マルチExpression ポーズ切替
                    this._mrexPose = _mrexPoseTo;
                    this._emotionType = 1;
                    if (this._app != null) {
                        ((Nizikano)this._app).live2d_SwitchMrexEnd();
                    }
                }

            } catch (Exception e) {
                LogUtil.e( e.getMessage() );
                // Any failure in update or draw stops the render timer, so no more frames are
                // requested until subResume runs again.
                subPause();
            }
        } catch (Exception e) {
        }

    }

    //描画開始
    public void subResume() {
        // Only one timer is ever running. A second call while it runs does nothing.
        if (_timerRender == null) {
            _timerRender = new Timer();
            _timerRender.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's own thread, first at once and then every 33 ms.
                    // requestRender only schedules a frame on the GL thread.
                    requestRender();
                }
            }, 0, 33); // 33msec = 約30fps
        }
    }

    /**
     * Fits the model canvas into a 320:427 area of the view, with margins left and right when the
     * view is wider, and sets an orthographic projection measured in canvas units.
     */
    private void glViewSetting(){

        if (_gl != null && _deviceWidth!=0 && _deviceHeight!=0) {
            //glViewSetting

            float model_width = 0.0f;
            int w;
            int h;
            int start_x = 0;

            if(_live2dMap.get(0).live2DModel != null) {
                model_width = _live2dMap.get(0).live2DModel.getCanvasWidth();
            }

            // With no model the width stays 0, so this also returns before any model has loaded
            // and leaves the previous viewport in place.
            if(model_width  < MY_VIEWWIDTH) {
                //設定値なし
                return;
            }

            w = _deviceWidth;
            h = _deviceHeight;

            // Integer arithmetic. Example: for a 2000×1920 view, ww = 1920·320/427 = 1438, so
            // start_x = (2000−1438)/2 = 281 and w = 1438. For 1080×1920, w is below ww and the
            // full width is used.
            int ww = h * MY_VIEWWIDTH / MY_VIEWHEIGHT;
            if(w >= ww) {
                //左右に余白
                start_x = (w - ww) / 2;
                w = ww;
            }

            _gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            _gl.glViewport(start_x, 0, w, h);

            _gl.glMatrixMode(GL10.GL_PROJECTION);
            _gl.glLoadIdentity();

            // The y axis runs downward from 0 at the top to model_width·h/w at the bottom, so
            // canvas units stay square. Example: a canvas 1280 wide in a 1080×1920 viewport gives
            // a bottom of about 2275.6.
            _gl.glOrthof(
                    0.0f,
                    model_width + 0.0f,
                    model_width * h / w,
                    0.0f,
                    0.5f,
                    -0.5f);

        }
    }

    //描画終了
    public void subPause(){
        // Cancelling and clearing the reference lets a later subResume start a fresh timer.
        if (_timerRender != null) {
            _timerRender.cancel();
            _timerRender = null;
        }
    }

    /*---------------------------------------------------------------------------*/
    /*---------------------------public Method------------------------------------*/
    /*---------------------------------------------------------------------------*/
    public void setDelegate(Activity app){
        // The callbacks cast this activity to Nizikano, so any other Activity type throws
        // ClassCastException when they fire.
        this._app = app;
    }

    //ロード
    public void load(Uri uri){
        //パラメータで読み込み
        change(uri,true);
    }

    /**
     * Loads without resetting the page or pose fields.
     */
    public void change(Uri uri){
        change(uri,false);
    }

    /**
     * Clears the completion flag first. AsyncHttpRequest sets it back only when every resource of
     * the preload succeeded, and switchPose refuses to run until then.
     */
    public void preload(Uri uri){
        this._finishPreload = false;

        change(uri,false,true);
    }

    /*
      モデル変更（上半身・全身同時）
      reset ＝ page=1
    */
    public void change(Uri uri, boolean reset){
        // Loads for display, not as a preload, so drawing pauses until the load ends.
        change(uri,reset,false);
    }

    // ポーズをスワップ
    public void switchPose() {

        // Without a completed preload the other pose slot may have no motion data, so the swap is
        // not started.
        if(this._finishPreload == false){
            return;
        }

        // The saved type must be nonzero for onDrawFrame to carry out the switch.
        this._backUpExpression = this._emotionType;


        // Toggles between slots 0 and 1: |0−1| = 1 and |1−1| = 0.
        this._mrexPoseTo = Math.abs(this._mrexPose-1);

        // Starts expression 98 through motion(). The slot actually changes in onDrawFrame once a
        // motion has finished.
        Uri uri = Uri.parse("live2d://motion?number=98");
        motion(uri);
    }


    /*
      モデル変更（上半身・全身同時）
      reset ＝ page=1
    */
    public void change(Uri uri, boolean reset, boolean preload){

        // A non-numeric state value throws NumberFormatException to the caller before any loading
        // starts.
        String state = uri.getQueryParameter("state");

        if (state != null && state.length() > 0) {
            this._avatarType = Integer.parseInt(state);
        }


        String mrexPose;
        String preloadMrexPose;

        // A preload leaves drawing running, because it fills the other pose slot and not the one
        // on screen.
        if (preload == false){
            //読み込みステータス変更
            this._schedule_state = SCHEDULE_STATE.WAIT;
        }

        // A reset sets page 1 and, when mrex_pose differs from preload_mrex_pose, switches the
        // displayed pose at once.
        if (reset){
            this._page = 1;

            //変更の場合はポーズ切替のフラグtoをここで設定
            mrexPose = uri.getQueryParameter("mrex_pose");
            preloadMrexPose = uri.getQueryParameter("preload_mrex_pose");

            // 同じポーズがきたらほっとく
            if(Objects.equals(mrexPose, preloadMrexPose) == false){
                this._mrexPose = Integer.parseInt(uri.getQueryParameter("mrex_pose"));
                this._mrexPoseTo = this._mrexPose;
            }
        }


        // ASyncTask でリソース取得開始
        Live2dGLSurfaceView.AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest();

        // The task needs the preload flag and the target slot before execute, because
        // doInBackground reads both.
        asyncHttpRequest.setPreload(preload);

        // A preload fills the slot named by preload_mrex_pose, and a normal load fills the one
        // named by mrex_pose. Both fall back to the current pose.
        if(preload == true){
            preloadMrexPose = uri.getQueryParameter("preload_mrex_pose");
            if(preloadMrexPose != null){
                asyncHttpRequest.setMREXPose(Integer.parseInt(preloadMrexPose));
            } else {
                asyncHttpRequest.setMREXPose(this._mrexPose);
            }
        } else {
            mrexPose = uri.getQueryParameter("mrex_pose");
            if(mrexPose != null){
                asyncHttpRequest.setMREXPose(Integer.parseInt(mrexPose));
            } else {
                asyncHttpRequest.setMREXPose(this._mrexPose);
            }
        }


        // The raw query string becomes the POST body after doInBackground prefixes it with "&".
        // Example: "a=1&b=2" is sent as "&a=1&b=2".
        asyncHttpRequest.execute(uri.getQuery());
    }

    /**
     * Trims the disk cache to the size given, if any, and forgets the remembered URLs of slot 0,
     * so the next load fetches every slot-0 resource again.
     */
    public void cache(Uri uri){
        String data = uri.getQueryParameter("size");
        if(data != null) {
            setResourceCacheSize(Integer.parseInt(data));
        }
        this._live2dMap.get(0).keep.clear();
    }

    //バイナリ変換
    private byte[] convert(InputStream in){
        byte[] ret = null;
        try{
            byte[] result = new byte[1048576];
            byte[] buf = new byte[1048576];
            BufferedInputStream bi = new BufferedInputStream(in);
            int size = 0;
            int totalLen = 0;
            while((size = bi.read(result)) > 0){
                //容量不足なら再設定(1MB)
                while(!(buf.length >= totalLen + size)){
                    buf = Arrays.copyOf(buf, buf.length + 1048576);
                }
                //連結
                System.arraycopy(result, 0, buf, totalLen, size);
                totalLen += size;
            }
            if(totalLen > 0){
                //ドンピシャなサイズに調整
                ret = new byte[totalLen];
                System.arraycopy(buf, 0, ret, 0, totalLen);
            }
        }catch(Exception e){
            //無視
        }
        return ret;
    }

    //異常系は無視(無表情)JSON分析完了時
    public void changeEnd(){
        //パーツ変更
        //無視($keep[0] === null)
        if (this._live2dMap.get(0).live2DModel == null){
            return;
        }

        try {
            //無視($live2dData["parts"] === null)
            if (this._live2dMap.get(0).live2dData.isNull( "parts")) {
                return;
            }

            JSONObject parts = (JSONObject)this._live2dMap.get(0).live2dData.get("parts");
            //無視($live2dData["parts"]["opacity"] === null)
            if (parts.isNull( "opacity")) {
                return;
            }

            //パーツを透過状態（不透明度）に変える
            JSONObject opacity = parts.getJSONObject("opacity");
            for(Iterator<String> i = opacity.keys();i.hasNext();){
                String partID = i.next();
                //無視($opacity[$partID] === null)
                if (opacity.isNull( partID)) {
                    continue;
                }

                String val = opacity.getString(partID);
                if(this._live2dMap.get(0).live2DModel.getPartsDataIndex( partID) < 0) {
                    // パーツIDをもとにインデックス値を取得。存在しないIDの場合は-1が返る。
                } else {
                    // Values are parsed as integers, so "1" shows a part and "0" hides it. A
                    // non-integer value ends the loop through the catch, but the effect parts are
                    // still reset.
                    this._live2dMap.get(0).live2DModel.setPartsOpacity( partID,  Integer.valueOf(val) );
                }
            }
        } catch (Exception e) {
            LogUtil.e( e.getMessage() );
        }

        // エフェクトパーツもリセットで透明にしておく
        for(int add_cnt = 0; add_cnt < Live2dGLSurfaceView.ADD_EFFECT_NUM; add_cnt++) {
            String disp_parts_str = Live2dGLSurfaceView.ADD_EFFECT_PREFIX + add_cnt;
            int parts_idx = this._live2dMap.get(0).live2DModel.getPartsDataIndex(disp_parts_str);
            if (parts_idx < 0) {
                // パーツが存在しない
            } else {
                this._live2dMap.get(0).live2DModel.setPartsOpacity( disp_parts_str,  0);
            }
        }

    }


    //キャッシュサイズ設定
    private void setResourceCacheSize(final int maxBytes){
        int total = 0;

        String dataDir = this.getContext().getApplicationInfo().dataDir;

        File dir = new File(dataDir+"/files/live2d/resource");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                LogUtil.e( "failed mkdirs");
            }
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        ArrayList<File> fileList = new ArrayList<>(Arrays.asList(files));

        //更新日付が新しい順にソート
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File obj1, File obj2) {
                //比較
                return Long.valueOf(obj2.lastModified()).compareTo(obj1.lastModified());
            }
        });

        //上限分キャッシュ残して削除
        for(File file : fileList){
            // The total counts deleted files too, so once the limit is passed every older file
            // goes. connectResourceListOrganize then drops their entries from the list.
            total += file.length();
            if(total > maxBytes){
                if(!file.delete()){
                    LogUtil.e("failed delete");
                }
            }
        }

        // リソースリストから削除済みファイルを除外
        connectResourceListOrganize();
    }

    // リソースリストの整理
    private void connectResourceListOrganize(){

        // Removes from the resource list every URL whose cached file no longer exists. Keys are
        // removed from a second parsed copy while the first is iterated.
        String dataDir = this.getContext().getApplicationInfo().dataDir;
        File file = new File(dataDir + PATH_RESOURCE_LIST);
        try {

            if(file.exists()){
                FileInputStream in = new FileInputStream(file.getAbsoluteFile());
                byte[] buff = this.convert(in);
                in.close();
                String work_string = new String(buff, "UTF-8");

                JSONObject work_json = null;				//あればチェックの元になるjsonを
                // The same text is parsed twice, so removing keys from work_json leaves the
                // iteration over json intact.
                JSONObject json = new JSONObject(work_string);

                work_json = new JSONObject(work_string);	//ファイルが有る

                // Key別で存在チェック
                for (Iterator<String> i = json.keys(); i.hasNext(); ) {
                    // キーの取得
                    String key  = i.next();
                    String savePath;

                    //キーに対する値を取得
                    savePath = json.getString(key);
                    String imagePath = dataDir + "/files/live2d/resource/" + savePath;

                    File target_file = new File(imagePath);

                    if(target_file.exists()){	//ファイルがあれば何もしない
                    } else {
                        //ファイルがなければ、JSONからデータを削除しないといけない
                        work_json.remove(key);
                    }
                }

                //resourcelist書き込み
                FileOutputStream out = new FileOutputStream(file.getAbsoluteFile());
                out.write(work_json.toString().getBytes());
                out.close();
            }

        }

        catch(Exception e){
            // If the list cannot be read, parsed or written, it is deleted. Later lookups then
            // start from an empty list and assign new file names.
            LogUtil.e(e);
            if(file.exists()){
                file.delete();
            }
        }
    }

    // URLに対応する保存ファイル名を「resourceList」から取得する
    private String connectResourceSavePath(String url){
        if("".equals(url)){
            return "";
        }

        String dataDir = this.getContext().getApplicationInfo().dataDir;
        // The fresh name is chosen in advance and is returned even if the list update below fails.
        String retPath = UUID.randomUUID().toString();
        File file = new File(dataDir + PATH_RESOURCE_LIST);
        try {
            FileInputStream in;
            FileOutputStream out;
            byte[] buff;
            String work_string;
            JSONObject json = new JSONObject();
            if(file.exists()){
                //ファイルパスの読み込み
                in = new FileInputStream(file.getAbsoluteFile());
                buff = this.convert(in);
                in.close();
                work_string = new String(buff, "UTF-8");
                json = new JSONObject(work_string);
                //キーにURLを用いて、なければ新しいファイル名を登録
                if(json.isNull( url)){
                    json.put(url, retPath);
                } else {
                    String savedPath = json.getString(url);

                    String imagePath = dataDir + "/files/live2d/resource/" + savedPath;

                    File target_file = new File(imagePath);
                    // A stored name is kept only while its file exists. Example: a URL whose file
                    // was trimmed from the cache is mapped to a new UUID, and the resource is
                    // downloaded again.
                    if (target_file.exists()) {
                        retPath = savedPath;
                    } else {
                        //キーを今の乱数で作り直し
                        json.put(url, retPath);
                    }
                }
            } else {
                json.put(url, retPath);
            }

            //resourcelist書き込み
            out = new FileOutputStream(file.getAbsoluteFile());
            out.write(json.toString().getBytes());
            out.close();
        }

        catch(Exception e){
            LogUtil.e(e);
            if(file.exists()){
                file.delete();
            }
        }

        // After a failure the list file is deleted, but the fresh name is still returned, so a
        // download can still be saved under it.
        return retPath;
    }

    /**
     * TIMEOUT comes from any socket error during the download. MISS means the transparent
     * placeholder could not be read.
     */
    enum CONNECT_STATE {
        SUCCESS,
        TIMEOUT,
        MISS
    }

    //リソース通信
    protected CONNECT_STATE connectResource(int resourceID, String url, int loadMrexPose, boolean preload){
        byte[] buffer = null;
        InputStream in;
        FileOutputStream out;
        boolean timeout = false;
        String dataDir = this.getContext().getApplicationInfo().dataDir;
        // This timestamp is written onto cache hits, so setResourceCacheSize treats them as
        // recently used.
        long time = System.currentTimeMillis();

        //resourceディレクトリ
        File dir = new File(dataDir+"/files/live2d/resource");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                LogUtil.e( "failed mkdirs");
            }
        }

        String jsonData = this.connectResourceSavePath(url);

        // An empty URL skips both cache and network, and workResource receives null.
        if("".equals(jsonData) == false) {
            //ファイル読み込み
            File file = new File(dataDir+"/files/live2d/resource/"+jsonData);
            if(file.exists()){
                try{
                    in = new FileInputStream(file.getAbsoluteFile());
                    buffer = this.convert(in);
                    in.close();
                } catch(Exception e){
                    e.printStackTrace();
                }
                // Renews the file's age on every read, so files in use survive cache trimming.
                if(file.setLastModified(time) == false) {
                    LogUtil.e( "failed setLastModified");
                }
            } else
            //通信
            {

                buffer = null;
                try{
                    //通信
                    HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
                    con.setRequestMethod("GET");
                    con.setRequestProperty("User-Agent", this._userAgent);
                    con.setReadTimeout(60000);//１分
                    con.connect();
                    if(con.getResponseCode() == HttpURLConnection.HTTP_OK){ //成功時

                        in = con.getInputStream();
                        buffer = this.convert(in);
                        in.close();

                        //判別できない形式のデータは使わない
                        if(buffer != null && "UNKNOWN".equals(ImageType.getFormat(buffer).toString())){
                            buffer = null;
                        }

                        if(buffer != null){
                            //ファイルがすでに存在してたら上書き
                            //ないなら作成
                            out = new FileOutputStream(file.getAbsoluteFile());
                            out.write(buffer);
                            out.close();
                        }
                    }

                }
                catch(SocketTimeoutException e){
                    timeout = true;
                }
                catch(SocketException e){
                    timeout = true;
                }
                catch(Exception e){
                    LogUtil.e( e);
                }
            }
        }

        //コネクションタイムアウト
        if(timeout){
            return CONNECT_STATE.TIMEOUT;
        }

        return this.workResource(resourceID, buffer, loadMrexPose, preload);
    }

    //リソース操作
    protected CONNECT_STATE workResource(int resourceID, byte[] buffer , int loadMrexPose, boolean preload){
        byte[] pngBuff;
        //モデル処理
        CONNECT_STATE state = CONNECT_STATE.SUCCESS;
        // The ID is used directly as an index into texs by TextureUpload, so texture keys have to
        // stay below TEXTURE_NUM.
        if(resourceID < 1000){
            //テクスチャー
            if(buffer == null){
                //透明画像読み込み
                try {
                    // A missing texture is replaced by the bundled transparent_dot.png asset. If
                    // that asset fails to load, MISS is returned and a null buffer is still
                    // queued.
                    InputStream ins = this.getContext().getAssets().open("transparent_dot.png");
                    pngBuff = this.convert(ins);
                }catch(Exception e){
                    pngBuff = null;
                    state = CONNECT_STATE.MISS;
                }
            } else {
                pngBuff = buffer;
            }
            // GL calls need the GL thread's current context, so the upload is queued there and not
            // run on this worker thread.
            this.queueEvent(new TextureUpload(resourceID, pngBuff, loadMrexPose, preload));
        }
        else if (resourceID < 2000) {
            // A null buffer keeps the previous model. A new model is given every texture already
            // uploaded, and textures that arrive later are bound by TextureUpload.
            if (buffer != null) {
                _live2dMap.get(0).live2DModel = Live2DModelAndroid.loadModel(buffer);
                for (int i = 0, l = TEXTURE_NUM; i < l; i++) {
                    if(_live2dMap.get(0).texs[i] != 0) {
                        _live2dMap.get(0).live2DModel.setTexture(i, _live2dMap.get(0).texs[i]);
                    }
                }
            }
        }
        else {
            // The expression map is replaced even when the buffer is null, which leaves this slot
            // with no expressions.
            _live2dMap.get(loadMrexPose).emotionList = new SparseArray<>();
            if(buffer != null){
                // 形式: ヘッダサイズ#モーション数#名前,サイズ#名前,サイズ#...データ
                String temp_file=new String(buffer);
                int headerSize;
                int motionCount;
                int dataStartIndex;
                int dataOffset;
                int motionStartIndex;
                int motionSizeIndex;
                String emotionJSON;
                HashMap<String, String> mtnDataMap;
                String[] motion_st;

                // Offsets and sizes count characters of the decoded string. Example:
                // "13#2#emo,7#m1,3#" followed by data gives headerSize 13, so data starts 13
                // characters after the first '#', at index 16. emo takes characters 16 to 22 as
                // the expression JSON, and m1 takes 23 to 25.
                motionSizeIndex=temp_file.indexOf("#",0);
                headerSize=Integer.parseInt(temp_file.substring(0,motionSizeIndex));

                motionStartIndex=motionSizeIndex+1;
                dataStartIndex=headerSize+motionStartIndex;
                motionSizeIndex=temp_file.indexOf("#",motionStartIndex);

                motionCount=Integer.parseInt(temp_file.substring(motionStartIndex,motionSizeIndex));

                motionStartIndex=motionSizeIndex+1;

                mtnDataMap=new HashMap<>();
                motionSizeIndex=temp_file.indexOf("#",motionStartIndex);
                motion_st=temp_file.substring(motionStartIndex,motionSizeIndex).split(",");   //名前,サイズ
                motionStartIndex=motionSizeIndex+1;

                // 先頭のデータは表情JSON
                emotionJSON = temp_file.substring(dataStartIndex,Integer.parseInt(motion_st[1])+dataStartIndex);
                dataOffset = Integer.parseInt(motion_st[1]);

                // Entry 0 was the expression JSON, so the remaining motionCount−1 entries are
                // sliced one after another from the data area under their names.
                for(int i=1;i<motionCount;i++){
                    motionSizeIndex=temp_file.indexOf("#",motionStartIndex);
                    motion_st=temp_file.substring(motionStartIndex,motionSizeIndex).split(",");   //名前,サイズ
                    int start = dataStartIndex+dataOffset;
                    mtnDataMap.put(motion_st[0],temp_file.substring(start,start+Integer.parseInt(motion_st[1])));
                    dataOffset += Integer.parseInt(motion_st[1]);
                    motionStartIndex=motionSizeIndex+1;
                }

                try {
                    JSONObject emotion_temp = new JSONObject(emotionJSON);
                    JSONObject motion_temp;

                    // "emotion" maps numeric expression types to arrays of entry strings in the
                    // number:loop:blink:fade form that setMotion parses.
                    JSONObject tg_emotion = emotion_temp.getJSONObject("emotion");
                    for(Iterator<String> i = tg_emotion.keys();i.hasNext();){
                        // JSON配列を成形
                        String key = i.next();
                        JSONArray a = tg_emotion.getJSONArray(key);
                        ArrayList<String> list = new ArrayList<>();
                        for(int ii = 0; ii < a.length(); ii++) {
                            list.add(a.getString(ii));
                        }
                        String[] n = list.toArray(new String[]{});
                        _live2dMap.get(loadMrexPose).emotionList.put(Integer.parseInt(key), n);
                    }
                    // A motion list is built only after the expression JSON has parsed. If parsing
                    // fails earlier, the slot keeps its old motion list.
                    _live2dMap.get(loadMrexPose).motionList = new SparseArray<>();
                    motion_temp = emotion_temp.getJSONObject("motion");

                    // motionListの作成
                    String motion_data;
                    // Each numeric key of "motion" takes the data sliced under the same name in
                    // the header. Keys without data are skipped, so setMotion ignores those
                    // numbers.
                    for(Iterator<String> i = motion_temp.keys();i.hasNext();){
                        String key = i.next();
                        motion_data =  mtnDataMap.get(key);
                        // Mapに存在しない場合は飛ばす
                        if (motion_data == null) {
                            continue;
                        }
                        byte[] n = motion_data.getBytes();
                        _live2dMap.get(loadMrexPose).motionList.put(Integer.parseInt(key), n);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
        return state;
    }

    //POST通信
    protected byte[] connectPost(String url, String serialize){
        byte[] buffer = null;
        try{
            final HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("User-Agent", this._userAgent);
            con.setReadTimeout(60000);//１分
            con.connect();

            OutputStream out = null;
            try{
                out = con.getOutputStream();
                // A failed write is logged and the response code is still read.
                out.write(serialize.getBytes("UTF-8"));
                out.flush();
            }
            catch(IOException e2){
                LogUtil.e(e2);
            } finally {
                if (out != null) {
                    out.close();
                }
            }

            if(con.getResponseCode() == HttpURLConnection.HTTP_OK){ //成功時

                InputStream in = con.getInputStream();
                buffer = this.convert(in);
                in.close();
            }

        }
        catch(SocketTimeoutException e){
            LogUtil.e(e);
        }
        catch(SocketException e){
            LogUtil.e(e);
        }
        catch(Exception e){
            LogUtil.e(e);
        }

        return buffer;
    }

    /*---------------------------------------------------------------------------*/
    /*---------------------------Live2Dイベント処理-------------------------------*/
    /*---------------------------------------------------------------------------*/
    //モーション変更
    public void playMotion(int type){
        this.playMotion(type, false);
    }

    //モーション変更
    public void playMotion(int type, boolean immediate){

        int effect_parts_cnt = 0;

        this._emotionType = type;
        this._emotionProgress = 0;

        if(_live2dMap.get(0).live2DModel != null) {
            for(int add_cnt = 0; add_cnt < Live2dGLSurfaceView.ADD_EFFECT_NUM; add_cnt++) {
                String disp_parts_str = Live2dGLSurfaceView.ADD_EFFECT_PREFIX + add_cnt;
                int parts_idx = _live2dMap.get(0).live2DModel.getPartsDataIndex(disp_parts_str);
                if(parts_idx < 0) {
                    // パーツが存在しない
                } else {
                    effect_parts_cnt++;
                }
            }
        }

        // An expression missing from the pose's list (or a list that never loaded) is left to the
        // null checks below.
        if(effect_parts_cnt > 0 && _live2dMap.get(this._mrexPose).emotionList != null
                && _live2dMap.get(this._mrexPose).emotionList.get(this._emotionType) != null) {
            int  motion_num;

            String[] emotionArray = this._live2dMap.get(this._mrexPose).emotionList.get(this._emotionType);
            // Entries split on ':' into motion number, loop, blink and fade, with an optional
            // fifth field.
            String[] emotion = emotionArray[0].trim().split(":");

            motion_num =  Integer.parseInt(emotion[0]);

            // With no fifth field, or a fifth field of 0, a sequence not already starting with
            // motion 1 gets "1:1:1:0" put in front. Example: ["5:1:1:0"] becomes
            // ["1:1:1:0","5:1:1:0"], and later calls see motion 1 first and add nothing.
            if(emotion.length < 5 || Integer.parseInt(emotion[4]) == 0) {
                if(1 != motion_num) {
                    // 先頭にモーション1を追加
                    String tmp_work[];
                    tmp_work = new String[1];
                    tmp_work[0] = "1:1:1:0";
                    String start_time_emotionArray[] = new String[emotionArray.length + tmp_work.length];

                    System.arraycopy(tmp_work, 0, start_time_emotionArray, 0       , tmp_work.length);
                    System.arraycopy(emotionArray, 0, start_time_emotionArray, tmp_work.length, emotionArray.length);

                    // The longer array replaces the stored one under the same key, so the change
                    // stays for later plays and for onDrawFrame.
                    this._live2dMap.get(this._mrexPose).emotionList.setValueAt(this._live2dMap.get(this._mrexPose).emotionList.indexOfKey(this._emotionType), start_time_emotionArray);
                }
            } else {
                // A nonzero fifth field keeps the sequence as it is but starts the first motion
                // without fading.
                immediate = true;//5番目の値が0以外ならフェードなしで再生
            }
        }

        if(_live2dMap.get(this._mrexPose).emotionList != null) {
            String[] emotionArray = _live2dMap.get(this._mrexPose).emotionList.get(this._emotionType);
            if(emotionArray != null){


                // The progress is 0 here, so this plays the first entry, which may be the added
                // motion 1.
                setMotion(emotionArray[this._emotionProgress], immediate);
            }
        }
    }

    /**
     * モーションオブジェクトを作成してモーションマネージャーに登録
     * @param emotionText モーション番号:ループ:瞬き:フェード の形式の文字列
     */
    public void setMotion(String emotionText, boolean fadein_immediate){

        // Returns quietly before the surface exists or before the active pose slot has motion
        // data.
        if (emotionText == null || _live2dMap.get(this._mrexPose).motionList == null || this._motionManager == null){
            return;
        }

        //■文字列を分解
        //insert_format例　100:1:1:1
        String[] parse = emotionText.split(":");

        //■瞬きのあるモーションのあとに瞬きのフラグ立て
        if(Integer.parseInt(parse[2])==1) {
            // The same blink object is kept across entries whose blink field stays 1. Any other
            // value removes it, and blinking stops.
            if(this._eyeBlink==null) {
                this._eyeBlink = new EyeBlinkMotion();
            }
        } else {
            if(this._eyeBlink != null) {
                this._eyeBlink = null;
            }
        }

        //■モーションを取得
        int motion_num = Integer.parseInt(parse[0]);
        // A motion number missing from the slot's motion list changes only the blink state.
        if(this._live2dMap.get(this._mrexPose).motionList.get(motion_num) != null){

            //追加エフェクト処理（モーション1では非表示）
            if(_live2dMap.get(0).live2DModel != null) {
                float set_value = 1.0F;
                // Motion 1 hides every effect part and any other motion shows them.
                if(1 == motion_num) {
                    set_value = 0.0F;
                }
                for(int add_cnt = 0; add_cnt < Live2dGLSurfaceView.ADD_EFFECT_NUM; add_cnt++) {
                    String disp_parts_str = Live2dGLSurfaceView.ADD_EFFECT_PREFIX + add_cnt;
                    int parts_idx = _live2dMap.get(0).live2DModel.getPartsDataIndex(disp_parts_str);
                    if(parts_idx < 0) {
                        // パーツが存在しない
                    } else {
                        _live2dMap.get(0).live2DModel.setPartsOpacity( disp_parts_str,  set_value);
                    }
                }
            }

            //■モーションをモーションクラスに追加
            Live2DMotion motion = Live2DMotion.loadMotion(_live2dMap.get(this._mrexPose).motionList.get(motion_num));
            if(motion == null) {
                return;
            }

            //■ループフラグを設定（0でループ）
            if(Integer.parseInt(parse[1])==0) {
                motion.setLoop(true);
            } else {
                motion.setLoop(false);
            }

            //フェード指定が1ならフェードなし
            if(parse.length >= 4) {
                try {
                    if((Integer.parseInt(parse[3]) == 1)) {
                        motion.setFadeIn(0);
                        motion.setFadeOut(0);
                    }
                } catch (NumberFormatException e) {
                    LogUtil.e(e);
                }
            }

            // The caller's immediate flag also removes both fades, whatever the entry says. The
            // motion is then handed to the manager.
            if(fadein_immediate) {
                motion.setFadeIn(0);
                motion.setFadeOut(0);
            }

            //■モーションフラグを設定
            _motionManager.startMotion(motion,false);

        }

    }

    //自分の情報を更新
    public void setUserAgent(String ua){
        // Sent as the User-Agent header on both the GET and the POST requests.
        this._userAgent = ua;
    }

    public int getPage(){
        return this._page;
    }
    public void setPage(int page){
        this._page = page;
    }


    public int getAvatarType(){
        return this._avatarType;
    }
    /**
     * Returns the enable flag from state.txt or switchState, where 0 means the render timer is
     * stopped.
     */
    public int getState(){
        return this._enable;
    }
    /**
     * Null until the first non-preload load completes.
     */
    public LOAD_RESULT getLoadResult(){
        return this._loadResult;
    }

/**
 * モーションを設定
 * @param uri live2d://motion?number=12&cheek_1=1&cheek_2=0&lip=1
 */

    public void motion(Uri uri){
        // motion
        String motion = uri.getQueryParameter("number");
        if(motion == null){
            motion = uri.getQueryParameter("motion");
        }
        if(motion != null){
            int number = Integer.parseInt(motion);
            playMotion(number);//_emotionTypeにセットし、_emotionProgressを０にする。
        }

        // パーツ・パラメータの追加設定
        boolean add_json_flg = false;
        JSONObject json_data = new JSONObject();
        JSONObject json_param = new JSONObject();

        JSONObject json_parts = new JSONObject();
        JSONObject json_parts_opa = new JSONObject();

        String disp_parts_str;

        // cheek_1 and cheek_2 become opacity values for PARTS_SHY_001 and PARTS_SWEAT. changeEnd
        // applies parts.opacity and runs when AsyncHttpRequest finishes.
        String cheek1 = uri.getQueryParameter("cheek_1");
        if(cheek1 != null) {
            disp_parts_str = "PARTS_SHY_001";

            try {
                json_parts_opa.put(disp_parts_str, Integer.parseInt(cheek1) );
                add_json_flg = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String cheek2 = uri.getQueryParameter("cheek_2");
        if(cheek2 != null) {
            disp_parts_str = "PARTS_SWEAT";

            try {
                json_parts_opa.put(disp_parts_str, Integer.parseInt(cheek2) );
                add_json_flg = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String lip = uri.getQueryParameter("lip");
        if(lip != null) {
            try {
                json_param.put("LIP", Integer.parseInt(lip) );
                add_json_flg = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only parameters that were given end up in the patch, so absent ones keep their earlier
        // values after the merge.
        if (add_json_flg == true) {
            try {
                if (json_param.length() > 0) {
                    json_data.put("param", json_param);
                }
                if (json_parts_opa.length() > 0) {
                    json_parts.put("opacity", json_parts_opa);
                    json_data.put("parts", json_parts);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json_data.length() > 0) {
                if (_live2dMap.get(0).live2dData != null) {
                    // Nested objects are merged key by key, so a new LIP value leaves other param
                    // keys such as BUST or EYEBLINK in place.
                    _live2dMap.get(0).live2dData = merge(new JSONObject[]{_live2dMap.get(0).live2dData, json_data});
                } else {
                    _live2dMap.get(0).live2dData = json_data;
                }
            }

            LogUtil.d("_live2dData:" + _live2dMap.get(0).live2dData.toString());
        }
    }

/*
  状態変更
  color_state = uri.getQueryParameter("img_light_state")
  enable = uri.getQueryParameter("state")
 */
    public void switchState(Uri uri){
        String color = uri.getQueryParameter("img_light_state");
        if(color != null){
            boolean color_data = (Integer.parseInt(color) != 0);
            try {
                _live2dMap.get(0).live2dData.put("img_light_state", color_data);
            } catch (JSONException e) {
                LogUtil.e( e);
            }
        }
        String enable = uri.getQueryParameter("state");
        // The raw string is persisted, so loadState restores it on the next construction.
        this._enable = Integer.parseInt(enable);
        this.saveState(enable);
        if(this.getState() == 0){
            this.subPause();
        } else {
            this.subResume();
        }
    }

    /**
     * Creates files/live2d if needed and overwrites state.txt with exactly the given text.
     * Failures are only logged.
     */
    public void saveState(String data){
        try{
            //live2dディレクトリ
            String dataDir = this.getContext().getApplicationInfo().dataDir;
            File dir = new File(dataDir+"/files/live2d");
            if(!dir.exists()) {
                if(!dir.mkdirs()) {
                    LogUtil.e("failed mkdirs");
                }
            }

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(this.getContext().getApplicationInfo().dataDir + "/files/live2d/state.txt"));
            out.write(data.getBytes());
            out.close();
        } catch(Exception e){
            LogUtil.e(e);
        }
    }

    /**
     * Reads up to 1024 characters of state.txt and parses them as an integer. A missing file, an
     * empty file (read returns −1) or text that is not a bare integer, including one with
     * whitespace, gives 0.
     */
    public int loadState(){
        int state = 0;
        try{

            FileInputStream fis = new FileInputStream(this.getContext().getApplicationInfo().dataDir + "/files/live2d/state.txt");

            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            char[] cBuf = new char[1024];
            int nCBufLen = br.read(cBuf);

            char[] cVal = new char[nCBufLen];
            System.arraycopy(cBuf, 0, cVal, 0, nCBufLen);
            state = Integer.parseInt(new String(cVal));

            br.close();

        } catch(Exception e) {
            // 読み込めない場合は0

        }
        return state;
    }

    /*---------------------------------------------------------------------------*/
    /*-------------------------------通信----------------------------------------*/
    /*---------------------------------------------------------------------------*/

    class TextureUpload implements Runnable {
        int _setNo;
        byte[] _buffer;
        boolean _isPreload;
        int _loadMrexPose;

        TextureUpload(int setNo, byte[] buffer, int loadMrexPose, boolean preload) {
            _setNo = setNo;
            _buffer = buffer;
            _loadMrexPose = loadMrexPose;
            _isPreload = preload;
        }
        @Override
        public void run() {
            // Without a GL handle the upload is skipped and the slot keeps its old ID.
            if (Live2dGLSurfaceView.this._gl == null) {
                return;
            }
            int texId = _live2dMap.get(0).texs[_setNo];
            // テクスチャ破棄
            if (texId != 0){
                //他のスロットで使われていなければ破棄
                int cnt = 0;
                // Counts how many slots hold the same ID. Example: if slots 3 and 5 both hold ID
                // 7, cnt is 2 and the texture is not deleted.
                for(int i=0;i<TEXTURE_NUM;i++) {
                    if(texId == _live2dMap.get(0).texs[i]){
                        cnt++;
                    }
                }

                if(cnt == 1) {
                    Live2dGLSurfaceView.this._gl.glDeleteTextures(1, new int[]{texId}, 0);
                }
            }

            // テクスチャ生成
            if (_buffer != null){
                ByteArrayInputStream bais = new ByteArrayInputStream(_buffer);
                texId = UtOpenGL.loadTexture(Live2dGLSurfaceView.this._gl, bais, true);
                if (_live2dMap.get(0).live2DModel != null){
                    _live2dMap.get(0).live2DModel.setTexture(_setNo, texId);
                }
            }
            // The slot keeps the ID even when no model exists yet, so workResource can bind it
            // when the model loads.
            _live2dMap.get(0).texs[_setNo] = texId;
        }
    }

    /**
     * One load: onPreExecute on the UI thread, doInBackground on a worker thread that fetches the
     * JSON and every changed resource, and onPostExecute back on the UI thread. The preload flag
     * and pose slot must be set before execute.
     */
    class AsyncHttpRequest extends AsyncTask<String, Void, Integer> {
        protected boolean _preload = false;
        protected int _loadMREXPose = 0;

        public void setPreload(boolean b){
            this._preload = b;
        }
        public void setMREXPose(int i){
            this._loadMREXPose = i;
        }
        @Override
        protected void onPreExecute(){
            // Only non-preload loads tell the activity that loading has started.
            if (Live2dGLSurfaceView.this._app != null && this._preload==false){
                ((Nizikano)Live2dGLSurfaceView.this._app).live2dStartLoad();
            }
        }
        @Override
        protected void onPostExecute(Integer result){

            // パーツの不透明度を設定
            Live2dGLSurfaceView.this.changeEnd();
            // プレロード以外でポーズ指定がある場合はフェードなし
            boolean fadein_immediate;
            if(_preload==false && this._loadMREXPose > 0) {
                fadein_immediate = true;
            } else {
                fadein_immediate = false;
            }
            // Expression 1 is played from the displayed pose slot, whichever slot was loaded. A
            // non-preload load to a pose above 0 starts it without fading.
            Live2dGLSurfaceView.this.playMotion(1, fadein_immediate);


            if (Live2dGLSurfaceView.this._app != null) {
                if(_preload){
                    ((Nizikano)Live2dGLSurfaceView.this._app).live2d_PreloadEnd();
                } else {
                    ((Nizikano)Live2dGLSurfaceView.this._app).live2d_End();
                }
            }

            // 読み込みステータス変更
            Live2dGLSurfaceView.this._schedule_state = SCHEDULE_STATE.NONE;

        }

        @Override
        protected Integer doInBackground(String... params) {

            // The query is prefixed with "&", and empty strings are skipped.
            StringBuilder sb = new StringBuilder();
            for(String str : params) {
                if (!"".equals(str)) {
                    sb.append("&");
                    sb.append(str);
                }
            }
            // Runs synchronously on this worker thread, so live2dData already holds the merged
            // reply when the paths are read below.
            Live2dGLSurfaceView.this.live2dData_connect(sb.toString(), _loadMREXPose, false);

            // 通信エラー
            boolean error = false;

            try {
                // path.texture maps numeric IDs to URLs. The model URL is added under 1000 and the
                // motion URL under 3000, but only when a texture map exists, and that map receives
                // them.
                if( Live2dGLSurfaceView.this._live2dMap.get(0).live2dData.isNull( "path")) {
                } else {
                    JSONObject path = (JSONObject) Live2dGLSurfaceView.this._live2dMap.get(0).live2dData.get("path");
                    JSONObject textures = null;

                    if (!path.isNull("texture")) {
                        textures = (JSONObject) path.get("texture");

                        if (!path.isNull("moc")) {
                            textures.put("1000", path.getString("moc"));
                        }
                        if (!path.isNull("mtn")) {
                            textures.put("3000", path.getString("mtn"));
                        }
                    }

                    if (textures != null) {
                        for (Iterator<String> i = textures.keys(); i.hasNext(); ) {
                            // キーの取得
                            String key = i.next();
                            //キーに対する値を取得
                            String image = textures.getString(key);

                            int No = Integer.valueOf(key);
                            // IDs below 2000 remember their URL in slot 0, and motion packs in the
                            // slot being loaded.
                            int poseNo = (No < 2000) ? (0) : (this._loadMREXPose);

                            String keepData = Live2dGLSurfaceView.this._live2dMap.get(poseNo).keep.get(No);
                            // A resource is fetched only when its URL differs from the one
                            // remembered for this ID. Example: two loads with the same model URL
                            // fetch it only once.
                            if (keepData == null || keepData.compareTo(image) != 0) {
                                Live2dGLSurfaceView.this._live2dMap.get(poseNo).keep.put(No, image);

                                Live2dGLSurfaceView.CONNECT_STATE state = Live2dGLSurfaceView.this.connectResource(No, image, this._loadMREXPose, this._preload);
                                // A failure does not stop the loop. The remaining resources are
                                // still fetched.
                                if (state != Live2dGLSurfaceView.CONNECT_STATE.SUCCESS) {
                                    error = true;
                                }
                            }
                        }

                    }
                }

            } catch (JSONException e) {
                LogUtil.e( "JSONException(" + e + ")");
            } catch (Exception e) {
                LogUtil.e( "Exception(" + e + ")");
                e.printStackTrace();
            }

            // A failed preload does not change _loadResult. Both remembered URL maps are cleared,
            // so the next load fetches every resource again.
            if (error){
                if(this._preload == false){
                    Live2dGLSurfaceView.this._loadResult = LOAD_RESULT.FAILURE;
                }

                //置き換わる対象だから再通信
                Live2dGLSurfaceView.this._live2dMap.get(0).keep.clear();
                Live2dGLSurfaceView.this._live2dMap.get(this._loadMREXPose).keep.clear();
            } else {
                // プリロードとそれ以外で分ける
                if(this._preload == true){
                    // The preload flag is set only when every resource succeeded, which is the
                    // condition switchPose waits for.
                    Live2dGLSurfaceView.this._finishPreload = true;
                } else {
                    Live2dGLSurfaceView.this._loadResult = LOAD_RESULT.SUCCESS;
                }
            }

            //キャッシュサイズ調整
            Live2dGLSurfaceView.this.setResourceCacheSize(50 * 1024 * 1024);//50MB
            return null;
        }
    }

    /**
     * Fetches the JSON either in a separate AsyncTask or on the calling thread. AsyncHttpRequest
     * uses the synchronous path because it reads the result right afterwards.
     */
    void live2dData_connect(final String param, int loadMrexPose, boolean async){
        //通信実行
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                live2dData_connectInner( param, loadMrexPose );
            }
        };


        if(async) {
            Live2dDataConnectClass c = new Live2dDataConnectClass();
            c.setLoadMREXPose(loadMrexPose);
            c.execute(param);
        } else {
            runnable.run();
        }
    }

    /**
     * Does the same fetch as the synchronous path on its own worker thread and ignores the result.
     */
    public class Live2dDataConnectClass extends AsyncTask<String, Void, String> {
        private int _loadMREXPose;

        Live2dDataConnectClass() {
        }

        public void setLoadMREXPose(int i) {
            this._loadMREXPose = i;
        }

        @Override
        protected String doInBackground(String... params) {

            // Builds the same "&"-prefixed body as AsyncHttpRequest.doInBackground.
            StringBuilder sb = new StringBuilder();
            for(String str : params) {
                if( "".equals(str) ) {
                    continue;
                }
                sb.append("&");
                sb.append(str);
            }
            live2dData_connectInner( sb.toString(),this._loadMREXPose);

            return "";
        }

        @Override
        public void onPostExecute(String result){
        }
    }

    /**
     * POSTs to the app_data.php endpoint under the server URL from Nizikano.getServerUrl. The
     * reply is merged over the existing live2dData, so keys missing from the reply keep their old
     * values. A null or unparsable reply leaves the data unchanged.
     */
    void live2dData_connectInner( String param, int loadMREXPose ){
        byte[] buffer = this.connectPost(Nizikano.getServerUrl(getContext()) + "/img/php/live2d/app_data.php", param);
        JSONObject result = null;
        if(buffer == null){
            LogUtil.e("buffer == null");
        } else {
            try {
                //byte配列をUTF-8文字列に変換してJSON解析
                String temp = new String(buffer, "UTF-8");

                result = new JSONObject(temp);

                if (_live2dMap.get(0).live2dData != null) {
                    _live2dMap.get(0).live2dData = merge(new JSONObject[]{_live2dMap.get(0).live2dData, result});
                } else {
                    _live2dMap.get(0).live2dData = result;
                }

            } catch (UnsupportedEncodingException e) {
                LogUtil.e("UnsupportedEncodingException(" + e + ")");
            } catch (JSONException e) {
                LogUtil.e("JSONException(" + e + ")");
            } catch (Exception e) {
                LogUtil.e("Exception(" + e + ")");
            }
        }
    }


    /** json object をマージする */
    public static JSONObject merge(final JSONObject[] aJsonObjectArray) {
        JSONObject wJsonObject = new JSONObject();
        for ( final JSONObject wJsonObject2 : aJsonObjectArray ) {
            // names() is null for an object with no keys, so empty objects add nothing.
            if ( wJsonObject2.names() != null ) {
                for ( final String wName : toStringArrayList(wJsonObject2.names()) ) {
                    try {
                        Object wSrcObject = wJsonObject2.get( wName );
                        if ( wJsonObject.has(wName) && (wJsonObject2.get(wName) instanceof JSONObject) ) {
                            wSrcObject = merge( new JSONObject[]{(JSONObject)wJsonObject.get(wName), (JSONObject)wJsonObject2.get(wName)} );
                        }
                        wJsonObject.put( wName, wSrcObject );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return wJsonObject;
    }

    /**
     * Converts each element to a string. Elements that fail to convert are logged and left out.
     */
    public static ArrayList<String> toStringArrayList(final JSONArray aJsonArray) {

        ArrayList<String> vArrayList = new ArrayList<String>();
        for ( int i = 0; i < aJsonArray.length(); i ++ ) {
            try {
                vArrayList.add(aJsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return vArrayList;

    }


}
