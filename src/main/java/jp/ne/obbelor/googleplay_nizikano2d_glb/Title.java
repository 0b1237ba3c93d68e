/*
 * Shows a start screen that first asks DownloadService for a version check and, by the reply,
 * plays the title sounds, jumps to Nizikano for maintenance, or asks the user to update. Each
 * request is a started-service Intent with one extra ("ver", "text" or "fb-login"). Each reply
 * arrives as a "DOWNLOAD_PROGRESS_ACTION" broadcast to the inner receiver registered just before
 * the request. A tap after the title voice, or a completed Facebook login, starts the text
 * download, whose progress drives AnimeView; when it ends, Nizikano opens by itself or after a tap
 * in the view's next area. Flags shared by touch, receivers and lifecycle callbacks keep each
 * stage from starting twice.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Random;

public class Title extends Activity
{

	static {
		// Runs once when the class loads, before any Title instance exists.
		System.loadLibrary("Exe");
	}
    private static final String TAG = Title.class.getSimpleName();
    public static int _nextStart = 0;					// 0:最初から開始,1:引き継ぎで開始
	/**
	 * Set in onCreate and set again by facebookCheck before the login request.
	 */
	public static String _userAgent = null;				// User-Agent

    /**
     * Bound for rand.nextInt(VOICE_MAX_NUM) + 1, so the voice resource is one of title_1 to
     * title_6.
     */
    private final int VOICE_MAX_NUM = 6;				// VOICEの最大数
	
	/**
	 * Compared, ignoring case, with the first comma field of the version reply;
	 * VER_CHECK_FLG_ERROR is also the default when the reply is missing or has no comma.
	 */
	private final String VER_CHECK_FLG_MAINTE = "2";	// メンテナンス
	private final String VER_CHECK_FLG_ERROR = "99";

	private ProgressDialog _progressDialog;				// バージョンチェック中の表示
	/**
	 * Last "now" count from the text download, turned into a percentage against "total".
	 */
	private int _downloadNow = 0;						// テキストダウンロード済み数
	private boolean _tapFlg = false;					// タップ判定
	private boolean _download = false;					// テキストダウンロード判定
	private boolean _firstFlg = false;					// 初回起動判定
	private boolean _finFlg = false;					// テキストダウンロード終了判定
	private boolean _setAnimeFlg = false;				// アニメーション設定要求
	private boolean _startAnimeFlg = false;				// アニメーション開始判定
	
	private int _deviceWidth = 0;						// 端末の画面の幅
	private int _deviceHeight = 0;						// 端末の画面の高さ
	
	private AnimeView _animeView;						// アニメーション描画用
	private ImageView _topImg;							// タイトル背景画像
	private ImageButton _fbLoginButton;					// Facebookログインボタン
	private Button _btnHikitsugi;						// [引き継ぎ]ボタン
	private MediaPlayer _se_nizi;						// にじカノのタイトルボイス
	private MediaPlayer _se_push;						// プッシュスタート音
	private MediaPlayer _bgm;
	
	private verDownloadProgressBroadcastReceiver _progressReceiver_ver;			// バージョンチェック用リスナ
	private textDownloadProgressBroadcastReceiver _progressReceiver_text;		// テキストダウンロード用リスナ
	private fbDownloadProgressBroadcastReceiver _progressReceiver_fb;			// Facebookログイン後リスナ
	private IntentFilter _intentFilter;											// Broadcast用

	CallbackManager callbackManager;					// Facebook用ログインコールバック
	Handler _handler = new Handler();					// Facebookログイン後の処理をメインスレッドで実行する用
	private FBLogin _fbLogin;
	
	ProfileTracker _profileTracker = null;
	
	// FacebookAPI利用可能か判定
	protected boolean facebookCheck()
	{
		if( AccessToken.getCurrentAccessToken() == null )
		{
			return false;
		}
		
		if( "".equals( AccessToken.getCurrentAccessToken().getToken() ) )
		{
			return false;
		}
		
		if( Profile.getCurrentProfile() == null )
		{
			return false;
		}
		
		if( "".equals( Profile.getCurrentProfile().getId() ) )
		{
			return false;
		}
		
		_userAgent = Nizikano.UserAgent( this, "" );
		LogUtil.d( "_userAgent : " + _userAgent );
		_progressReceiver_fb = new fbDownloadProgressBroadcastReceiver();
		this.registerDownloadBroadcastReceiver( _progressReceiver_fb );
		Download( "fb-login" );
		return true;
	}
	
    /**
     * Needs setContentView(R.layout.title) to have run first, or both lookups return null.
     */
    private void findView()
    {
    	_topImg    = findViewById(R.id.topImg);
        _animeView = findViewById(R.id.animeView);
    }
    
	// 初回処理
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
		
        // User-Agent取得
		_userAgent = Nizikano.UserAgent( this, "" );

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        setContentView(R.layout.title);
        
        // 各Viewの取得
        findView();
        
		// topImg部分
		Bitmap topImgBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.title_back);
		// Scaled so the image width matches the screen width; the height keeps the same
		// proportion.
		topImgBitmap = resizeBitmapToDisplaySize( this, topImgBitmap, 1.0f );
		_topImg.setImageBitmap( topImgBitmap );
		// Kept hidden until onWindowFocusChanged knows the layout size and picks the final
		// background.
		_topImg.setVisibility(View.GONE);
      		
      	_btnHikitsugi = findViewById(R.id.imageButtonHikitsugi);
		_btnHikitsugi.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick( View v )
			{
                nextActivityHikitugi();
			}
		});
		_btnHikitsugi.setVisibility(View.GONE);
		
		_se_nizi = null;
		_se_push = null;
		_bgm = null;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as true, so a fresh install counts as a first launch until
		// firstFlgWrite stores false after a full download.
		_firstFlg = pref.getBoolean("FIRST_FLG", true);
		
		callbackManager = CallbackManager.Factory.create();
		_fbLogin = new FBLogin(this);
		// Only a successful login acts: it stores the token, then lets facebookCheck start the
		// login request. Cancel and error change nothing.
		_fbLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
		    public void onSuccess(LoginResult loginResult) {
		        //Facebookログイン後処理
				AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
		        
		        facebookCheck();
			}

			@Override
			public void onCancel()
			{
				// ログインキャンセル
			}

			@Override
			public void onError(FacebookException error)
			{
				// エラー
			}
		});
		
        _profileTracker = new ProfileTracker() {
        	@Override
        	protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
			{
				// Logs out when a token exists but the token is empty, the profile is null, or its
				// id is empty. In every case facebookCheck then decides whether to send the login
				// request.
				if(			AccessToken.getCurrentAccessToken() != null
						&&	!(	AccessToken.getCurrentAccessToken() != null
							&&	!"".equals( AccessToken.getCurrentAccessToken().getToken() )
							&&	currentProfile != null
							&&	!"".equals( currentProfile.getId() ) )
				)
				{
					// ログアウト処理
					LoginManager.getInstance().logOut();
				}

				//Facebookログイン後処理
		        facebookCheck();
			}
		};
		
		// Built in code rather than in the layout. Size and position are set in
		// onWindowFocusChanged, once the screen width is read.
		_fbLoginButton = new ImageButton(this);
		Bitmap facebooklogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fb_icon);
		_fbLoginButton.setImageBitmap(facebooklogoBitmap);
		_fbLoginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( _fbLogin != null )
				{
					_fbLogin.performClick();
				}
			}
		});
		
		_fbLoginButton.setVisibility(View.INVISIBLE);
		
		RelativeLayout rl = findViewById(R.id.title);
		rl.addView(_fbLoginButton);
        
        // バージョンチェック
        verCheck();
    }
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
		
		RelativeLayout layout = findViewById(R.id.title);
		_deviceWidth  = layout.getWidth();
		_deviceHeight = layout.getHeight();
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.widthPixels / 640.0f;
		// The 98 px size scales by screen width over 640. For example, a 1080 px wide screen gives
		// 1.6875 and a 165 px button.
		int buttonSize = (int)(98 * density);
		RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		_fbLoginButton.setLayoutParams(layout_params);
		_fbLoginButton.setBackgroundDrawable(null);
		_fbLoginButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		_fbLoginButton.setVisibility(View.INVISIBLE);
		_fbLoginButton.setX(0);
		_fbLoginButton.setY(0);
        
        // Only before the text download starts; after that the background and both buttons stay
        // hidden.
        if( _download == false )
        {
        	float ratio = 0.6060606f;
        	float hikakuRatio = (float)_deviceWidth / _deviceHeight;
        	int panelImgId = 0;
        	
            // Width over height above the ratio means a wider screen. For example, 1080x1920 gives
            // 0.5625 and title_back, while 1080x1600 gives 0.675 and title_back_s.
            if( ratio < hikakuRatio )
            {
            	panelImgId = R.drawable.title_back_s;
            }
            else
            {
            	panelImgId = R.drawable.title_back;
            }
			
			_fbLoginButton.setVisibility(View.VISIBLE);
			
			Bitmap topImgBitmap = BitmapFactory.decodeResource(getResources(), panelImgId);
			topImgBitmap = resizeBitmapToDisplaySize( this, topImgBitmap, 1.0f );
			_topImg.setImageBitmap(topImgBitmap);
			_topImg.setVisibility(View.VISIBLE);
			
			_btnHikitsugi.setVisibility(View.VISIBLE);
        }
        
        // Asked again on every focus change; setAnime runs AnimeView.setting only once the sizes
        // are nonzero.
        _setAnimeFlg = true;
        setAnime();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the login callback registered in onCreate never fires.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	// 画面タッチ処理
    @Override
	public boolean onTouchEvent( MotionEvent e )
	{
    	super.onTouchEvent( e );
    	
    	// Raw coordinates are screen-based. On ACTION_UP, y is shifted by the top of the visible
    	// frame before it is compared with AnimeView's next area.
    	float x = e.getRawX();
    	float y = e.getRawY();
        
    	switch( e.getAction() )
        {
	        case MotionEvent.ACTION_DOWN :
				if( _animeView != null )
				{
					_animeView.setTouchDown( x, y );
				}
				break;
	            
	        case MotionEvent.ACTION_UP :
				// _finFlg is set only by the text receiver after the download completes, so a tap
				// before then cannot leave the title.
				if( _finFlg || (_finFlg && _firstFlg ))
				{
					if( _animeView != null )
					{
						RectF touchNextArea = _animeView.getTouchNextArea();
						Rect rect = new Rect();
						getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
						
						y -= rect.top;
						
						if( touchNextArea.left <= x && touchNextArea.right >= x &&
								touchNextArea.top <= y && touchNextArea.bottom >= y )
						{
							// Cleared before nextActivity, so a second tap cannot start Nizikano
							// twice.
							_finFlg = false;
							
							nextActivity();
						}
					}
				}
				
				// Starts the download only after the matching-version branch has created _se_nizi,
				// its voice has stopped playing, no download has begun, and the tap is at y 100 or
				// lower on screen.
				if( _tapFlg == false && _download == false
						&& _se_nizi != null
						&& _se_nizi.isPlaying() == false
						&& y >= 100.0f )
				{
					if( _btnHikitsugi != null )
					{
						_btnHikitsugi.setVisibility(View.GONE);
						_fbLoginButton.setVisibility(View.INVISIBLE);
					}
					
					// _se_push is created in the same branch as _se_nizi, so it exists whenever
					// this check passes.
					_se_push.start();
					
					_download = true;
					
					_topImg.setVisibility(View.INVISIBLE);
					_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING);
					_progressReceiver_text = new textDownloadProgressBroadcastReceiver();
					this.registerDownloadBroadcastReceiver( _progressReceiver_text );
					Download( "text" );
				}
	            break;
        }

		return true;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Back and Menu are consumed, so neither key leaves the title screen; other keys keep the
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		case KeyEvent.KEYCODE_MENU:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	// 初回起動フラグ書き込み
	private void firstFlgWrite()
	{
		// Only a first launch writes anything; otherwise the stored flag is already false.
		if(	_firstFlg == false )
		{
			;
		}
		else
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor editor = pref.edit();
	        
	        editor.putBoolean("FIRST_FLG", false);
	        // commit writes at once, so the flag is stored before Nizikano starts.
	        editor.commit();
		}
	}
	
	// タップ後の次の処理
	private void nextActivity()
	{
		// 0 tells Nizikano to start from the beginning; nextActivityHikitugi sets 1 for the
		// hikitsugi path.
		_nextStart = 0;
		Intent intent = new Intent( this, Nizikano.class );
		// Download state is reset before the next screen starts; the activity then finishes, so
		// the title cannot be reached with Back.
		Nizikano.resetDlState();
		startActivity( intent );
		finish();
	}
	private void nextActivityHikitugi()
	{
		_nextStart = 1;
		Intent intent = new Intent( this, Nizikano.class );
		Nizikano.resetDlState();
		startActivity( intent );
		finish();
	}
	
	// ダウンロード進捗報告の受信登録
	protected void registerDownloadBroadcastReceiver( BroadcastReceiver receiver )
	{
		// All three receivers use this one action, so each registered receiver gets every progress
		// broadcast whatever its extras.
		_intentFilter = new IntentFilter();
		_intentFilter.addAction( "DOWNLOAD_PROGRESS_ACTION" );
		// From API 33 the flag form is used, so only broadcasts from this app reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	    {
			registerReceiver(receiver, _intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, _intentFilter); 
		}
	}
	
	// ダウンロードサービス呼び出し
	private void Download( String callType )
	{
		// callType is sent as both the extra key and its value.
		Intent intent = new Intent( getBaseContext(), DownloadService.class );
		intent.putExtra( callType, callType );
		startService( intent );
	}
	
	// バージョンチェック開始
	private void verCheck()
	{
		// A spinner that cannot be cancelled, shown until the version receiver dismisses it; each
		// retry builds a new one.
		_progressDialog = new ProgressDialog( this );
		_progressDialog.setMessage( getString( R.string.dialogTextVersionCheck ) );
		_progressDialog.setIndeterminate( false );
		_progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		_progressDialog.setCancelable( false );
		_progressDialog.show();

		_progressReceiver_ver = new verDownloadProgressBroadcastReceiver( );
		this.registerDownloadBroadcastReceiver( _progressReceiver_ver );
		Download( "ver" );
	}
	
	// メインスレッド判定
	private boolean isCurrent()
	{
		Thread currentThread = Thread.currentThread();
		Thread mainThread = getMainLooper().getThread();
		
		// True only when called on the thread of the main looper.
		return currentThread.equals( mainThread );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Animation scheduling resumes only once the text download has started, matching
		// scheduleStop in onPause.
		if(_animeView != null && _download == true) {
			_animeView.scheduleStart();
		}
		
		// Only rebuilds BGM that the version check already created. onPause stopped it, and a
		// stopped player cannot restart without prepare, so the old one is released and a new one
		// is made.
		if(_bgm != null && _bgm.isPlaying() == false )
		{
			String packname = this.getPackageName();
			
			_bgm.release();
			_bgm = MediaPlayer.create(this, this.getResources().getIdentifier("bgm_01", "raw", packname));
			_bgm.setLooping(false);
			float vol = BGMMng.getVol(this) / 10.0f;
			_bgm.setVolume(vol, vol);
			_bgm.start();
		}
		
		// The push sound that onPause stopped is made again, ready for the tap.
		if( _se_push != null )
		{
			_se_push.release();
			_se_push = MediaPlayer.create(this, this.getResources().getIdentifier("se_04", "raw", this.getPackageName()));
			float vol = VoiceMng.getVol(this) / 10.0f;
			_se_push.setVolume(vol, vol);
		}
	}

	@Override
	public void onPause()
	{
		// After this stop, _se_nizi.isPlaying() stays false, so the tap check no longer waits for
		// the voice.
		if( _animeView != null ) {
			_animeView.scheduleStop();
		}
		
		if( _bgm != null )
		{
			_bgm.stop();
		}

		if( _se_nizi != null ) 
		{
			_se_nizi.stop();
		}
		
		if( _se_push != null ) 
		{
			_se_push.stop();
		}
		
		// Sounds are stopped before the superclass call. onResume remakes the BGM and the push
		// sound; the players are otherwise released in onDestroy.
		super.onPause();
	}
	
	@Override
    public void onStop() {
        super.onStop();
        
		if( _bgm != null && _bgm.isPlaying() )
		{
			_bgm.stop();
		}
		
		if( _se_push != null )
		{
			_se_push.stop();
		}
    }
	
	@Override
	protected void onDestroy()
	{
		// Shuts down animation scheduling, releases all three players and stops the profile
		// tracker before the superclass call.
		if( _animeView != null )
		{
			_animeView.scheduleShutdown();
			_animeView = null;
		}
		
		if( _bgm != null )
		{
			_bgm.stop();
			_bgm.release();
			_bgm = null;
		}
		
		if( _se_nizi != null ) 
		{
			_se_nizi.stop();
			_se_nizi.release();
			_se_nizi = null;
		}
		
		if( _se_push != null )
		{
			_se_push.stop();
			_se_push.release();
			_se_push = null;
		}
		
		if(_profileTracker != null) {
			_profileTracker.stopTracking();
		}

		super.onDestroy();
	}
	
	// 画面サイズに画像をリサイズするメソッド
	private Bitmap resizeBitmapToDisplaySize( Activity activity, Bitmap src, float ratio )
	{
		// Uses one scale factor for both axes: screen width times ratio, over image width. A 640
		// px image on a 1080 px screen at ratio 1.0 gives 1.6875, with filtering on.
		int width = src.getWidth();
		int height = src.getHeight();
		float scale = ratio;
		Matrix matrix = new Matrix();
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		float rate = screenWidth * scale / width;
		
		matrix.postScale(rate, rate);
		Bitmap rst = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
		return rst;
	}
	
	
	private void setAnime()
	{
		// Runs at most once per request and only after the sizes are known. Focus change, the
		// version receiver and nextDownload each request it, and whichever runs after layout
		// applies it.
		if(_setAnimeFlg == true && _deviceWidth > 0 && _deviceHeight > 0 )
		{
			_animeView.setting(_deviceWidth,_deviceHeight,_firstFlg);
			_animeView.setVisibility(View.VISIBLE);
			_setAnimeFlg = false;
		}
	}
	
	/**
	 * Same start as the tap path in onTouchEvent, minus the voice and position checks, and it asks
	 * for the animation setup too. Reached after the login request's broadcast.
	 */
	private void nextDownload()
	{
		if( _tapFlg == false && _download == false )
		{
			if( _btnHikitsugi != null )
			{
				_btnHikitsugi.setVisibility(View.GONE);
				_fbLoginButton.setVisibility(View.INVISIBLE);
			}

			_setAnimeFlg = true;
			setAnime();
			
			_se_push.start();
			
			_download = true;
			
			_topImg.setVisibility(View.INVISIBLE);
			
			_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING);

			_progressReceiver_text = new textDownloadProgressBroadcastReceiver();
			this.registerDownloadBroadcastReceiver( _progressReceiver_text );
			Download( "text" );
		}
	}
    
    class fbDownloadProgressBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public synchronized void onReceive( Context context, Intent intent )
        {
            // Reacts to any progress broadcast, whatever its extras. Clearing the field after
            // unregistering makes later broadcasts to this instance do nothing.
            if( _progressReceiver_fb != null)
            {
        		_handler.post(new Runnable()
        		{
		            @Override
		            public void run()
		            {
		            	nextDownload();
		            }
        		});
            
		        unregisterReceiver( _progressReceiver_fb );
				// Facebookログイン後リスナを初期化する
		        _progressReceiver_fb = null;
            }
        }
	}
	
	// バージョンチェック結果の処理
	class verDownloadProgressBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public synchronized void onReceive( Context context, Intent intent )
        {
			// バージョンチェック中の表示を閉じる
			Activity activity = (Activity)context;
			// Dismissed first so the spinner is gone whichever branch runs.
			_progressDialog.dismiss();

			// "99"オフライン    "2"メンテナンス
			String[] verResult = new String[2];
			// Defaults to the error flag; a reply such as "0,TAG" replaces both fields after the
			// split on the comma.
			verResult[0] = "99";
			verResult[1] = "";
			Bundle bundle = intent.getExtras();
			if( bundle != null )
			{
				String result = bundle.getString( "ver" );
				if( !result.equalsIgnoreCase( "" ) && result.indexOf( "," ) != -1 )
				{
					verResult = result.split( "," );
				}
			}
			
			// Shows a retry dialog. The early return skips the final unregister, so this receiver
			// stays registered until the button unregisters it and verCheck registers a new one.
			if( verResult[0].equalsIgnoreCase(VER_CHECK_FLG_ERROR ))
			{
				final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
	            
	            dialog.setTitle(getString(R.string.dialogTitleNoSignal));
	            dialog.setText(getString(R.string.dialogTextNoSignal));
	            dialog.setButton(getString(R.string.dialogButtonDlNoSignal));
	            dialog.setCanceledOnTouchOutside(false);
	            dialog.setCancelable(false);
	            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	            
	            dialog.show();
	            
	            dialog.getButton().setOnClickListener(
	            	new View.OnClickListener()
	                {
	            		@Override
	            		public void onClick(View v)
            			{
							_animeView.setDownloadNowNum(0);
							_animeView.setDownloadMaxNum(0);
			        		unregisterReceiver( _progressReceiver_ver );
			        		verCheck();
			        		dialog.dismiss();
	            		}
	                }
	            );
	            // リスナ解除はリトライボタン押下時に行う
	            return;
			}
			else
			if( verResult[0].equalsIgnoreCase(VER_CHECK_FLG_MAINTE ))
			{
				// Maintenance goes straight to Nizikano in fresh-start mode; the receiver is still
				// unregistered at the end.
				nextActivity();
			}
			else
			if( verResult[1].equalsIgnoreCase( "NIZIKANO_2D_GLB_ver57" ))
			{
				Random rand = new Random();
				int titleVoice = rand.nextInt(VOICE_MAX_NUM) + 1;
				
				String packname = Title.this.getPackageName();
				String titleVoiceRaw = "title_" + titleVoice;
				
				titleVoice = Title.this.getResources().getIdentifier(titleVoiceRaw, "raw", packname);
	            
				String sePush = "se_04";
	            int nSePush = getResources().getIdentifier(sePush, "raw", packname);
				
				String bgm = "bgm_01";
	            int nBGM = getResources().getIdentifier(bgm, "raw", packname);
				
				_bgm = MediaPlayer.create(context, nBGM);
				_bgm.setLooping(false);
				float vol = BGMMng.getVol(Title.this) / 10.0f;
				_bgm.setVolume(vol, vol);
				_bgm.start();
				
				// にじカノのタイトルボイス
				_se_nizi = MediaPlayer.create(context, titleVoice);
				_se_nizi.setLooping(false);
				// vol is reused below, so the push sound plays at the voice volume, not the BGM
				// volume.
				vol = VoiceMng.getVol(Title.this) / 10.0f;
				_se_nizi.setVolume(vol, vol);
				_se_nizi.start();
				
				_se_push = MediaPlayer.create(context, nSePush);
				
				_se_push.setVolume(vol, vol);
				
				_se_push.setLooping(false);

				_setAnimeFlg = true;
				setAnime();
				
	            _tapFlg = false;

	            // ダウンロードが途中ならテキストダウンロードを再開する
				if( _download != true && Nizikano.getDlState() != 0 )
				{
					_download = true;
					if( _btnHikitsugi != null )
					{
						_btnHikitsugi.setVisibility(View.GONE);
					}
					
					if( _btnHikitsugi != null )
					{
						_btnHikitsugi.setVisibility(View.GONE);
					}
					
					_topImg.setVisibility(View.INVISIBLE);
					
					_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_NOW_LOADING);

					_progressReceiver_text = new textDownloadProgressBroadcastReceiver();
					Title.this.registerDownloadBroadcastReceiver( _progressReceiver_text );
					Download( "text" );
				}
			}
			else
			{
				// Any other tag asks for an update. The button finishes this activity and opens
				// the store details page for this package.
				final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);

	            dialog.setTitle(R.string.dialogTitleVersionUp);
	            dialog.setText(getString(R.string.dialogTextVersionUp));
	            dialog.setButton(getString(R.string.dialogButtonVersionUp));
	            dialog.setCanceledOnTouchOutside(false);
	            dialog.setCancelable(false);
	            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	            
	            dialog.show();
	            
	            dialog.getButton().setOnClickListener(
	                    new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v)
	                        {
	                            activity.finish();
	                            final String appName = "jp.ne.obbelor.googleplay_nizikano2d_glb";
	                            Uri uri = Uri.parse("market://details?id=" + appName);
	                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                            startActivity(intent);
	                            dialog.dismiss();
	                        }
	                    }
	                );
			}
			// Reached by the maintenance, matching and update branches; only the error branch
			// returns earlier.
			unregisterReceiver( _progressReceiver_ver );
        }
	}
	
	// テキストダウンロード中のプログレスバー報告用
	class textDownloadProgressBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public synchronized void onReceive( Context context, Intent intent )
		{
			Bundle bundle = intent.getExtras();
			// Treated as failure when there are no extras or "err" is present and not empty; the
			// dialog then lets the user retry.
			if( bundle == null || (bundle.getString( "err" ) != null
					&& bundle.getString( "err" ).equalsIgnoreCase("") == false ))
			{
				final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
				
				dialog.setTitle(getString(R.string.dialogTitleNoSignal));
				dialog.setText(getString(R.string.dialogTextNoSignal));
				dialog.setButton(getString(R.string.dialogButtonDlNoSignal));
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				
				dialog.show();
				
				dialog.getButton().setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The old receiver is removed and a new one registered before the new
							// request, so replies go to the new receiver.
							unregisterReceiver( _progressReceiver_text );
							_progressReceiver_text = new textDownloadProgressBroadcastReceiver();
							Title.this.registerDownloadBroadcastReceiver( _progressReceiver_text );
							Download( "text" );
							dialog.dismiss();
						}
					}
				);
			}
			else
			{
				// The bar is a percentage: now 30 of total 120 gives 25. With total 0 on a first
				// launch the float division by zero gives NaN for now 0, which casts to 0.
				int amount = bundle.getInt( "total" );
				_downloadNow = bundle.getInt( "now" );
				if( amount > 0 || _firstFlg == true )
				{
					// On the first counted broadcast only, the bar maximum is set to 100 and the
					// view switches to the download state.
					if( _startAnimeFlg == false )
					{
						_animeView.setDownloadMaxNum(100);
						
						_animeView.setAnimeState(AnimeView.ANIME_STATE.ANIME_STATE_APP_DOWNLOAD);
						_startAnimeFlg = true;
					}
	            	_animeView.setDownloadNowMax((int)(((float)_downloadNow / (float)amount) * 100.0f));
				}
	            // Complete only when the service sets "fin" and now has reached total; the bar is
	            // then forced to 100.
	            if( bundle.getBoolean( "fin" ) && amount <= _downloadNow )
	            {
	            	_animeView.setDownloadNowMax(100);
	            	_finFlg = true;
	            	unregisterReceiver( _progressReceiver_text );
	            	if( _firstFlg == true )
	            	{
	            		firstFlgWrite();
	            	}
	            	// As _finFlg is true here, this means no animation started or not a first
	            	// launch. Otherwise Nizikano waits for a tap in the next area.
	            	if( _startAnimeFlg == false ||
	            			( _finFlg == true && _firstFlg == false) )
	            	{
	            		nextActivity();
	            	}
	            }
			}
        }
	}
}
