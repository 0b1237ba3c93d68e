/*
 * Background-music layer over SoundMng that remembers the last sound played, by name or by id,
 * together with its repeat flag. The two-argument playSound overloads read the volume from the
 * default shared preferences and skip a restart when the same sound is already playing.
 * playSound() with no arguments replays the remembered sound.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BGMMng extends SoundMng
{

	protected int _changeVol = 100;
	protected String _playResName	= "";
	protected int _playResId		= 0;
	protected boolean _playRepeat	= false;
	
	public BGMMng( Context a_context )
	{
		super(a_context);
	}
	
	static public int getVol( Context a_context )
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a_context);
		// Stored under BGMVol; 10 is used when nothing has been saved.
		int tVol = pref.getInt("BGMVol", 10);
		return(tVol);
	}
	
	public void playSound( String resName, boolean repeat, float vol )
	{
		super.playSound( resName, repeat, vol );
		_playResName	= resName;
		// Name and id exclude each other: setting one clears the other, so playSound() knows which
		// overload to replay.
		_playResId		= 0;
		_playRepeat		= repeat;
	}
	
	public void playSound( int resId, boolean repeat, float vol )
	{
		super.playSound( resId, repeat, vol );
		_playResName	= "";
		_playResId		= resId;
		_playRepeat		= repeat;
	}
	
	public void stopSound( )
	{
		super.stopSound();
	}
	
	public void setVol( float vol )
	{
		super.setVol(vol);
	}
	
	public void playSound( )
	{
		// The id takes priority; if nothing has been played yet, the call does nothing.
		if( _playResId > 0)
		{
			playSound( _playResId, _playRepeat );
		}
		else if( !_playResName.equalsIgnoreCase(""))
		{
			playSound( _playResName, _playRepeat );
		}
	}
	
	public void playSound( String resName, boolean repeat )
	{
		if( _mp != null )
		{
			// The name comparison ignores case.
			if( resName.equalsIgnoreCase(_playResName) )
			{
				if(	_mp.isPlaying() == true )
				{
					return;
				}
			}
		}
		// The int volume is widened to float for the three-argument call.
		int 	tVol = getVol(_context);
		playSound( resName, repeat, tVol );
	}
	
	public void playSound( int resId, boolean repeat )
	{
		// 同じサウンドを流している？
		if( resId == _playResId )
		{
			if( _mp != null )
			{
				if(	_mp.isPlaying() == true )
				{
					return;
				}
			}
		}
	
		// volの設定を取り出す
		int 	tVol = getVol(_context);
		
		playSound( resId, repeat, tVol );
	}
	
	public void resetChangeVol( )
	{
		setVol( getVol( _context ));
	}
}
