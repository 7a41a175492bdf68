/*
 * Shows one image file full size in a portrait-locked screen and lets the user drag it around or
 * make it the system wallpaper. onCreate reads the file path from the intent and the display size,
 * then setMainLayout decodes the file into pngBM and sizes the ImageView to the bitmap.
 * ACTION_MOVE events go to picMove, which scrolls the view against the finger's motion. The
 * wallpaper menu item runs combinHImage on a worker thread to build a bitmap twice the screen
 * width from pngBM and hands it to setWallpaper. Back recycles pngBM before finishing.
 */
package wall.bt.wp.P114;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xl.util.GenUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ImgViewLarge extends Activity {
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private ImageView imgvViewLarge;
	
	private Bundle bundle;
	private Bitmap pngBM;
	private String strPath ="";
	private float iLastX;
	private float iLastY;
	/**
	 * Screen size in pixels, captured once in onCreate; picMove1 uses half of each as the screen
	 * centre.
	 */
	private float intScreenX , intScreenY;
	/**
	 * Time of the last accepted move sample in milliseconds; null until the first ACTION_MOVE,
	 * which is how picMove knows to hide the tap hint.
	 */
	private Long lLastTime = null;
	private TextView tv_click_screen;
	private Bitmap mBitmapTmp;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_img_view_single_large);

		tv_click_screen = (TextView) findViewById(R.id.tv_click_screen);
		bundle = getIntent().getExtras();
		strPath = bundle.getString("path");
		
        DisplayMetrics dm =  new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);

		intScreenX = dm.widthPixels;
		intScreenY = dm.heightPixels;
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setMainLayout();

	}

	public void setMainLayout() {
		imgvViewLarge = (ImageView) findViewById(R.id.imgv_single_large);
		
		imgvViewLarge.setBackgroundColor(Color.BLACK);
		
	
		Log.v("setImg", "strPath = " + strPath);
		
        // The ImageView is sized to the raw bitmap, so an image larger than the screen overflows
        // and can be panned with scrollBy. A file that does not decode shows the no-data toast
        // and closes the screen.
        pngBM = BitmapFactory.decodeFile(strPath);
		if (pngBM == null) {
			Toast.makeText(this, getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		    Log.v("setImg", "pngBM.getHeight() = " + pngBM.getHeight());
		    Log.v("setImg", "pngBM.getWidth() = " + pngBM.getWidth());

		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				pngBM.getWidth(), pngBM.getHeight());
		imgvViewLarge.setLayoutParams(params);
		imgvViewLarge.setImageBitmap(pngBM);
 
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			Log.i("----back----", "-----back-----");

			// The isRecycled check keeps a second back press, or a bitmap already released, from
			// recycling twice. The view lets go of the bitmap first, so no draw uses it recycled.
			if (pngBM != null && !pngBM.isRecycled()) {
				imgvViewLarge.setImageBitmap(null);
				pngBM.recycle();
			}

			this.finish();
			break;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}

		// Reached only after the back case, after finish has been requested.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		try{
			switch (event.getAction()) {
						
				case MotionEvent.ACTION_MOVE:
					picMove(x,y);
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returning true consumes every touch event, including DOWN and UP, so the activity keeps
		// receiving the MOVE stream.
		return true;
	}
	
	
	
	/**
	 * Pans the image by the finger's movement since the previous sample, scaled by maxMove = 1. A
	 * sample arriving more than 200 ms after the last one only records the new position and time,
	 * so a new drag never jumps from where the old one ended. Example: last x = 100, now x = 120
	 * within 200 ms gives dx = -20 and scrollBy(-20, ...), so the content follows the finger to
	 * the right.
	 */
	private void picMove(float x,float y)
	{
		int idx,idy;
		float dx,dy;
		float maxMove = 1;
		Calendar cal = Calendar.getInstance();
		Date mydate = cal.getTime();
		Long lTime = mydate.getTime();
		
		Log.v("picMove1", "gettime = " + lTime +" " +x+" "+y);
		
		if (lLastTime == null)
		{
			tv_click_screen.setVisibility(View.GONE);
		}
		
		if (lLastTime == null || lTime - lLastTime > 200)
		{
			lLastTime = lTime;
			iLastX = x;
			iLastY = y;			
		}
		else
		{
			dx = -(x-iLastX);
			dy = -(y-iLastY);
			
			Log.v("picMove1", "gettime x= " + x);
			Log.v("picMove1", "gettime iLastX= " + iLastX);
			
			iLastX = x;
			iLastY = y;
			lLastTime = lTime;
			
			idx = (int)(maxMove*dx);
			idy = (int)(maxMove*dy);
			
			Log.v("picMove1", "gettime = " + idx + " " + idy);
			
			// A jump of more than 50 px on either axis is dropped. The last position was already
			// updated, so the next sample measures from here.
			if (idx > 50 || idx < -50 || idy > 50 || idy < -50)
			{
				return;
			}
			
			imgvViewLarge.scrollBy(idx, idy) ;
		}
	}
	
	/**
	 * Scrolls by an amount proportional to the touch's offset from the screen centre, reaching
	 * maxMove = 30 px at the edge. Example: width 480, x = 0 gives dx = 240 and idx = 30 * 240 /
	 * 240 = 30, while x = 240 gives 0.
	 */
	private void picMove1(float x,float y)
	{
		int idx,idy;
		float dx,dy;
		float maxMove = 30;
		
		Log.v("picMove", "x = "+x+" intScreenX = " + intScreenX );
		Log.v("picMove", "y = "+y+" intScreenY = " + intScreenY );
		 
		dx = -(x-intScreenX/2);
		dy = -(y-intScreenY/2);
		
		idx = (int)(maxMove*dx/(intScreenX/2.0));
		idy = (int)(maxMove*dy/(intScreenY/2.0));
		
		imgvViewLarge.scrollBy(idx, idy) ;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_menu_lg, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case R.id.set_wallpaper_lg:
			setWallpaperFun();
			break;
			
		default:
			break;

		}
		// Returns true for every item, including ones not handled here.
		return true;
	}
	
	public void setWallpaperFun()
	{
		// The dialog is indeterminate and stays up until the worker thread below finishes.
		progressDialog = ProgressDialog.show(ImgViewLarge.this, 
                getResources().getString(R.string.txt_setWallpaper_title), getResources().getString(R.string.txt_setWallpaper_body), true);
		new Thread(new Runnable() {
			  public void run() {
				  	try {
				  		// Both the composition and setWallpaper run off the UI thread. The result
				  		// is kept in mBitmapTmp.
				  		mBitmapTmp =  combinHImage(pngBM);
				  		setWallpaper(mBitmapTmp);	  		
					} catch (IOException e) {
						e.printStackTrace();
					}
				  
				   // The dialog is dismissed after success and also after a caught IOException.
				   progressDialog.dismiss();
		  }
	  }).start();
	}
	
	/**
	 * 
	 * @param bmBackground  
	 * 
	 * @return Bitmap
	 * 		创建一个宽度为屏幕2倍的虚拟bitmap，背景图片放在中间，两侧用其边缘部分填充
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		Bitmap bm = null;
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();

		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		// 获取原始图片的宽高
		int iImgHeight = bmBackground.getHeight();
		// Example: a 480 x 800 screen gives a 960-pixel-wide canvas.
		int ivWidth = iScreenWidth * 2;   //虚拟画面的宽度为屏幕的2倍
		GenUtil.print("newinfo", "combinHImage ivWidth = " + ivWidth);

		Canvas canvas;

		// Images shorter than LARGE_SCREEN_HEIGHT (800) are composed onto a new canvas. Taller
		// ones are used as they are or only stretched.
		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			canvas = new Canvas(bm);

			canvas.drawColor(Color.WHITE);

			if (isLargeScreen()) {
				GenUtil.systemPrintln("L");
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				// fLeft is the width of each side band. With fXWidth equal to the screen width, it
				// is always half the screen width, for example 240 on a 480-wide screen.
				float fLeft = (ivWidth - fXWidth) / 2;
				
				// The image is stretched to exactly the screen size first, so all three source
				// rectangles below are in screen pixels.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				GenUtil.systemPrintln("bmScale1");
				
				
				// The left band takes the scaled image's rightmost fLeft columns. On a 480 x 800
				// screen, source x 240 to 480 lands in destination x 0 to 240.
				Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0,
						iScreenWidth,
						iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math
						.round(fLeft), (iScreenHeight - fYHeight) / 2
						+ fYHeight);
				
				
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				GenUtil.systemPrintln("bmScale2");
				// 绘制原始bitmap
				rtSrc.left = 0;
				// The source widens to the whole scaled image, and the destination becomes the
				// centre band fLeft to fLeft + width (240 to 720 in the example).
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				// The right band takes the image's leftmost fLeft columns, so the three bands read
				// right half, whole image, left half, and the edges line up as tiles.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;

				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				
				
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				
				// Screens failing isNormalScreen get a fixed 240 x 320 centre area. Example: on a
				// 240 x 320 screen, ivWidth = 480, fLeft = 120, and the vertical offset (320 -
				// 320) / 2 = 0.
				if (!isNormalScreen()) {
					fXWidth = 240f;
					fYHeight = 320f;
                              GenUtil.systemPrintln("S ");
				}else
					  GenUtil.systemPrintln("N ");
				
				GenUtil.systemPrintln("fXWidth = " + fXWidth);
				GenUtil.systemPrintln("fYHeight = " + fYHeight);

				float fLeft = (ivWidth - fXWidth) / 2;

				// Unlike the large-screen branch, the source rectangles here are taken from the
				// unscaled image, and drawBitmap stretches each one into its band.
				Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0,
						bmBackground.getWidth(),
						bmBackground.getHeight());

				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math
						.round(fLeft), (iScreenHeight - fYHeight) / 2
						+ fYHeight);

				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;

				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;

				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;

				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				
			}

	    	canvas.save(Canvas.ALL_SAVE_FLAG);	
	      	canvas.restore();
		} else {
     
			GenUtil.print("newinfo", "MainActivity.bHighRes = " + MainActivity.bHighRes);
			
			//场景图像比较大
			if(MainActivity.bHighRes)
			{
				// When MainActivity.bHighRes is set, a tall image is returned unchanged, so the
				// wallpaper keeps its original pixel size.
				bm =bmBackground;
			}
			else
			{
				GenUtil.print("newinfo", "ScaleBitmap called");

				// Otherwise it is stretched to two screen widths by the screen height, for example
				// 960 x 800 on a 480 x 800 screen.
				bm = ScaleBitmap(bmBackground, ivWidth, iScreenHeight);
			}

		}
 
		return bm;
	}
	
	/**
	 * Stretches the whole source into a new RGB_565 bitmap of exactly iWidth x iHeight, ignoring
	 * aspect ratio. A 640 x 960 image asked for 480 x 800 is squeezed by 0.75 horizontally and
	 * about 0.83 vertically.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		GenUtil.print("newinfo", "bmSrc.getWidth() = " + bmSrc.getWidth());
		GenUtil.print("newinfo", "bmSrc.getHeight() = " + bmSrc.getHeight());

		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		
	    canvas.save(Canvas.ALL_SAVE_FLAG);	
	    canvas.restore();

		GenUtil.print("newinfo", "bmScale.getWidth() = " + bmScale.getWidth());
		GenUtil.print("newinfo", "bmScale.getHeight() = " + bmScale.getHeight());

		return bmScale;
	}
	
	public boolean isLargeScreen() {

	        Display localDisplay = getWindowManager().getDefaultDisplay();
	        DisplayMetrics localDisp = new DisplayMetrics();
	        localDisplay.getMetrics(localDisp);
	        int iScreenWidth = localDisp.widthPixels;
	        int iScreenHeight = localDisp.heightPixels;

	        GenUtil.systemPrintln("iScreenWidth=" + iScreenWidth + ", iScreenHeight="
	                        + iScreenHeight + ", fDesity=" + localDisp.density);

	        // Each pair of checks accepts the 480/800 threshold in either orientation. 480 x 800
	        // gives (true) && (true), so it is large; 320 x 480 fails the first pair.
	        return (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
	                        && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);
	}
	
	public boolean isNormalScreen() {

		DisplayMetrics localDisp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisp);
		int iScreenWidth = localDisp.widthPixels;
		int iScreenHeight = localDisp.heightPixels;

		// Same test with 320/480. A 240 x 320 screen fails both checks of the first pair, so
		// combinHImage uses the 240 x 320 centre size.
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
	
	}


}
