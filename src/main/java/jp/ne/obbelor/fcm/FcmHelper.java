/*
 * Registers the device for Firebase messaging and posts its registration ID to a backend URL. The
 * ID is cached in default shared preferences together with the app version code. A cached ID
 * counts only while that version code matches the running app. With a valid cached ID,
 * transmission re-posts it in the background. Otherwise a token is fetched and posted, and it is
 * cached only if the backend answers with status 200 and a body starting with "OK". Every public
 * path first checks Google Play services and returns early if they are unavailable. The URL and
 * user agent are kept in fields so the background post can read them.
 */
package jp.ne.obbelor.fcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FcmHelper
{
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * The ID and the version code it was stored under are written together, so the two keys always
	 * describe the same registration.
	 */
	private static final String PREFS_KEY_FCM_REG_ID = "jp.ne.obbelor.fcm_reg_id";
	private static final String PREFS_KEY_FCM_REG_VER = "jp.ne.obbelor.fcm_reg_ver";
	private Activity _activity;
	private String _regId;
	private String _senderId;
	private String _postUrl;
	private String _userAgent;

	public FcmHelper(Activity act)
	{
		super();
		_activity = act;
	}
	
	// 送信
	public void transmission(String senderId, String postUrl, String userAgent)
	{
		// Google Play開発者サービスの利用チェック
		if (!checkPlayServices())
		{
			return;
		}
		// デバイスIDチェック
		String regId = getRegistrationId();
		// The re-post's result is ignored and the preferences are not rewritten.
		if (!TextUtils.isEmpty(regId))
		{
			// デバイスIDをバックエンドに送信
			_senderId = senderId;
			_postUrl = postUrl;
			_userAgent = userAgent;
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					sendRegistrationIdToBackend(regId);
					return null;
				}
			}.execute();
		}
		else
		{
			// デバイスIDを作成してバックエンドに送信
			register(senderId, postUrl, userAgent);
		}
	}
	
	// デバイスID作成
	public void register(String senderId, String postUrl, String userAgent)
	{
		// Google Play開発者サービスの利用チェック
		if (!checkPlayServices())
		{
			return;
		}
		// デバイスIDチェック
		String regId = getRegistrationId();
		// Nothing happens when a valid ID is already cached, so repeated calls do not register
		// again.
		if (TextUtils.isEmpty(regId))
		{
			// デバイスIDを作成してバックエンドに送信
			_senderId = senderId;
			_postUrl = postUrl;
			_userAgent = userAgent;
			registerInBackground();
		}
	}

	// バージョンコード取得
	private int getCurrentVersionCode()
	{
		// Stays 0 if the package lookup fails.
		int versionCode = 0;
		try
		{
			PackageInfo packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return versionCode;
	}

	// Google Play開発者サービスの利用チェック
	private boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
		// Any result other than SUCCESS returns false; a dialog is shown only for user-recoverable
		// errors, and only if one could be built.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, _activity, PLAY_SERVICES_RESOLUTION_REQUEST);
				if (dialog != null)
				{
					dialog.show();
				}
			}
			return false;
		}
		return true;
	}

	// デバイスID取得
	private String getRegistrationId()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
		String regId = prefs.getString(PREFS_KEY_FCM_REG_ID, "");
		if (TextUtils.isEmpty(regId))
		{
			return "";
		}
		// With no stored version this default is compared instead. For example, an ID stored under
		// version 5 is rejected once the app reports 6, which forces a new registration.
		int registeredVersion = prefs.getInt(PREFS_KEY_FCM_REG_VER, -2147483647);
		int currentVersion = getCurrentVersionCode();
		if (registeredVersion != currentVersion)
		{
			return "";
		}
		return regId;
	}

	// デバイスID作成
	private void registerInBackground()
	{
		// The token is read on the calling thread and only the post runs in the background.
		// onPostExecute saves the ID only on success, so a failed post leaves nothing cached and
		// the next call tries again.
		_regId = FirebaseInstanceId.getInstance().getToken();
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return sendRegistrationIdToBackend(_regId);
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				if (result)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(PREFS_KEY_FCM_REG_ID, _regId);
					editor.putInt(PREFS_KEY_FCM_REG_VER, getCurrentVersionCode());
					editor.commit();
				}
			}
		}.execute();
	}

	// デバイスIDをバックエンドに送信
	private boolean sendRegistrationIdToBackend(String regId)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("reg_id", regId));
		UrlEncodedFormEntity entity = null;
		try
		{
			entity = new UrlEncodedFormEntity(params);
		}
		catch (UnsupportedEncodingException e1)
		{
		}
		// An encoding failure leaves entity null, which counts as a failed send.
		if (entity == null)
		{
			return false;
		}
		ResponseHandler<Boolean> responder = new ResponseHandler<Boolean>()
		{
			@Override
			public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
			{
				// The body is read before the status check, so the response entity is consumed
				// either way. A response without a body reads as empty.
				String responseBody = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					if (responseBody.startsWith("OK"))
					{
						return true;
					}
				}
				return false;
			}
		};
		// _postUrl and _userAgent must already have been set by transmission or register.
		HttpPost uploader = new HttpPost(_postUrl);
		uploader.addHeader("User-Agent", _userAgent);
		uploader.setEntity(entity);
		DefaultHttpClient client = new DefaultHttpClient();
		boolean result = false;
		try
		{
			result = client.execute(uploader, responder);
		}
		catch (ClientProtocolException e)
		{
		}
		catch (IOException e)
		{
		}
		// The connection manager is shut down after a completed post or a caught exception; in the
		// latter case result stays false.
		client.getConnectionManager().shutdown();
		return result;
	}
}
