/*
 * Writes debug and error lines to the Android log under one fixed tag; String.valueOf turns a null
 * message into the text "null" instead of failing.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.util.Log;

/**
 * The app's log, under one tag.
 */
public class LogUtil
{
	private static final String TAG = "Nizikano";

	public static void d( String msg )
	{
		Log.d( TAG, String.valueOf( msg ) );
	}

	public static void e( String msg )
	{
		Log.e( TAG, String.valueOf( msg ) );
	}

	public static void e( Throwable e )
	{
		Log.e( TAG, String.valueOf( e ), e );
	}
}
