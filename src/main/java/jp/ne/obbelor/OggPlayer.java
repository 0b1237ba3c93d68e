/*
 * Plays Ogg audio through native code. Each instance's native state is keyed by its own
 * hashCode(), which the constructor computes once and passes to every native call. Audio can come
 * from a file path, a raw resource or an asset; a resource or asset is first copied into the app
 * cache directory, or a copy already there is reused, so the native loader always receives a file
 * path. Construct, load, then play, pause, stop or adjust, and call release last.
 */
package jp.ne.obbelor;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OggPlayer
{
	private Context _context;
	private int _hashCode;
	/**
	 * Path of the cache copy made by the last resource or asset load, or null after a failed copy;
	 * loadFromFile leaves it unchanged, and release deletes the file it names.
	 */
	private String _tmpPath;

	public OggPlayer(Context context)
	{
		super();
		_context = context;
		_hashCode = hashCode();
		_tmpPath = null;
		nativeAlloc(_hashCode);
	}

	public boolean loadFromFile(String path)
	{
		return nativeLoadFromFile(_hashCode, path);
	}

	public boolean loadFromResId(int resId)
	{
		String path = _context.getCacheDir().getAbsolutePath();
		// The copy is named by the resource ID alone, so for example ID 42 always maps to
		// cacheDir/42, and a later load finds it and skips copying.
		File tmpFile = new File(path, Integer.toString(resId));
		if (tmpFile.exists())
		{
			_tmpPath = tmpFile.getAbsolutePath();
		}
		else
		{
			try (InputStream is = _context.getResources().openRawResource(resId);
				 FileOutputStream output = new FileOutputStream(tmpFile))
			{
				int cache_size = 4096;
				byte[] buffer = new byte[cache_size];
				for(;;)
				{
					int n = is.read(buffer);
					if(n == -1) break;
					output.write(buffer, 0, n);
				}
				_tmpPath = tmpFile.getAbsolutePath();
			}
			catch(IOException e)
			{
				// A failed copy leaves neither a partial file nor the path of an earlier load.
				tmpFile.delete();
				_tmpPath = null;
			}
		}
		// A null or empty path means the copy failed, so false is returned without calling the
		// native loader.
		return !TextUtils.isEmpty(_tmpPath) ? nativeLoadFromFile(_hashCode, _tmpPath) : false;
	}

	public boolean loadFromAsset(String assetName)
	{
		String path = _context.getCacheDir().getAbsolutePath();
		// The asset name becomes a path inside the cache directory; if it contains folders that do
		// not exist there, opening the output throws IOException and the load returns false.
		File tmpFile = new File(path, assetName);
		if (tmpFile.exists())
		{
			_tmpPath = tmpFile.getAbsolutePath();
		}
		else
		{
			try (InputStream is = _context.getAssets().open(assetName);
				 FileOutputStream output = new FileOutputStream(tmpFile))
			{
				int cache_size = 4096;
				byte[] buffer = new byte[cache_size];
				for(;;)
				{
					int n = is.read(buffer);
					if(n == -1) break;
					output.write(buffer, 0, n);
				}
				_tmpPath = tmpFile.getAbsolutePath();
			}
			catch(IOException e)
			{
				// A failed copy leaves neither a partial file nor the path of an earlier load.
				tmpFile.delete();
				_tmpPath = null;
			}
		}
		return !TextUtils.isEmpty(_tmpPath) ? nativeLoadFromFile(_hashCode, _tmpPath) : false;
	}

	public void play()
	{
		nativePlay(_hashCode);
	}

	public void pause()
	{
		nativePause(_hashCode);
	}

	public void stop()
	{
		nativeStop(_hashCode);
	}

	public void release()
	{
		// Native state is freed first; a file is deleted only if a resource or asset load has
		// recorded a path.
		nativeRelease(_hashCode);
		if (!TextUtils.isEmpty(_tmpPath))
		{
			File tmpFile = new File(_tmpPath);
			if (tmpFile.exists())
			{
				tmpFile.delete();
			}
		}
	}

	public void setLooping(boolean looping)
	{
		nativeSetLooping(_hashCode, looping);
	}

	public void setVolume(float volume)
	{
		nativeSetVolume(_hashCode, volume);
	}

	public boolean isPlaying()
	{
		return nativeIsPlaying(_hashCode);
	}

	private native void nativeAlloc(int hashCode);
	private native boolean nativeLoadFromFile(int hashCode, String path);
	private native void nativePlay(int hashCode);
	private native void nativePause(int hashCode);
	private native void nativeStop(int hashCode);
	private native void nativeRelease(int hashCode);
	private native void nativeSetLooping(int hashCode, boolean looping);
	private native void nativeSetVolume(int hashCode, float volume);
	private native boolean nativeIsPlaying(int hashCode);
}
