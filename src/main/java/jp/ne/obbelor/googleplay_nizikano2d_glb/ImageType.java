package jp.ne.obbelor.googleplay_nizikano2d_glb;

/**
 * Kind of a downloaded resource, told by its first bytes. The constant names are compared as
 * strings by the Live2D views.
 */
public enum ImageType
{
	png, jpg, gif, moc, mtn, UNKNOWN;

	public static ImageType getFormat( byte[] data )
	{
		if( startsWith( data, new byte[]{ (byte)0x89, 'P', 'N', 'G' } ) )
		{
			return png;
		}
		if( startsWith( data, new byte[]{ (byte)0xFF, (byte)0xD8 } ) )
		{
			return jpg;
		}
		if( startsWith( data, new byte[]{ 'G', 'I', 'F', '8' } ) )
		{
			return gif;
		}
		if( startsWith( data, new byte[]{ 'm', 'o', 'c' } ) )
		{
			return moc;
		}
		// The motion pack starts with its header size: decimal digits, then '#'.
		int i = 0;
		while( data != null && i < data.length && data[i] >= '0' && data[i] <= '9' )
		{
			i++;
		}
		if( i > 0 && i < data.length && data[i] == '#' )
		{
			return mtn;
		}
		return UNKNOWN;
	}

	private static boolean startsWith( byte[] data, byte[] head )
	{
		if( data == null || data.length < head.length )
		{
			return false;
		}
		for( int i = 0; i < head.length; i++ )
		{
			if( data[i] != head[i] )
			{
				return false;
			}
		}
		return true;
	}
}
