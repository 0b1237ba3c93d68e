package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the game server for Title: the version check ("ver"), the text download ("text") and
 * the Facebook login ("fb-login"). The request is named by the intent's extra; results go back as
 * DOWNLOAD_PROGRESS_ACTION broadcasts to this app only.
 */
public class DownloadService extends IntentService
{
	public DownloadService()
	{
		super( "DownloadService" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent == null )
		{
			return;
		}
		if( intent.hasExtra( "ver" ) )
		{
			verCheck();
		}
		else if( intent.hasExtra( "text" ) )
		{
			textDownload();
		}
		else if( intent.hasExtra( "fb-login" ) )
		{
			fbLogin();
		}
	}

	// バージョンチェック: "flag,version", on any failure "99,"
	private void verCheck()
	{
		String result;
		try
		{
			result = new String( connect( "/app/version.php", null ), "UTF-8" ).trim();
		}
		catch( Exception e )
		{
			LogUtil.e( e );
			result = "99,";
		}
		Intent intent = progressIntent();
		intent.putExtra( "ver", result );
		sendBroadcast( intent );
	}

	// テキストダウンロード: the files of the list that are not stored yet
	private void textDownload()
	{
		Nizikano.setDlState( 1 );
		try
		{
			List<String> files = new ArrayList<>();
			for( String line : new String( connect( "/app/text_list.php", null ), "UTF-8" ).split( "\n" ) )
			{
				if( !line.trim().isEmpty() )
				{
					files.add( line.trim() );
				}
			}
			int total = files.size();
			for( int now = 0; now < total; )
			{
				String name = files.get( now );
				if( !getFileStreamPath( name ).exists() )
				{
					byte[] data = connect( "/app/" + Uri.encode( name ), null );
					FileOutputStream out = openFileOutput( name, MODE_PRIVATE );
					out.write( data );
					out.close();
				}
				now++;
				sendProgress( total, now, false );
			}
			Nizikano.setDlState( 0 );
			sendProgress( total, total, true );
		}
		catch( Exception e )
		{
			LogUtil.e( e );
			Intent intent = progressIntent();
			intent.putExtra( "err", String.valueOf( e ) );
			sendBroadcast( intent );
		}
	}

	// Facebookログイン: the current user id and token, answered by the server
	private void fbLogin()
	{
		Intent intent = progressIntent();
		try
		{
			AccessToken token = AccessToken.getCurrentAccessToken();
			String body = "fb_id=" + Uri.encode( token.getUserId() ) + "&token=" + Uri.encode( token.getToken() );
			intent.putExtra( "fb-login", new String( connect( "/app/fb_login.php", body ), "UTF-8" ) );
		}
		catch( Exception e )
		{
			LogUtil.e( e );
			intent.putExtra( "err", String.valueOf( e ) );
		}
		sendBroadcast( intent );
	}

	private void sendProgress( int total, int now, boolean fin )
	{
		Intent intent = progressIntent();
		intent.putExtra( "total", total );
		intent.putExtra( "now", now );
		intent.putExtra( "fin", fin );
		sendBroadcast( intent );
	}

	private Intent progressIntent()
	{
		Intent intent = new Intent( "DOWNLOAD_PROGRESS_ACTION" );
		// Title registers its receivers not exported, so the broadcast stays in this app.
		intent.setPackage( getPackageName() );
		return intent;
	}

	// GET, or POST when a body is given; the body of a 200 answer
	private byte[] connect( String path, String post ) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection)new URL( Nizikano.getServerUrl( this ) + path ).openConnection();
		try
		{
			con.setRequestProperty( "User-Agent", Title._userAgent );
			con.setConnectTimeout( 10000 );
			con.setReadTimeout( 60000 );
			if( post != null )
			{
				con.setRequestMethod( "POST" );
				con.setDoOutput( true );
				con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				OutputStream out = con.getOutputStream();
				out.write( post.getBytes( "UTF-8" ) );
				out.close();
			}
			if( con.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				throw new IOException( "HTTP " + con.getResponseCode() + " " + path );
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for( int n; ( n = in.read( b ) ) > 0; )
			{
				buf.write( b, 0, n );
			}
			in.close();
			return buf.toByteArray();
		}
		finally
		{
			con.disconnect();
		}
	}
}
