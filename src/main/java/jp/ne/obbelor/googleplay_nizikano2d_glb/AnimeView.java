/*
 * Plays a transparent overlay animation on a SurfaceView while something is downloaded. setting()
 * decodes and scales the indicator bitmaps and the first background, fits the background to the
 * window, and starts a single-thread scheduler that runs AnimeRun about every 41 ms. Each tick
 * advances a shared 24-frame counter and updates the progress and background-slide state. It then
 * locks the surface and redraws it according to the state set through setAnimeState(). The setters
 * and setTouchDown() write fields on the caller's thread, and the scheduler thread reads them on
 * its next tick; scheduleShutdown() stops the scheduler and recycles the bitmaps.
 */
package jp.ne.obbelor.googleplay_nizikano2d_glb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AnimeView extends SurfaceView implements SurfaceHolder.Callback
{
	
	public enum ANIME_STATE{
		ANIME_STATE_TOP,
		ANIME_STATE_NOW_LOADING,
		ANIME_STATE_APP_DOWNLOAD	
	}
	
	/**
	 * A single worker thread runs every tick, so AnimeRun does not overlap itself;
	 * scheduleShutdown() ends this thread for good.
	 */
	private ScheduledExecutorService _scheduleService	= Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?>		 _scheduleFuture	= null;
	private Runnable				 _runnable;
	private static final int FPS = 24;
	/**
	 * Integer division gives 41 ms, so the real rate is a little under 24 ticks per second. The
	 * fixed delay is counted from the end of each tick.
	 */
	private static final int FRAME_TIME = 1000 / FPS ;
	
	private int			_wndWidth;
	private int			_wndHeight;
	private Context		_context;
	private int			_outFrame;
	/**
	 * Indicator images scaled to 65%: index 0 is the start button, 1 to 4 are the loading frames
	 * and 5 to 8 are the download frames.
	 */
	private Bitmap[]	_bmpNow;
	/**
	 * Slot 0 is the resting background. Slot 1 holds the image that moves during a slide, or is
	 * null when nothing is moving.
	 */
	private Bitmap[]	_bmpBg;
	
	private ANIME_STATE	_animeState = ANIME_STATE.ANIME_STATE_TOP;
	private int			_bgFrameIndex;
	private int			_bgFrameMovePos;
	private float		_destBgMarginTop;
	private float		_destBgMarginLeft;

	private int			_downloadNowNum = 0;
	private int			_downloadNowMax = 0;
	private int			_downloadMaxNum = 0;
	private boolean		_downloadFin;
	
	private final int	ANIMATION_MAX = 10;
	private final int	NOWLOADING_IMG_NUM = 9;
	
	/**
	 * Resource ids of the cycling backgrounds; a single zero entry means there is one background,
	 * which the downloaded file may replace.
	 */
	private int 		[]_backImageList;	
	private Matrix		_dstMatrix = new Matrix();
	/**
	 * Scale from background bitmap pixels to screen pixels, used for both slots when drawing.
	 */
	private float		_dstPar = 1.0f;
	
	private Paint		_paint = new Paint();
	private Rect		_imgSrc = new Rect();
	private RectF		_imgDst = new RectF();
	private float		_imgX;
	private float		_imgY;
	/**
	 * Slide state: 0 is idle, 1 or -1 is requested, 2 or -2 is running; the sign picks the
	 * direction.
	 */
	private int			_moveFlg = 0;
	
	/**
	 * Stays at -1 in every corner until the finished button is first drawn; after that it refers
	 * to the same RectF object as the drawing rectangle.
	 */
	private RectF		_touchNextArea = new RectF( -1, -1, -1, -1 );
	
	public RectF getTouchNextArea(){
		return (_touchNextArea);
	}
	
	/**
	 * The touch position is not used; any touch asks for the next background.
	 */
	public void setTouchDown( float touch_x, float touch_y )
	{
		setAnimeNext();
	}
	/**
	 * Only a request is recorded here. The next tick on the scheduler thread loads the image and
	 * starts the slide, and a touch during a slide is dropped.
	 */
	private void setAnimeNext() {
		// 裏画像が２枚あり次の画像に切り替えが動作していないなら
		if( _animeState != ANIME_STATE.ANIME_STATE_APP_DOWNLOAD){
			return;
		}
		if( _moveFlg != 0){
			return;
		}
		_moveFlg = 1;
	}

	public void setAnimeState( ANIME_STATE a_state ){
		_animeState = a_state;

	}
	public void setDownloadNowNum( int nowNum ){
		_downloadNowNum = nowNum;
	}
	public void setDownloadMaxNum( int maxNum ){
		_downloadMaxNum = maxNum;
	}
	public void setDownloadNowMax( int nowMax ){
		_downloadNowMax = nowMax;
	}
	
	/**
	 * Must run after construction and before the first tick, because run() and draw() index into
	 * _bmpNow and _bmpBg without checking the arrays for null. Both branches fill all nine
	 * indicator slots, so bmpCnt ends at NOWLOADING_IMG_NUM.
	 */
	public void setting(int window_width, int window_height, boolean local_image)
	{
		_wndWidth 	= window_width;
		_wndHeight 	= window_height;
		// アニメーション開始
		int bmpCnt = 0;
		_bmpNow	= new Bitmap[NOWLOADING_IMG_NUM];
		float scaleWidth  = 0.65f;
		float scaleHeight = 0.65f;
		Matrix bmpMatrix = new Matrix();
		bmpMatrix.preScale(scaleWidth, scaleHeight);
		
		Bitmap tBmpStart = BitmapFactory.decodeResource(_context.getResources(),
                		R.drawable.game_start_button);
		_bmpNow[bmpCnt++] = Bitmap.createBitmap(tBmpStart, 0, 0, tBmpStart.getWidth(), tBmpStart.getHeight(), bmpMatrix, false);
		
		Bitmap dlg1 = BitmapFactory.decodeResource(_context.getResources(),
                R.drawable.now_loading1);
		_bmpNow[bmpCnt++] = Bitmap.createBitmap(dlg1, 0, 0, dlg1.getWidth(), dlg1.getHeight(), bmpMatrix, false);
		
		Bitmap dlg2 = BitmapFactory.decodeResource(_context.getResources(),
                R.drawable.now_loading2);
		_bmpNow[bmpCnt++] = Bitmap.createBitmap(dlg2, 0, 0, dlg2.getWidth(), dlg2.getHeight(), bmpMatrix, false);
		
		Bitmap dlg3 = BitmapFactory.decodeResource(_context.getResources(),
                R.drawable.now_loading3);
		_bmpNow[bmpCnt++] = Bitmap.createBitmap(dlg3, 0, 0, dlg3.getWidth(), dlg3.getHeight(), bmpMatrix, false);
		
		Bitmap dlg4 = BitmapFactory.decodeResource(_context.getResources(),
                R.drawable.now_loading4);
		_bmpNow[bmpCnt++] = Bitmap.createBitmap(dlg4, 0, 0, dlg4.getWidth(), dlg4.getHeight(), bmpMatrix, false);
		
		if( local_image == true ){
			// Only the first eight entries are set, and the slide code wraps at eight, so the two
			// trailing zero entries are not read there.
			_backImageList = new int[10];
			_backImageList[0] = R.drawable.install01;
			_backImageList[1] = R.drawable.install02;
			_backImageList[2] = R.drawable.install03;
			_backImageList[3] = R.drawable.install04;
			_backImageList[4] = R.drawable.install05;
			_backImageList[5] = R.drawable.install06;
			_backImageList[6] = R.drawable.install07;
			_backImageList[7] = R.drawable.install08;
			
			Bitmap appdown1 = BitmapFactory.decodeResource(_context.getResources(),
	                R.drawable.app_download1);
			_bmpNow[bmpCnt++] = Bitmap.createBitmap(appdown1, 0, 0, appdown1.getWidth(), appdown1.getHeight(), bmpMatrix, false);
			
			Bitmap appdown2 = BitmapFactory.decodeResource(_context.getResources(),
	                R.drawable.app_download2);
			_bmpNow[bmpCnt++] = Bitmap.createBitmap(appdown2, 0, 0, appdown2.getWidth(), appdown2.getHeight(), bmpMatrix, false);
			
			Bitmap appdown3 = BitmapFactory.decodeResource(_context.getResources(),
	                R.drawable.app_download3);
			_bmpNow[bmpCnt++] = Bitmap.createBitmap(appdown3, 0, 0, appdown3.getWidth(), appdown3.getHeight(), bmpMatrix, false);
			
			Bitmap appdown4 = BitmapFactory.decodeResource(_context.getResources(),
	                R.drawable.app_download4);
			_bmpNow[bmpCnt++] = Bitmap.createBitmap(appdown4, 0, 0, appdown4.getWidth(), appdown4.getHeight(), bmpMatrix, false);
			
		} else {
			_backImageList = new int[1];
			_backImageList[0] = 0;
			Bitmap appdown1 = BitmapFactory.decodeResource(_context.getResources(),
	                R.drawable.app_download1);
			_bmpNow[bmpCnt++] = Bitmap.createBitmap(appdown1, 0, 0, appdown1.getWidth(), appdown1.getHeight(), bmpMatrix, false);
			
			Bitmap appdown2 = BitmapFactory.decodeResource(_context.getResources(),
	                R.drawable.app_download2);
			_bmpNow[bmpCnt++] = Bitmap.createBitmap(appdown2, 0, 0, appdown2.getWidth(), appdown2.getHeight(), bmpMatrix, false);
			
			Bitmap appdown3 = BitmapFactory.decodeResource(_context.getResources(),
	                R.drawable.app_download3);
			_bmpNow[bmpCnt++] = Bitmap.createBitmap(appdown3, 0, 0, appdown3.getWidth(), appdown3.getHeight(), bmpMatrix, false);
			
			Bitmap appdown4 = BitmapFactory.decodeResource(_context.getResources(),
	                R.drawable.app_download4);
			_bmpNow[bmpCnt++] = Bitmap.createBitmap(appdown4, 0, 0, appdown4.getWidth(), appdown4.getHeight(), bmpMatrix, false);
		}
		

		
		// 画像などの設定
		_bgFrameIndex	= 0;
		_bgFrameMovePos	= 0;

		_bmpBg = new Bitmap[2];
        // A zero id marks the single-background case, which falls back to the bundled update00
        // image.
        if( _backImageList[0] != 0 ){
        	_bmpBg[0] = BitmapFactory.decodeResource(_context.getResources(), _backImageList[_bgFrameIndex]);
        } else {
        	_bmpBg[0] = BitmapFactory.decodeResource(_context.getResources(), R.drawable.update00);
        }
        _bmpBg[1] = null;

        int buttonHeight = _bmpNow[0].getHeight();
		
		// scale
        float imgWidth		= _bmpBg[0].getWidth();
        float imgHeight		= _bmpBg[0].getHeight();
		// Fits the background into the height left above the button, then shrinks it to the window
		// width if it would overflow. Example: a 1080x1920 window, a button 200 high and a
		// 720x1280 image give 1720/1280 = 1.34375 and a drawn width of 967.5. The left margin is
		// then 56.25 and the top margin 0.
		_dstPar = (_wndHeight-buttonHeight ) / imgHeight;
		// スクロールバーの表示位置分を考えず、横幅の方が長いと言う場合は位置の修正を行う
		if( _wndWidth < _dstPar * imgWidth ){
			// window幅合わせで高さを調整する
			_dstPar		= _wndWidth / imgWidth;
		}
		// 表示サイズ
		imgWidth		= imgWidth	* _dstPar;
		imgHeight		= imgHeight	* _dstPar;
		
		// センタリング表示位置
		_destBgMarginLeft = 0;
		if( _wndWidth - imgWidth > 0 ){
			_destBgMarginLeft = ( _wndWidth - imgWidth ) * 0.5f;
		}
		_destBgMarginTop = 0;
		if( _wndHeight - buttonHeight - imgHeight > 0){
			_destBgMarginTop = ( _wndHeight - buttonHeight - imgHeight ) * 0.5f;
		}
		// Drawing begins only here, once every bitmap and the scale exist; calling setting() again
		// does not start a second schedule.
		scheduleStart();
	}

	
	
	public AnimeView(Context a_context, AttributeSet attrs)
	{
		super(a_context, attrs);
		// サーフェイスの設定
		SurfaceHolder tHolder = getHolder();
        if( tHolder != null )
        {
            tHolder.setFormat(PixelFormat.TRANSPARENT);
            tHolder.addCallback(this);
        }
        setZOrderOnTop(true);
        setFocusable(true);
        requestFocus();
        _outFrame = 0;
        
		_context = a_context;

		// One Runnable is reused by every schedule; the frame counter lives in the outer class, so
		// it keeps its value across a stop and a restart.
		_runnable   		= new AnimeRun();
	}
	
	private int _frame;
	private class AnimeRun implements Runnable
	{
		public void run()
		{
			// _frame cycles from 0 to 23; draw() divides it by 6 to pick one of four frames, each
			// held for six ticks.
			if( ++_frame >= FPS )
			{
				_frame = 0;
			}
			// The download counts as finished when the shown count has reached the total; with
			// both counts at zero this is true from the first tick.
			if( _downloadNowNum < _downloadMaxNum){
				_downloadFin = false;
			} else {
				_downloadFin = true;
			}
			switch(_animeState){
			case ANIME_STATE_APP_DOWNLOAD:
				// The shown percentage climbs by one per tick toward the latest value from
				// setDownloadNowMax(), so a jump in progress is animated rather than shown at
				// once.
				if( _downloadNowMax > _downloadNowNum ){
					_downloadNowNum += 1;
					
				}
				if( _backImageList.length > 1){
					// A forward request keeps the old image in slot 1, to slide out over the new
					// image already placed in slot 0.
					if( _moveFlg == 1){
						_moveFlg = 2;
						_bgFrameIndex += 1;
						if( _bgFrameIndex >= 8){
							_bgFrameIndex = 0;
						}
						_bmpBg[1] = _bmpBg[0];
						_bmpBg[0] = BitmapFactory.decodeResource(_context.getResources(), _backImageList[_bgFrameIndex]);
						_bgFrameMovePos = 1;
					} else if( _moveFlg == -1){
						_moveFlg = -2;
						_bgFrameIndex -= 1;
						if( _bgFrameIndex <= 0){
							_bgFrameIndex = 7;
						}
						_bmpBg[1] = BitmapFactory.decodeResource(_context.getResources(), _backImageList[_bgFrameIndex]);
						_bgFrameMovePos = _wndWidth;
					}
					// Each tick moves the offset by a fifth of the window width, using integer
					// division. With a width of 1080 the offset goes 1, 217, 433, 649, 865, 1081,
					// and the slide ends once it passes a drawn width such as 967.5.
					if( _moveFlg > 1){
						if( _bmpBg[1] != null ){
				        	_bgFrameMovePos+=( _wndWidth/5 );
			        		// The offset is in screen pixels, so it is compared with the drawn width.
			        		if( _bgFrameMovePos > _bmpBg[1].getWidth() * _dstPar ){
							     _bmpBg[1] = null;
				        		_moveFlg = 0;
			        		}
				        }
					} else if( _moveFlg < -1){
						// Going backward, slot 1 starts a full window width to the left and moves
						// right; when the offset reaches zero it becomes the resting image.
						if( _bmpBg[1] != null ){
				        	_bgFrameMovePos-=( _wndWidth/5 );
			        		if( _bgFrameMovePos <= 0 ){
			        			_bmpBg[0] = _bmpBg[1];
							     _bmpBg[1] = null;
				        		_moveFlg = 0;
			        		}
				        }
					}
				} else {
					// Single-background case: while slot 1 is empty, each tick tries to load the
					// downloaded image from the app's private files.
					if( _bmpBg[1] == null ){
						if( _context.getFileStreamPath( "app_dl_img_all.php" ).exists() ){
							try{
								FileInputStream http_fis = _context.openFileInput("app_dl_img_all.php");
								if( http_fis != null ){
									// If decoding fails, slot 1 stays null and the read is retried
									// on the next tick. Once it succeeds, the bitmap stays in slot
									// 1, which ends the retries.
									_bmpBg[1] = BitmapFactory.decodeStream(http_fis);
									http_fis.close();
								}
							}catch(IOException e){
								e.printStackTrace();
							}
						}
						if( _bmpBg[1] != null ){
				        	_bmpBg[0] = _bmpBg[1];
				        } 
						// The fit and centring are recomputed because the new image may differ in
						// size from the bundled one; the arithmetic is the same as in setting().
						int buttonHeight = _bmpNow[0].getHeight();
						// scale
				        float imgWidth		= _bmpBg[0].getWidth();
				        float imgHeight		= _bmpBg[0].getHeight();
						_dstPar = (_wndHeight-buttonHeight ) / imgHeight;
						// スクロールバーの表示位置分を考えず、横幅の方が長いと言う場合は位置の修正を行う
						if( _wndWidth < _dstPar * imgWidth ){
							// window幅合わせで高さを調整する
							_dstPar		= _wndWidth / imgWidth;
						}
						// 表示サイズ
						imgWidth		= imgWidth	* _dstPar;
						imgHeight		= imgHeight	* _dstPar;
						
						// センタリング表示位置
						_destBgMarginLeft = 0;
						if( _wndWidth - imgWidth > 0 ){
							_destBgMarginLeft = ( _wndWidth - imgWidth ) * 0.5f;
						}
						_destBgMarginTop = 0;
						if( _wndHeight - buttonHeight - imgHeight > 0){
							_destBgMarginTop = ( _wndHeight - buttonHeight - imgHeight ) * 0.5f;
						}
					}
				}
				break;
			default:
				break;
			}
			SurfaceHolder tHolder = getHolder();
			if( tHolder == null )
			{
				return;
			}
			
			// lockCanvas() returns null while the surface is not available, and then the frame is
			// skipped, although the state above has still advanced.
			Canvas tCanvas = tHolder.lockCanvas();
			if( tCanvas != null )
			{
				try
				{
					draw(tCanvas);
				}
				finally
				{
				    if( tCanvas != null )
				    {
				    	tHolder.unlockCanvasAndPost(tCanvas);
				    }
				}
			}
		}
		private void draw(Canvas a_canvas )
		{
			// The surface is transparent and drawn on top, so each frame first clears every pixel
			// rather than painting a colour.
			a_canvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
			int tCanvasSaveNum;
			switch( _animeState ){
			case ANIME_STATE_APP_DOWNLOAD:
				if( _bmpBg[0] != null ){
					// 背景
					tCanvasSaveNum = a_canvas.getSaveCount();
					a_canvas.save();
					
					// 表示の準備
					BitmapDrawable bgImg = new BitmapDrawable(_bmpBg[0]);
					bgImg.setBounds(0, 0, bgImg.getBitmap().getWidth(), bgImg.getBitmap().getHeight());

					// Scale first and translate second, so the margins are in screen pixels while
					// the bitmap is drawn at its own size.
					_dstMatrix.setScale(_dstPar, _dstPar);
					_dstMatrix.postTranslate(_destBgMarginLeft, _destBgMarginTop);
					a_canvas.concat(_dstMatrix);
					
					// 表示処理
					bgImg.draw(a_canvas);

					// 情報を元に戻す
					a_canvas.restoreToCount(tCanvasSaveNum);
				}
				if( _bmpBg[1] != null ){
					tCanvasSaveNum = a_canvas.getSaveCount();
					a_canvas.save();
					
					// 表示の準備
					BitmapDrawable bg1Img = new BitmapDrawable(_bmpBg[1]);
					bg1Img.setBounds(0, 0, bg1Img.getBitmap().getWidth(), bg1Img.getBitmap().getHeight());
					
					_dstMatrix.setScale(_dstPar, _dstPar);
					// Slot 1 is shifted left by the slide offset, in screen pixels, applied after
					// scaling.
					_dstMatrix.postTranslate( _destBgMarginLeft+(-1*_bgFrameMovePos), _destBgMarginTop);
					a_canvas.concat(_dstMatrix);
					
					// 表示処理
					bg1Img.draw(a_canvas);

					// 情報を元に戻す
					a_canvas.restoreToCount(tCanvasSaveNum);
				}
				
				_paint.reset();
				// While downloading, ticks 0-5, 6-11, 12-17 and 18-23 of the cycle pick download
				// frames 5, 6, 7 and 8.
				int dlImg = ( _frame/6 )+5;
				if( _downloadFin ){
					// When finished, the start button is shown instead, and its alpha pulses from
					// 245 at frame 0 down to 176 at frame 23.
					_paint.setAlpha( 245 - _frame * 3 );
					dlImg = 0;
				}
				_imgSrc.left	= 0;
				_imgSrc.top		= 0;
				_imgSrc.right	= _bmpNow[dlImg].getWidth();
				_imgSrc.bottom	= _bmpNow[dlImg].getHeight();
				// Centred horizontally, and raised from the bottom edge by half of the
				// background's top margin.
				_imgX 			= ( _wndWidth*0.5f )-_imgSrc.right*0.5f;
				_imgY 			= ( _wndHeight-_imgSrc.bottom-_destBgMarginTop*0.5f );
				// While downloading, the image moves left by a fifth of its x position, leaving
				// room for the percentage text on its right.
				int dlShiftX = (int)(_imgX/5);
				if( _downloadFin ){
					dlShiftX = 0;
				}
				_imgDst.left	= _imgX-dlShiftX;
				_imgDst.top		= _imgY;
				_imgDst.right	= _imgX	+ _imgSrc.right - dlShiftX;
				_imgDst.bottom	= _imgY	+ _imgSrc.bottom;
				// Only the finished button becomes the area the caller tests touches against.
				if( _downloadFin ){
					_touchNextArea = _imgDst;
				} 
				
				a_canvas.drawBitmap(_bmpNow[dlImg], _imgSrc, _imgDst, _paint );
				if( _downloadFin == false ){
					_paint.reset();
					_paint.setTextSize(35);
					_paint.setColor(Color.rgb(0, 218, 255));
					_imgX 			= _imgDst.right + 10;
					_imgY 			= _imgDst.bottom - 10;
					a_canvas.drawText( _downloadNowNum+"%",_imgX, _imgY, _paint );
				}
				break;
			case ANIME_STATE_TOP:
				break;
				
			case ANIME_STATE_NOW_LOADING:
				// Loading frames 1 to 4, each shown for six ticks and centred in the window.
				int dlImgIn = ( _frame/6 )+1;
				_paint.reset();
				_imgSrc.left	= 0;
				_imgSrc.top		= 0;
				_imgSrc.right	= _bmpNow[dlImgIn].getWidth();
				_imgSrc.bottom	= _bmpNow[dlImgIn].getHeight();
				_imgX 			= ( _wndWidth*0.5f )-_imgSrc.right*0.5f;
				_imgY 			= ( _wndHeight*0.5f)-_imgSrc.bottom*0.5f;
				
				_imgDst.left	= _imgX;
				_imgDst.top		= _imgY;
				_imgDst.right	= _imgX					+ _imgSrc.right;
				_imgDst.bottom	= _imgY					+ _imgSrc.bottom;
				a_canvas.drawBitmap(_bmpNow[dlImgIn], _imgSrc, _imgDst, _paint );
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		
	}
	
	/**
	 * Does nothing while a schedule is active; the first run comes 1 ms after scheduling.
	 */
	public void scheduleStart()
	{
		if( _scheduleFuture == null )
		{
			_scheduleFuture = _scheduleService.scheduleWithFixedDelay(_runnable, 1, FRAME_TIME, TimeUnit.MILLISECONDS);
		}
	}
	
	public void scheduleStop()
	{
		if( _scheduleFuture != null )
		{
			// cancel(false) does not interrupt a tick that is running, so that tick finishes and
			// posts its canvas.
			_scheduleFuture.cancel(false);
			_scheduleFuture = null;
		}
	}
	
	/**
	 * Final teardown: it waits up to 500 ms for a running tick and then interrupts it. After this
	 * the executor rejects new work, so scheduleStart() cannot be used again.
	 */
	public void scheduleShutdown()
	{
		try
		{
			_scheduleService.shutdown();
			if( !_scheduleService.awaitTermination(500, TimeUnit.MILLISECONDS) )
			{
				_scheduleService.shutdownNow();
			}
		}
		catch(InterruptedException e)
		{
			_scheduleService.shutdownNow();
		}
		_scheduleFuture = null;
		// The arrays are still null if setting() was never called, hence these checks.
		if( _bmpBg != null ){
			if( _bmpBg[0] != null ){
				_bmpBg[0].recycle();
				_bmpBg[0] = null;
			}
			if( _bmpBg[1] != null ){
				_bmpBg[1].recycle();
				_bmpBg[1] = null;
			}
		}
		if( _bmpNow != null ){
			for( int i = 0; i < NOWLOADING_IMG_NUM; i++ ){
				if( _bmpNow[i] != null ){
					_bmpNow[i].recycle();
					_bmpNow[i] = null;
				}
			}
		}
	}
}
