package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.util.SparseArray;

import org.json.JSONObject;

import jp.live2d.android.Live2DModelAndroid;

/**
 * One entry of Live2dGLSurfaceView's model map: the model, its texture names, the data the server
 * sent, the URL last loaded per resource id, and the expression and motion lists of one pose.
 */
public class Live2dGLData
{
	public Live2DModelAndroid live2DModel;
	public int[] texs = new int[22];
	public JSONObject live2dData = new JSONObject();
	public SparseArray<String> keep = new SparseArray<>();
	public SparseArray<String[]> emotionList;
	public SparseArray<byte[]> motionList;
}
