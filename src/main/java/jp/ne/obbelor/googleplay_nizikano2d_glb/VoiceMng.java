package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Voice playback: either a chain of files each followed by a delay, or a single raw resource.
 */
public class VoiceMng extends SoundMng {
  /** 複数音声を再生するケースで再生中の音声の番号 */
  private int   _playNum = 0;
  /** 再生終了フラグ */
  private boolean _endFlg = false;

  private Runnable _timer;
  private Handler _handler;

  public VoiceMng(Context context){
    super(context);
    _handler = new Handler();
  }
  
  /**
   * Reads the "VoiceVol" setting that VolChange writes; it is 10 when never saved.
   */
  public static int getVol(Context context) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    return pref.getInt("VoiceVol", 10);
  }

  /**
   * 
   * @param seliffile ボイス音源の指定 "filename:delay,filename:delay,..."
   * @param loop true:連続再生/false:単発再生
   */
  public void playMultiSound(String seliffile, boolean loop){
    // 他のボイスを再生中は再生しない
    if(_mp != null) {
      return;
    }
    _endFlg = false;
    _playNum = 0;

    // 引き数を配列へ変換
    //{ { voice1-1 , 2500 }, { voice1-2 , 3000 } }
    // Example: "v1.ogg:2500,v2.ogg:3000" becomes {{"v1.ogg","2500"},{"v2.ogg","3000"}}. Each delay
    // is the wait after that file ends, so the delay on the last file is never used.
    String[] arr = seliffile.split(",");
    String[][] voicearr = new String[arr.length][];
    for(int i=0; i< arr.length ; i++){
      voicearr[i] = arr[i].split(":");
    }
    // ボイス再生
    playSound(voicearr, loop);
  }
  
  /**
   * 指定ファイルのMediaPlayerを準備する
   * rawリソースにあればそれを、なければ内部ストレージのファイルを使う
   * @param f ファイル名
   * @return false:ファイルなし、または準備失敗 (a file that cannot be loaded gives true and no player)
   */
  private boolean checkMultiFile(String f) {
    int resid;
    try {
      // The raw lookup uses the name without its extension, while storage uses the full name; for
      // example "voice1-1.ogg" is looked up as raw "voice1-1".
      String filename = f.substring(0, f.lastIndexOf("."));
      resid = _context.getResources().getIdentifier (filename, "raw", _context.getPackageName());
      if(resid != 0){
        // 新たに開始する為、MediaPlayerを作成
        _mp = MediaPlayer.create(_context.getApplicationContext(), resid);
      }else{
        File file = _context.getFileStreamPath(f);
        // ファイルの存在チェック
        if (!file.exists())
        {
          ((Activity)_context).runOnUiThread(new Runnable() {
            // Result code 2 reports that the file exists neither as a raw resource nor in internal
            // storage.
            public void run() { Nizikano.getWebview().loadUrl("javascript:callbackVoicePlayRes(2)"); } // 失敗を返す
          });
          return false;                    
        }
        _mp = new MediaPlayer();
        FileInputStream is = new FileInputStream(file);
        try {
          _mp.setDataSource(is.getFD()); // MediaPlayerにデータソースをセットする
        } finally {
          is.close();
        }
        _mp.prepare(); // Preparedに遷移
      }
    } catch(IllegalStateException e) {
      e.printStackTrace();
      return false;
    } catch(IllegalArgumentException | IOException e) {
      e.printStackTrace();
      // A file that cannot be loaded leaves no player, which playSound reports as code 3.
      _mp.release();
      _mp = null;
    }

    return true;
  }

  /**
   *
   * @param data 再生するボイスの配列
   *  data[n]:[filename, delay]
   * @param multi_flg true:連続再生/false:単発再生
   */

  public void playSound(final String[][] data, final boolean multi_flg){

    // Only the first entry is prepared here. Later entries are prepared in the completion
    // listener, before their delay.
    if(_playNum == 0 && !checkMultiFile(data[_playNum][0])){
      return;
    }

    if(_mp == null) {
      // ファイル読み込み失敗
      ((Activity)_context).runOnUiThread(new Runnable() {
        public void run() {
          // Result code 3 reports that no player exists after preparation.
          Nizikano.getWebview().loadUrl("javascript:callbackVoicePlayRes(3)");
        }
      });
      return;
    }

    _mp.setLooping(false);
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
    setVol(pref.getInt("VoiceVol", 10));
    _mp.start();
    _mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion (MediaPlayer mp){
        if(!multi_flg){
          stopMultiSound();
          ((Activity)_context).runOnUiThread(new Runnable() {
            public void run() {
              // Result code 1 reports that playback finished.
              Nizikano.getWebview().loadUrl("javascript:callbackVoicePlayRes(1)");
            }
          });
          return;
        }
        // 連続再生の場合
        if(_endFlg){
          // そのまま終了
          return;
        }
        _playNum++;
        // ボイス再生完了
        if(data.length-1 < _playNum){
          // 再生完了を通知
          stopMultiSound();
          ((Activity)_context).runOnUiThread(new Runnable() {
            public void run() {
              Nizikano.getWebview().loadUrl("javascript:callbackVoicePlayRes(1)");
            }
          });
          return;
        }
        // 指定時間後に次のボイスを再生
        // The finished player is released before the next file's player takes its place.
        stopSound();
        if(!checkMultiFile(data[_playNum][0])){
          return;
        }
        _timer = new Runnable() {
          public void run() {
            _timer = null;
            // どこからかの呼び出しで終了した場合の処理
            if(_endFlg){
              return;
            }
            // 再生中の場合は終了
            if(_mp != null && _mp.isPlaying()){
              return;
            }
            playSound(data,multi_flg);
          }
        };
        // The delay belongs to the entry that just finished and must be a decimal number of
        // milliseconds.
        _handler.postDelayed(_timer, Long.valueOf(data[_playNum-1][1]));
      }
    });

  }

  /**
   * 複数ボイスの再生を停止
   */
  public void stopMultiSound() {
    super.stopSound();
    // A pending delayed runnable is removed, and _endFlg keeps the completion chain from starting
    // the next file.
    _handler.removeCallbacks(_timer);
    _timer = null;
    _endFlg = true;// 終了フラグ

    _playNum = 0;
    Nizikano.getBGMMng();
  }
  /**
   * リソースIDのボイスを再生
   * @param resId ボイスのリソースID
   */
  public void playSound(int resId){
    // Only one player is kept, so any current sound or chain is stopped first.
    if(_mp!=null){
      stopMultiSound();
    }
    _mp = MediaPlayer.create(_context.getApplicationContext(), resId);
    _mp.setLooping(false);
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
    setVol(pref.getInt("VoiceVol", 10));
    _mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion (MediaPlayer mp){
        // Releasing and clearing _mp on completion lets playMultiSound start again afterwards.
        stopSound();
      }
    });
    _mp.start();
  }
  
  public void stopSound() {
    super.stopSound();
  }
  
  public void setVol(float vol) { 
    super.setVol(vol);
  }

  public int getDuration() {
    // Returns 0 while nothing is loaded.
    if(_mp == null){
      return 0;
    }
    return _mp.getDuration();
  }
}
