package wall.bt.wp.P114;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridView;

import com.xl.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import wallserver.WallServer;

/** Test helpers: a clean PopImg folder, the stand-in server on the URL strings' port, Wi-Fi. */
class TestSupport {

	/** Environment.getExternalStorageState() is "removed" under Robolectric: the app's folder. */
	static final String POPIMG = "/data/PopImg/";
	static final String CACHE = POPIMG + "cache/";
	static final String BOOKMARKS = POPIMG + "mycollection/bookmark.xml";
	static final String SAMPLE = "stubs/wallserver/sample/";
	private static boolean serverStarted;

	static void cleanPopImg() throws IOException {
		FileUtil.delAllFile(POPIMG);
		assertTrue(!new File(POPIMG).exists());
	}

	static synchronized void startServer() throws IOException {
		if (!serverStarted) {
			try {
				WallServer.start(WallServer.DEFAULT_PORT, new File(SAMPLE));
			} catch (BindException e) {
				// The server started by the README's command already serves the port.
			}
			serverStarted = true;
		}
	}

	static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Measures and lays out the window's decor view at the screen size; the grid must show its cells. */
	static void assertGridShown(Activity window, GridView grid) {
		DisplayMetrics screen = window.getResources().getDisplayMetrics();
		View decor = window.getWindow().getDecorView();
		decor.measure(MeasureSpec.makeMeasureSpec(screen.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(screen.heightPixels, MeasureSpec.EXACTLY));
		decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
		assertTrue("grid height " + grid.getHeight(), grid.getHeight() > 0);
		assertTrue("grid cells " + grid.getChildCount(), grid.getChildCount() > 0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}
}
