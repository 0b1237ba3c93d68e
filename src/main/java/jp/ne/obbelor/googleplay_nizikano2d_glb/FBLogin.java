package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Activity;

import com.facebook.login.widget.LoginButton;

/**
 * The Facebook login button. Title keeps it off screen and clicks it from its own icon.
 */
public class FBLogin extends LoginButton
{
	public FBLogin( Activity activity )
	{
		super( activity );
	}
}
