package wall.bt.wp.P114;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the image screens. fullScreen must be called before setContentView.
 */
public class BaseImgActivity extends Activity {

	protected void fullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
