/*
 * Robolectric tests that drive the album screens against local servers of sample data. setUp
 * builds MainActivity, clicks the high-resolution button on its "more" tab, builds MoreImg from
 * the intent that starts, waits for its eight albums and clicks the one titled "Sea", keeping the
 * intent it starts as gridIntent. Each test then builds GridActivity, ImgActivity, ImgViewLarge or
 * FileManagementSaveImage from that intent or from the intents those screens start, reading
 * results from views, toasts, dialogs, the cache folder and the bookmark file. Tests also set
 * MainActivity's static fields bHighRes and strWebImgRootURLA directly, which the screens built
 * afterwards read.
 */
package wall.bt.wp.P114;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.xl.util.BookMarkUtil;
import com.xl.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wallserver.WallServer;

/** An album opened from MoreImg, its grid, the viewer, the large view and menus. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

	/**
	 * The Sea album as served on port 18114; one test replaces it with a server of its own and
	 * points the grid there.
	 */
	private static final String SEA = "http://127.0.0.1:18114/hd/Sea/";
	/**
	 * Where the album's full images and sm_ thumbnails are expected to land once downloaded.
	 */
	private static final String SEA_CACHE = TestSupport.CACHE + "Sea/";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Found by scanning the album grid in setUp; tests may overwrite its "url" extra before
	 * building the grid from it.
	 */
	private Intent gridIntent;

	@Before
	public void setUp() throws Exception {
		TestSupport.cleanPopImg();
		// As on a device, a file that is missing or no image decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		TestSupport.startServer();
		// Wi-Fi starts connected; the tests of the offline paths switch it off themselves.
		TestSupport.wifi(true);
		// setup() runs create, start and resume, so the tabs exist and the "more" activity can be
		// looked up by its tab tag.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		// The click on the high-resolution button starts MoreImg; that intent is then taken from
		// the main activity's queue of started activities.
		main.getLocalActivityManager().getActivity("more").findViewById(R.id.btn_highres).performClick();
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		MoreImg more = Robolectric.buildActivity(MoreImg.class, intent).setup().get();
		GridView albums = (GridView) more.findViewById(R.id.album_list);
		// The albums arrive asynchronously, so the count is polled until all eight from the sample
		// index are there.
		TestSupport.waitFor(() -> albums.getAdapter().getCount() == 8);
		// Cells are matched by their title text rather than by position, so the test does not
		// depend on the order of albums.
		for (int i = 0; gridIntent == null; i++) {
			View cell = albums.getAdapter().getView(i, null, albums);
			if (((TextView) cell.findViewById(R.id.tv_txt_cat)).getText().toString().equals("Sea")) {
				// A click at position i with id i, with no view, as the grid's item listener
				// receives it.
				albums.performItemClick(null, i, i);
				gridIntent = shadowOf(more).getNextStartedActivity();
			}
		}
	}

	/**
	 * Waits until the grid shows the four images of the Sea album.
	 */
	private GridActivity openGrid() throws Exception {
		GridActivity grid = Robolectric.buildActivity(GridActivity.class, gridIntent).setup().get();
		GridView cells = (GridView) grid.findViewById(R.id.grid);
		TestSupport.waitFor(() -> cells.getAdapter().getCount() == 4);
		return grid;
	}

	/** The viewer opened from the grid's second thumbnail, its image downloaded. */
	private ImgActivity openViewer(GridActivity grid) throws Exception {
		((GridView) grid.findViewById(R.id.grid)).performItemClick(null, 1, 1);
		// The second cell, position 1, is expected to open the viewer on 2.jpg.
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals("2.jpg", intent.getStringExtra("album_name"));
		ImgActivity img = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
		// The bar hides when the download ends, whether or not it succeeded, as the
		// failed-download test relies on.
		TestSupport.waitFor(() -> img.findViewById(R.id.img_progressbar).getVisibility() == View.GONE);
		return img;
	}

	/** Clicks the button (0: none) and waits for the image and its counter. */
	private static void step(ImgActivity img, int button, String counter) throws Exception {
		// Button 0 means wait only, for checking the image first shown.
		if (button != 0) {
			img.findViewById(button).performClick();
		}
		TestSupport.waitFor(() -> img.findViewById(R.id.img_progressbar).getVisibility() == View.GONE);
		// The counter reads position over total, such as "2/4" for the second of four.
		assertEquals(counter, text(img, R.id.txt_image_info));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Bitmap shown(ImgActivity img) {
		// Assumes the image view holds a BitmapDrawable; a null drawable would throw here, so the
		// failed-download test checks getDrawable itself.
		return ((android.graphics.drawable.BitmapDrawable) ((ImageView) img.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	private static Bitmap wallpaper() throws Exception {
		// Setting the wallpaper is checked through the bitmap last recorded by the shadow
		// wallpaper manager, polled until one arrives.
		TestSupport.waitFor(() -> RealTabShadows.SimpleWallpaperManager.last != null);
		return RealTabShadows.SimpleWallpaperManager.last;
	}

	@Test
	public void gridShowsThumbnailsAndSaveMenuBookmarksOnce() throws Exception {
		// The paused executor holds every AsyncTask until runAll, so the test can count how many
		// the grid queues at once.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		GridActivity grid = Robolectric.buildActivity(GridActivity.class, gridIntent).setup().get();
		// Three thumbnails download at a time; the fourth waits its turn.
		assertEquals(3, tasks.runAll());
		GridView cells = (GridView) grid.findViewById(R.id.grid);
		// runAll inside the condition runs whatever was queued since the last poll, letting the
		// fourth thumbnail start once a slot frees; the >= 0 only makes it part of the check.
		TestSupport.waitFor(() -> tasks.runAll() >= 0 && cells.getAdapter().getCount() == 4);
		assertTrue(FileUtil.fileExist(SEA_CACHE + "sm_4.jpg"));
		// The first save adds the album to the bookmarks and says so; the second finds it already
		// there and writes nothing, as the count of one confirms.
		shadowOf(grid).clickMenuItem(R.id.savegrid);
		assertEquals(grid.getString(R.string.txt_album_save), ShadowToast.getTextOfLatestToast());
		shadowOf(grid).clickMenuItem(R.id.savegrid);
		assertEquals(grid.getString(R.string.txt_album_save_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new BookMarkUtil(TestSupport.BOOKMARKS, "bookmark").getElementList().size());
		// Back on the grid finishes it.
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(grid.isFinishing());

		// From the cache without Wi-Fi.
		TestSupport.wifi(false);
		// Rebuilt with Wi-Fi off, the grid still shows all four cells, from what the first run
		// cached.
		grid = Robolectric.buildActivity(GridActivity.class, gridIntent).setup().get();
		assertEquals(4, ((GridView) grid.findViewById(R.id.grid)).getAdapter().getCount());
	}

	@Test
	public void emptyAlbumShowsAlertWhoseOkCloses() throws Exception {
		// An album URL for which the grid is expected to show the no-data alert instead of cells.
		gridIntent.putExtra("url", "http://127.0.0.1:18114/hd/None/");
		GridActivity grid = Robolectric.buildActivity(GridActivity.class, gridIntent).setup().get();
		assertEquals(grid.getString(R.string.txt_no_wifi_data),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// OK on that alert finishes the grid; idle lets the click's queued work run first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(grid.isFinishing());
	}

	@Test
	public void viewerStepsThroughAlbumAndClosesGridAfterLast() throws Exception {
		GridActivity grid = openGrid();
		// Offline, opening an image not yet in the cache gives the no-data toast instead of a
		// shown image.
		TestSupport.wifi(false);
		((GridView) grid.findViewById(R.id.grid)).performItemClick(null, 1, 1);
		Robolectric.buildActivity(ImgActivity.class, shadowOf(grid).getNextStartedActivity()).setup();
		assertEquals(grid.getString(R.string.txt_no_wifi_data), ShadowToast.getTextOfLatestToast());

		TestSupport.wifi(true);
		((GridView) grid.findViewById(R.id.grid)).performItemClick(null, 1, 1);
		Intent intent = shadowOf(grid).getNextStartedActivity();
		ImgActivity img = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
		// Right after setup the download is under way: the bar shows and the progress text ends in
		// a percent sign.
		assertEquals(View.VISIBLE, img.findViewById(R.id.img_progressbar).getVisibility());
		assertTrue(text(img, R.id.txt_progress).endsWith("%"));
		step(img, 0, "2/4");
		// The high-resolution sample is 960 pixels wide, and the hint about enlarging shows.
		assertEquals(960, shown(img).getWidth());
		assertEquals(View.VISIBLE, img.findViewById(R.id.txt_warning_enlarge).getVisibility());
		// The downloaded image stays in the cache, which later tests of the large view and saving
		// read from.
		assertTrue(FileUtil.fileExist(SEA_CACHE + "2.jpg"));

		step(img, R.id.prev, "1/4");
		// On the first image the prev button is hidden.
		assertEquals(View.GONE, img.findViewById(R.id.prev).getVisibility());
		step(img, R.id.next, "2/4");
		step(img, R.id.next, "3/4");
		step(img, R.id.next, "4/4");
		// Next on the last image, 4/4, opens an alert; its OK finishes the viewer with RESULT_OK.
		img.findViewById(R.id.next).performClick();
		TestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(img.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(img).getResultCode());

		// Handing that result to the grid finishes the grid as well, also with RESULT_OK.
		shadowOf(grid).receiveResult(intent, Activity.RESULT_OK, new Intent());
		assertTrue(grid.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
	}

	@Test
	public void doubleTapOpensLargeViewThatPansSetsWallpaperAndCloses() throws Exception {
		ImgActivity img = openViewer(openGrid());
		View image = img.findViewById(R.id.image);
		// Two taps 100 ms apart at the same point, each 50 ms long, are expected to count as a
		// double tap that opens the large view on the cached file.
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 50, 50, 0));
		Intent intent = shadowOf(img).getNextStartedActivity();
		assertEquals(SEA_CACHE + "2.jpg", intent.getStringExtra("path"));

		ImgViewLarge large = Robolectric.buildActivity(ImgViewLarge.class, intent).setup().get();
		View view = large.findViewById(R.id.imgv_single_large);
		// The large view is laid out at the image's own width of 960.
		assertEquals(960, view.getLayoutParams().width);
		// A move from (100, 100) to (120, 130) scrolls the view by -20 and -30, so the image
		// follows the finger.
		large.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0));
		large.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 130, 0));
		assertEquals(-20, view.getScrollX());
		assertEquals(-30, view.getScrollY());
		assertEquals(View.GONE, large.findViewById(R.id.tv_click_screen).getVisibility());

		// With high resolution the wallpaper keeps the image's width of 960, as combinHImage
		// returns tall images unchanged.
		MainActivity.bHighRes = true;
		shadowOf(large).clickMenuItem(R.id.set_wallpaper_lg);
		assertEquals(960, wallpaper().getWidth());

		large.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(large.isFinishing());

		// A path with no file behind it: the large view shows the no-data toast and finishes at
		// once.
		intent.putExtra("path", SEA_CACHE + "9.jpg");
		ImgViewLarge missing = Robolectric.buildActivity(ImgViewLarge.class, intent).setup().get();
		assertEquals(large.getString(R.string.txt_no_wifi_data), ShadowToast.getTextOfLatestToast());
		assertTrue(missing.isFinishing());
	}

	@Test
	public void viewerShowsOnlyTheChosenImageAndSetsNoWallpaperBeforeIt() throws Exception {
		GridActivity grid = openGrid();
		// 3.jpg is put in the cache beforehand so Next can show it without a download.
		Files.copy(Paths.get(TestSupport.SAMPLE + "hd/Sea/3.jpg"), Paths.get(SEA_CACHE + "3.jpg"));
		PausedExecutorService tasks = new PausedExecutorService();
		// From here tasks are held, so the download of 2.jpg starts only when runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		((GridView) grid.findViewById(R.id.grid)).performItemClick(null, 1, 1);
		ImgActivity img = Robolectric.buildActivity(ImgActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
		// With no image shown yet, set wallpaper leaves no dialog showing.
		shadowOf(img).clickMenuItem(R.id.set_wallpaper);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Next while 2.jpg downloads: 3.jpg stays on screen when that download ends.
		tasks.runAll();
		// runAll starts the held download of 2.jpg; the test waits for the file to land in the
		// cache.
		TestSupport.waitFor(() -> FileUtil.fileExist(SEA_CACHE + "2.jpg"));
		// Next shows the cached 3.jpg; the bitmap is kept so that, after the 2.jpg download has
		// had time to finish, the test can check the same bitmap is still on screen.
		img.findViewById(R.id.next).performClick();
		Bitmap third = shown(img);
		Thread.sleep(500);
		step(img, 0, "3/4");
		assertSame(third, shown(img));
	}

	@Test
	public void failedDownloadsShowAnEmptyCellAndEndTheViewersBar() throws Exception {
		// A server of its own over a copy of Sea that has the index, three thumbnails and 1.jpg,
		// but no sm_1.jpg and no 2.jpg.
		File root = tmp.getRoot();
		FileUtil.createFolders(root + "/hd/Sea");
		for (String name : new String[] {"index.xml", "sm_2.jpg", "sm_3.jpg", "sm_4.jpg", "1.jpg"}) {
			Files.copy(Paths.get(TestSupport.SAMPLE + "hd/Sea/" + name), Paths.get(root + "/hd/Sea/" + name));
		}
		HttpServer server = WallServer.start(0, root);
		try {
			// The static root and the grid's url both point at this server, so every request of
			// this test goes there.
			MainActivity.strWebImgRootURLA = "http://127.0.0.1:" + server.getAddress().getPort() + "/hd/";
			gridIntent.putExtra("url", MainActivity.strWebImgRootURLA + "Sea/");
			// sm_1.jpg is missing: its cell stays empty and sm_4.jpg still takes a slot.
			GridActivity grid = openGrid();
			GridView cells = (GridView) grid.findViewById(R.id.grid);
			int empty = 0;
			for (int i = 0; i < 4; i++) {
				// A null item marks a cell whose thumbnail failed; exactly one, sm_1.jpg, should
				// be empty.
				empty += cells.getAdapter().getItem(i) == null ? 1 : 0;
			}
			assertEquals(1, empty);
			assertTrue(FileUtil.fileExist(SEA_CACHE + "sm_4.jpg"));
			// 2.jpg is missing: the viewer's bar goes.
			cells.performItemClick(null, 1, 1);
			ImgActivity img = Robolectric.buildActivity(ImgActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
			step(img, 0, "2/4");
			// The download of 2.jpg fails, so after the bar goes the image view has no drawable.
			assertNull(((ImageView) img.findViewById(R.id.image)).getDrawable());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void viewerMenusSetWallpaperSaveImageAndBookmark() throws Exception {
		ImgActivity img = openViewer(openGrid());
		// With low resolution the wallpaper is twice the display width.
		MainActivity.bHighRes = false;
		shadowOf(img).clickMenuItem(R.id.set_wallpaper);
		int width = img.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(2 * width, wallpaper().getWidth());

		// The save menu starts FileManagementSaveImage with the cached path, which copies the file
		// into Pictures under the same name.
		shadowOf(img).clickMenuItem(R.id.save_singleimage);
		Intent intent = shadowOf(img).getNextStartedActivity();
		FileManagementSaveImage save = Robolectric.buildActivity(FileManagementSaveImage.class, intent).setup().get();
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "2.jpg");
		assertEquals(img.getString(R.string.txt_image_saved, saved.getPath()), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(FileUtil.readFile(SEA_CACHE + "2.jpg"), FileUtil.readFile(saved.getPath()));
		assertTrue(save.isFinishing());
		// 9.jpg is not in the cache, so readFile gives null and the failure toast shows.
		intent.putExtra("imgpath", SEA_CACHE + "9.jpg");
		Robolectric.buildActivity(FileManagementSaveImage.class, intent).setup();
		assertEquals(img.getString(R.string.txt_image_save_failed), ShadowToast.getTextOfLatestToast());

		// The viewer's save menu bookmarks the album; the stored entry equals the grid intent's
		// "bookmark" extra.
		shadowOf(img).clickMenuItem(R.id.save);
		assertEquals(img.getString(R.string.txt_album_save), ShadowToast.getTextOfLatestToast());
		assertEquals(gridIntent.getStringExtra("bookmark"),
				new BookMarkUtil(TestSupport.BOOKMARKS, "bookmark").getElementList().get(0));
	}

	@Test
	public void combinHImageKeepsOrStretchesTallImagesAndStripsShortOnes() throws Exception {
		// Opening the viewer first downloads 2.jpg, which the large view then opens from the
		// cache.
		ImgActivity img = openViewer(openGrid());
		ImgViewLarge large = Robolectric.buildActivity(ImgViewLarge.class, new Intent()
				.putExtra("path", SEA_CACHE + "2.jpg")).setup().get();
		int width = img.getWindowManager().getDefaultDisplay().getWidth();
		int height = img.getWindowManager().getDefaultDisplay().getHeight();
		// A 960x800 image as the tall case and a 320x480 image as the short one.
		Bitmap tall = Bitmap.createBitmap(960, 800, Bitmap.Config.RGB_565);
		Bitmap shortImage = Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565);
		// The same expectations hold for the viewer and for the large view.
		for (boolean viewer : new boolean[] {true, false}) {
			MainActivity.bHighRes = true;
			// With high resolution the tall image comes back as the same object.
			assertSame(tall, viewer ? img.combinHImage(tall) : large.combinHImage(tall));
			MainActivity.bHighRes = false;
			// With low resolution the tall image is stretched to twice the display width by the
			// display height.
			Bitmap stretched = viewer ? img.combinHImage(tall) : large.combinHImage(tall);
			assertEquals(2 * width, stretched.getWidth());
			assertEquals(height, stretched.getHeight());
			// The short image also comes out at twice the display width by the display height.
			Bitmap strips = viewer ? img.combinHImage(shortImage) : large.combinHImage(shortImage);
			assertEquals(2 * width, strips.getWidth());
			assertEquals(height, strips.getHeight());
		}
	}
}
