package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.ne.obbelor.fcm.FcmHelper;

/**
 * メイン画面: the game page in a WebView over the Live2D view. The page's live2d:// and sound://
 * URLs drive the view and the sounds, and javascript: callbacks answer the page.
 */
public class Nizikano extends Activity
{
	private static WebView _webview;
	private static BGMMng _bgmMng;
	private static SEMng _seMng;
	private static VoiceMng _voiceMng;
	// テキストダウンロード状態 (0: not running)
	private static volatile int _dlState = 0;

	private Live2dGLSurfaceView _live2dView;

	public static WebView getWebview()
	{
		return _webview;
	}

	public static BGMMng getBGMMng()
	{
		return _bgmMng;
	}

	public static SEMng getSEMng()
	{
		return _seMng;
	}

	public static VoiceMng getVoiceMng()
	{
		return _voiceMng;
	}

	public static void resetDlState()
	{
		_dlState = 0;
	}

	public static int getDlState()
	{
		return _dlState;
	}

	/**
	 * Package-private, so callers outside this package cannot set it; DownloadService sets 1 when
	 * the text download starts and 0 once every file is done, and resetDlState is the public way
	 * back to 0.
	 */
	static void setDlState( int state )
	{
		_dlState = state;
	}

	/**
	 * The game server's base URL: the "ServerUrl" setting, else the string resource.
	 */
	public static String getServerUrl( Context context )
	{
		// A saved "ServerUrl" value overrides the built-in resource; the tests' Host.start writes
		// it so the app talks to a local test server.
		return PreferenceManager.getDefaultSharedPreferences( context )
				.getString( "ServerUrl", context.getString( R.string.server_url ) );
	}

	/**
	 * The WebView's user agent, then the app's own mark, then the given suffix.
	 */
	public static String UserAgent( Context context, String suffix )
	{
		// If the package lookup fails the version stays empty, so the result ends in the package
		// name, then "/", then the suffix; a null versionName would appear as the text "null"
		// through string concatenation.
		String version = "";
		try
		{
			version = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			LogUtil.e( e );
		}
		return WebSettings.getDefaultUserAgent( context ) + " " + context.getPackageName() + "/" + version + suffix;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		setContentView( R.layout.nizikano );

		_bgmMng = new BGMMng( this );
		_seMng = new SEMng( this );
		// VoiceMng runs its callbacks on this activity's UI thread.
		_voiceMng = new VoiceMng( this );

		// One user agent is shared by the Live2D view's downloads, the WebView and the push
		// registration, so the server sees the same string from all three.
		String userAgent = UserAgent( this, "" );
		_live2dView = findViewById( R.id.live2dView );
		_live2dView.setDelegate( this );
		_live2dView.setUserAgent( userAgent );

		_webview = findViewById( R.id.webView );
		_webview.getSettings().setJavaScriptEnabled( true );
		_webview.getSettings().setUserAgentString( userAgent );
		_webview.setWebViewClient( new PageClient() );
		// 0: new game, 1: take over
		_webview.loadUrl( getServerUrl( this ) + "/app/game.php?hikitsugi=" + Title._nextStart );

		// Registers for push messages with the sender id from resources, posting to push_reg.php
		// with the same user agent.
		new FcmHelper( this ).transmission( getString( R.string.fcm_sender_id ), getServerUrl( this ) + "/app/push_reg.php", userAgent );
	}

	@Override
	protected void onPause()
	{
		_live2dView.onPause();
		_live2dView.subPause();
		_bgmMng.stopSound();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_live2dView.onResume();
		// The Live2D side work is restarted only when the view's state is not 0; a state of 0
		// leaves it stopped after onPause's subPause.
		if( _live2dView.getState() != 0 )
		{
			_live2dView.subResume();
		}
		_bgmMng.playSound();
	}

	@Override
	protected void onDestroy()
	{
		// Stops all three players so nothing keeps sounding after the screen is gone; the static
		// managers stay until the next onCreate replaces them.
		_bgmMng.stopSound();
		_seMng.stopSound();
		_voiceMng.stopMultiSound();
		super.onDestroy();
	}

	public void live2dStartLoad()
	{
		callback( "callbackLive2dStartLoad" );
	}

	public void live2d_End()
	{
		callback( "callbackLive2dEnd" );
	}

	public void live2d_PreloadEnd()
	{
		callback( "callbackLive2dPreloadEnd" );
	}

	public void live2d_SwitchMrexEnd()
	{
		callback( "callbackLive2dSwitchMrexEnd" );
	}

	// Called from background, main and GL threads; the WebView is touched on the UI thread only.
	private void callback( final String function )
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// A javascript: URL runs the named page function with no arguments, such as
				// callbackLive2dEnd().
				_webview.loadUrl( "javascript:" + function + "()" );
			}
		} );
	}

	/**
	 * Runs the page's commands; other URLs load as usual.
	 */
	private class PageClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			Uri uri = Uri.parse( url );
			// getHost is null for a URL without an authority; String.valueOf makes that "null",
			// which reaches the default branch instead of making the string switch throw.
			String host = String.valueOf( uri.getHost() );
			if( "live2d".equals( uri.getScheme() ) )
			{
				switch( host )
				{
					case "load":        _live2dView.load( uri ); break;
					case "change":      _live2dView.change( uri ); break;
					case "preload":     _live2dView.preload( uri ); break;
					case "motion":      _live2dView.motion( uri ); break;
					case "state":       _live2dView.switchState( uri ); break;
					case "cache":       _live2dView.cache( uri ); break;
					case "switch_pose": _live2dView.switchPose(); break;
					default:            LogUtil.e( "unknown command " + url ); break;
				}
				// Returning true stops the WebView from trying to load the command URL itself.
				return true;
			}
			if( "sound".equals( uri.getScheme() ) )
			{
				switch( host )
				{
					case "bgm":        _bgmMng.playSound( uri.getQueryParameter( "name" ), true ); break;
					case "bgm_stop":   _bgmMng.stopSound(); break;
					case "se":         _seMng.playSound( uri.getQueryParameter( "name" ), false ); break;
					// Looping is on only when the query value is exactly "1"; a missing value
					// gives false.
					case "voice":      _voiceMng.playMultiSound( uri.getQueryParameter( "file" ), "1".equals( uri.getQueryParameter( "loop" ) ) ); break;
					case "voice_stop": _voiceMng.stopMultiSound(); break;
					case "volume":
						new VolChange( Nizikano.this ).volChange( Integer.parseInt( uri.getQueryParameter( "title" ) ),
								"1".equals( uri.getQueryParameter( "voice" ) ) );
						break;
					default:           LogUtil.e( "unknown command " + url ); break;
				}
				return true;
			}
			// false lets the WebView load every other URL, such as the game pages, itself.
			return false;
		}
	}
}
