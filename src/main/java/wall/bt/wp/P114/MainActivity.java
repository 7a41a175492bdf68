/*
 * The launcher: a TabActivity whose tab 0 is LocalImg (my collection) and tab 1 MoreImgHome (the
 * online sets). The static fields are shared with the other screens: the web roots chosen on
 * MoreImgHome, the local cache folder, whether the display is large, and the tab host itself.
 */
package wall.bt.wp.P114;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.TabHost;

public class MainActivity extends TabActivity {

	public static String strWebImgRootURLA;
	public static String strWebImgRootURLAHTML;
	public static String strLocalImgRootURLCache;
	public static boolean bHighRes;
	public static TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		strLocalImgRootURLCache = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) ? "/sdcard/PopImg/cache/"
				: "/data/PopImg/cache/";

		// The same test as ImgActivity.isLargeScreen: 480x800 or more, in either orientation.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		bHighRes = !(dm.widthPixels < ImgActivity.LARGE_SCREEN_WIDTH && dm.heightPixels < ImgActivity.LARGE_SCREEN_HEIGHT)
				&& !(dm.widthPixels < ImgActivity.LARGE_SCREEN_HEIGHT && dm.heightPixels < ImgActivity.LARGE_SCREEN_WIDTH);
		strWebImgRootURLA = getResources().getString(bHighRes ? R.string.webimgrooturlhd : R.string.webimgrooturlld);
		strWebImgRootURLAHTML = getResources().getString(bHighRes ? R.string.webimgrooturlHtmlhd : R.string.webimgrooturlHtmlld);

		// Set before the tabs are added: LocalImg reads it when it starts.
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("local").setIndicator(getResources().getString(R.string.tab_local))
				.setContent(new Intent(this, LocalImg.class)));
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator(getResources().getString(R.string.tab_more))
				.setContent(new Intent(this, MoreImgHome.class)));
	}
}
