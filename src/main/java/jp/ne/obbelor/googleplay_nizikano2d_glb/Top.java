/*
 * Runs the launch splash as a chain of animations on a white overlay (_fade) drawn over the logo
 * and caution images. onCreate records the first launch, starts a billing connection and fades the
 * overlay away. When that fade ends a random voice plays, and when the voice ends the overlay
 * fades back in. The logo is then swapped for the caution image and revealed, and touch-skip is
 * enabled. After 3 seconds the overlay fades in again and Title opens. _skipFlg is shared by the
 * touch handler and the final animation so that nextActivity runs once.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.obbelor.iab.IabManager;

/**  
 * 起動画面
 */
public class Top extends Activity implements MediaPlayer.OnCompletionListener {
  /**
   * Number of startup voice resources: nextInt(3)+1 gives 1 to 3, so the names ambition_1 to
   * ambition_3 are chosen.
   */
  private final int VOICE_MAX_NUM = 3;     // ボイスの種類数

  // メンバー
  /**
   * 起動音再生
   */
  private MediaPlayer _mp;
  /**
   * スキップ
   */
  private boolean     _skipFlg;
  /**
   * スキップ許可
   */
  private boolean     _skipEnableFlg;
  /**
   * AmblogoのImageView
   */
  private ImageView   _amblogo;
  /**
   * CautionのImageView
   */
  private ImageView   _caution;
  /**
   * FadeのImageView
   */
  private ImageView  _fade;
  /**
   * Caution表示タイマ
   */
  private Timer      _timer;
  /**
   * UIスレッドへの処理投入用
   */
  private Handler    _handler;


  static {
      // Loads the native library when the class is first loaded; if it cannot be loaded, an
      // UnsatisfiedLinkError is thrown before any screen is created.
      System.loadLibrary("Exe");
  }  
  /**
   * コンストラクタ
   */
  public Top(){}

  /**
   * 生成
   */
  @Override 
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the check fails, onCreate stops before any layout, billing or animation is set up.
    if(!checkAppDomain()) {
      return;
    }

    // アプリ初回起動時にFacebookイベントを送信する
    final SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
    // A missing "Launched" key reads as false, which marks a first launch.
    boolean isLaunched = sp.getBoolean("Launched", false);
    if(!isLaunched){
      SharedPreferences.Editor editor =sp.edit();
      editor.putBoolean("Launched", true);
      // commit writes the flag synchronously, so later launches see it and the registration event
      // is logged only on the first launch.
      editor.commit();
      // fb用サービスの初期化
      if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(getApplicationContext());
      AppEventsLogger logger = AppEventsLogger.newLogger(this);
      logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.top);

