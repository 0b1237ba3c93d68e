/*
 * Plays sound effects through SoundMng's single player, at the level saved under "SEVol", read
 * fresh on each play.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Sound effects at the "SEVol" level that VolChange saves.
 */
public class SEMng extends SoundMng
{
	public SEMng( Context a_context )
	{
		super( a_context );
	}

	static public int getVol( Context a_context )
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( a_context );
		// SoundMng divides the level by 10, so the default 10 plays at full volume and 5 at half.
		return pref.getInt( "SEVol", 10 );
	}

	public void playSound( int resId, boolean repeat )
	{
		playSound( resId, repeat, getVol( _context ) );
	}

	public void playSound( String resName, boolean repeat )
	{
		playSound( resName, repeat, getVol( _context ) );
	}
}
