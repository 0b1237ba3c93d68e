/*
 * Builds a themed dialog from the custom_dialog layout whose title, body text and button label
 * callers set, and hands out the button so callers attach their own click handling.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a title, a text and one button.
 */
public class CustomDialog extends Dialog
{
	private TextView _title;
	private TextView _text;
	private Button _button;

	/**
	 * setContentView must run before the findViewById calls, since the three views exist only once
	 * the layout is inflated.
	 */
	public CustomDialog( Context context, int themeResId )
	{
		super( context, themeResId );
		setContentView( R.layout.custom_dialog );
		_title = findViewById( R.id.dialogTitle );
		_text = findViewById( R.id.dialogText );
		_button = findViewById( R.id.dialogButton );
	}

	/**
	 * Both setTitle overloads write into the layout's own title view instead of the dialog
	 * window's title.
	 */
	@Override
	public void setTitle( CharSequence title )
	{
		_title.setText( title );
	}

	@Override
	public void setTitle( int titleId )
	{
		_title.setText( titleId );
	}

	public void setText( String text )
	{
		_text.setText( text );
	}

	public void setButton( String text )
	{
		_button.setText( text );
	}

	public Button getButton()
	{
		return _button;
	}
}
