/*
 * Shows a dialog with three seek bars for the BGM, SE and voice levels, stored in default shared
 * preferences under "BGMVol", "SEVol" and "VoiceVol". Dragging only updates the matching field.
 * Releasing the thumb commits the value and then either sets the BGM volume, plays the se_01
 * sample, or plays the title voice sample if it exists. The voice row can be hidden, and the
 * finish button closes the dialog.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Acts as the click listener for the dialog's finish button.
 */
public class VolChange implements View.OnClickListener {
    private Context        _context;
    private View           _seekView;
    private SeekBar        _seekBarBGM;
    private SeekBar        _seekBarSE;
    private SeekBar        _seekBarVoice;
    private Button         _buttonFin;
    private Dialog         _dialog;
    /**
     * Hold the latest progress of each bar; they reach preferences only when a drag ends.
     */
    private int            _BGMVol;
    private int            _SEVol;
    private int            _voiceVol;

    public VolChange(Context context){
        _context = context;
    }

    /**
     * 音量設定ダイアログを表示
     * @param titleNum タイトル参照の時に、ボリューム変更時、サンプルボイスを再生させるため、画面番号
     * @param showVoice ボイス音量の設定を表示するか
     */
    public void volChange(int titleNum, boolean showVoice) {
        Activity activity = (Activity)_context;
        // Because a root is passed, the layout is attached to the new FrameLayout, and that frame
        // is what inflate returns and _seekView holds.
        _seekView = activity.getLayoutInflater().inflate(R.layout.seekdialog, new FrameLayout(activity));
        _buttonFin = _seekView.findViewById(R.id.buttonFin);
        _buttonFin.setOnClickListener(this);
        // 設定を保存できるようにする
        _seekBarBGM = _seekView.findViewById(R.id.bgmVol);
        _seekBarSE = _seekView.findViewById(R.id.seVol);
        _seekBarVoice = _seekView.findViewById(R.id.VoiceVol);
        final SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(_context);

        String filename = "title_" + titleNum;
        // The sample resource is "title_" plus the screen number, e.g. 3 gives "title_3"; voiceId
        // is 0 when no such raw resource exists.
        final int voiceId = _context.getResources().getIdentifier (filename, "raw", _context.getPackageName());

        _seekBarBGM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving on release rather than on each change writes once per drag.
                _sp.edit().putInt("BGMVol", _BGMVol).commit();
                Nizikano.getBGMMng().setVol(_BGMVol);
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _BGMVol = progress;
            }
        });

        _seekBarSE.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                _sp.edit().putInt("SEVol", _SEVol).commit();
                SEMng mp = Nizikano.getSEMng();
                mp.playSound(R.raw.se_01, false);
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _SEVol = progress;
            }
        });

        _seekBarVoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                _sp.edit().putInt("VoiceVol", _voiceVol).commit();
                // VoiceMng.playSound(int) stops any current voice and reads "VoiceVol" from
                // preferences, so the sample plays at the value just committed.
                if(voiceId != 0){
                    Nizikano.getVoiceMng().playSound(voiceId);
                }
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _voiceVol = progress;
            }
        });

        //sharepreferenceから、保存データを読みだし。
        _BGMVol = _sp.getInt("BGMVol", 10);
        _SEVol = _sp.getInt("SEVol", 10);
        // These defaults must match the ones used where the values are read: BGMMng, SEMng and
        // VoiceMng use 10.
        _voiceVol = _sp.getInt("VoiceVol", 10);
        //読み込んだ保存データを音量バーに反映させる
        _seekBarBGM.setProgress(_BGMVol);
        // setProgress calls onProgressChanged with fromUser false, which rewrites the fields with
        // the same values; nothing is saved, because saving happens only in onStopTrackingTouch.
        _seekBarSE.setProgress(_SEVol);
        _seekBarVoice.setProgress(_voiceVol);

        // タイトル画面は、Voice音量の設定ができない為、レイアウトを消去
        LogUtil.d("test(" + showVoice+")");
        // Hiding the row leaves the voice listener attached, but the bar can no longer be dragged.
        if(!showVoice){
            _seekView.findViewById(R.id.voiceframeLayout).setVisibility(View.GONE);
            _seekView.findViewById(R.id.voice_font).setVisibility(View.GONE);
        }

        // Dialog を作成
        _dialog = new Dialog(_context);
        // requestWindowFeature must come before setContentView, or Android throws.
        _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _dialog.setContentView(_seekView);
        // A transparent window background lets the layout show without the default dialog frame
        // colour.
        _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        _dialog.show();
    }

    public void onClick(View v) {
        int id = v.getId();

        // The finish button is the only view registered with this listener.
        if(id == R.id.buttonFin)
        {
            _dialog.dismiss();
        }
    }
}
