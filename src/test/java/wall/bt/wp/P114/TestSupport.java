package wall.bt.wp.P114;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.xl.util.FileUtil;

import java.io.File;
import java.io.IOException;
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
			WallServer.start(WallServer.DEFAULT_PORT, new File(SAMPLE));
			serverStarted = true;
		}
	}

	static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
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