    Context context = this;
    BillingClient billingClient = BillingClient.newBuilder(context)
        .setListener(new PurchasesUpdatedListener() {
          @Override
          public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
          }
        }).enablePendingPurchases().build();
    // The connection is asynchronous; the product list is queried only when setup reports OK, and
    // a disconnect is only logged.
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d("billingClient", "Top onBillingSetupFinished:" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
          // The BillingClient is ready.
          IabManager.commonInstance().queryProductList(billingClient);
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        Log.d("billingClient", "Top onBillingServiceDisconnected");
      }
    });

    // ダウンロード状態リセット
    Nizikano.resetDlState();

    // Touch-skip stays off until the caution image has faded in; _skipFlg keeps its default false.
    _skipEnableFlg = false;
    _timer = null;
    _handler = new Handler();
    _mp = null;
    _amblogo = findViewById(R.id.amblogo);
    _caution = findViewById(R.id.caution);
    // フェードイン
    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setAnimationListener(new listenerFadeInAmbLogo());
    anim.setDuration(1500);
    anim.setFillAfter(true);
    _fade = findViewById(R.id.fade);
    // The white tint makes the overlay fade from white rather than from the image's own colours.
    _fade.setColorFilter(Color.parseColor("#ffffff"));
    _fade.setAnimation(anim);
  }
  
  @Override 
  public boolean onTouchEvent(MotionEvent event){
    // スキップボタン押下時
    if(_skipEnableFlg){
      // _skipFlg makes sure nextActivity runs once even if the final fade-out also ends.
      if(!_skipFlg) {
        _skipFlg = true;
        nextActivity();
      }
    }
    return super.onTouchEvent(event);
  }

  @Override 
  public boolean onKeyDown(int key, KeyEvent event) {
    boolean ret = true;
    // 戻るボタン、メニューボタンを押したときは何もしない
    if(key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU) {
      // Back and Menu are consumed by returning true, so they cannot leave the splash.
      ret = true;
    }
    // 戻るボタン、メニューボタン以外を押した時は通常処理
    else {
      ret = super.onKeyDown(key, event);
    }
    return ret;
  }
  
  @Override 
  public void onPause() {
    super.onPause();
  }
  
  @Override 
  protected void onDestroy() {
    // Releases the voice player and cancels the caution timer if they were created.
    if(_mp != null) {
      _mp.stop();
      _mp.release();
      _mp=null;
    }
    if(_timer != null) {
      _timer.cancel();
      _timer = null;
    }
    _handler = null;
    super.onDestroy();
  }
  
  /**
   * Runs when the startup voice finishes: the overlay fades back to opaque white over 1000 ms, and
   * its listener swaps logo for caution.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // フェードアウト
    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
    anim.setAnimationListener(new listenerFadeOutAmbLogo());
    anim.setDuration(1000);
    anim.setFillAfter(true);
    _fade.setColorFilter(Color.parseColor("#ffffff"));
    _fade.startAnimation(anim);
  }
  
  /**
   * 次のActivityへ
   */
  private boolean nextActivity() {
    // Cancelling the timer stops a pending caution fade-out from being posted after the screen is
    // left.
    if(_timer != null) {
      _timer.cancel();
      _timer = null;
    }
    Intent in = new Intent(this, Title.class);
    startActivity(in);
    // finish removes the splash, so Back from Title does not return here.
    finish();

    return true;
  }
  
  /**
   * フェードイン完了
   */
  private class listenerFadeInAmbLogo implements Animation.AnimationListener {
    public void onAnimationEnd(Animation animation) {
      // ランダムに起動音用リソースを取得し再生
      int val = (new Random().nextInt(VOICE_MAX_NUM)) + 1;
      String filename = "ambition_" + val;
      int resid = getResources().getIdentifier(filename, "raw", getPackageName());

      // The stored voice level is divided by 10; the default 10 gives full volume 1.0, and a
      // stored 5 gives 0.5.
      float voicevol = VoiceMng.getVol(Top.this)/10.0f;
      // 起動音を作成して再生
      _mp = MediaPlayer.create(getApplicationContext(), resid);
      _mp.setLooping(false);
      // Top itself is the completion listener, so onCompletion starts the next fade.
      _mp.setOnCompletionListener(Top.this);
      _mp.setVolume(voicevol, voicevol);
      _mp.start();
    }
    public void onAnimationRepeat(Animation animation) {
      // do nothing
    }
    public void onAnimationStart(Animation animation) {
      // do nothing
    }
  }
  /**
   * フェードアウト完了
   */
  private class listenerFadeOutAmbLogo implements Animation.AnimationListener {
    public void onAnimationEnd(Animation animation) {
      // The swap happens while the overlay is fully white, so the change is hidden.
      _amblogo.setVisibility(View.INVISIBLE);
      _caution.setVisibility(View.VISIBLE);
      // フェードイン
      AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
      anim.setAnimationListener(new listenerFadeInCaution());
      anim.setDuration(1000);
      anim.setFillAfter(true);
      _fade.setColorFilter(Color.parseColor("#ffffff"));
      _fade.startAnimation(anim);
    }
    public void onAnimationRepeat(Animation animation) {
      // do nothing
    }
    public void onAnimationStart(Animation animation) {
      // do nothing
    }
  }
  /**
   * スキップボタン表示
   */
  private class listenerFadeInCaution implements Animation.AnimationListener {
    public void onAnimationEnd(Animation animation) {
      // Skipping is allowed from here on; the null check keeps the 3000 ms caution timer from
      // being scheduled twice.
      _skipEnableFlg = true;
      if(_timer == null) {
        _timer = new Timer();
        _timer.schedule(new timerCautionEnd(), 3000);
      }
    }
    public void onAnimationRepeat(Animation animation) {
      // do nothing
    }
    public void onAnimationStart(Animation animation) {
      // do nothing
    }
  }
  /**
   * スキップボタンタイマ
   */
  private class timerCautionEnd extends TimerTask {
    @Override
    public void run() {
      // The Timer runs on its own thread, so the view animation is posted to the UI-thread handler
      // created in onCreate.
      Runnable runnable = new Runnable() {
        public void run() {
          // フェードアウト
          AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
          anim.setAnimationListener(new listenerFadeOutCaution());
          anim.setDuration(1000);
          anim.setFillAfter(true);
          _fade.setColorFilter(Color.parseColor("#ffffff"));
          _fade.startAnimation(anim);
        }
      };
      _handler.post(runnable);       
    }
  }
  /**
   * スキップ完了
   */
  private class listenerFadeOutCaution implements Animation.AnimationListener {
    public void onAnimationEnd(Animation animation) {
      // Same guard as the touch handler, so a skip already taken is not repeated.
      if(!_skipFlg) {
        _skipFlg = true;
        nextActivity();
      }
    }
    public void onAnimationRepeat(Animation animation) {
      // do nothing
    }
    public void onAnimationStart(Animation animation) {
      // do nothing
    }
  }

  /**
  * ダウンロード元のチェック（現在は常に許可）
  * @return 常に true
  */
  private boolean checkAppDomain() {
    return true;
  }
}
