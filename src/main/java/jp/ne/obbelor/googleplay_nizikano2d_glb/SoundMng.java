package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileInputStream;

/**
 * One MediaPlayer at a time, from a raw resource or a downloaded file. Volumes are the saved 0 to
 * 10 levels.
 */
public class SoundMng
{
	protected Context _context;
	protected MediaPlayer _mp;

	public SoundMng( Context a_context )
	{
		_context = a_context;
	}

	/**
	 * A raw resource of that name, else the file of that name in internal storage.
	 */
	public void playSound( String resName, boolean repeat, float vol )
	{
		stopSound();
		int resId = _context.getResources().getIdentifier( resName, "raw", _context.getPackageName() );
		if( resId != 0 )
		{
			_mp = MediaPlayer.create( _context, resId );
		}
		else if( _context.getFileStreamPath( resName ).exists() )
		{
			try
			{
				_mp = new MediaPlayer();
				FileInputStream is = _context.openFileInput( resName );
				_mp.setDataSource( is.getFD() );
				is.close();
				_mp.prepare();
			}
			catch( Exception e )
			{
				LogUtil.e( e );
				stopSound();
			}
		}
		if( _mp != null )
		{
			start( repeat, vol );
		}
	}

	public void playSound( int resId, boolean repeat, float vol )
	{
		stopSound();
		_mp = MediaPlayer.create( _context, resId );
		if( _mp != null )
		{
			start( repeat, vol );
		}
	}

	private void start( boolean repeat, float vol )
	{
		_mp.setLooping( repeat );
		setVol( vol );
		_mp.start();
	}

	public void stopSound()
	{
		if( _mp != null )
		{
			_mp.stop();
			_mp.release();
			_mp = null;
		}
	}

	public void setVol( float vol )
	{
		if( _mp != null )
		{
			_mp.setVolume( vol / 10.0f, vol / 10.0f );
		}
	}
}
