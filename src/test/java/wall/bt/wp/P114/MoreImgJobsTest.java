/*
 * Exercises the online sets from MainActivity's tab 1 against the HTTP server that TestSupport
 * starts on port 18114 over the sample folder. MoreImgHome picks the hd or ld root by writing
 * MainActivity's static URL fields, then starts MoreImg. The tests build that MoreImg by hand from
 * the recorded intent. MoreImg reads the set's index.xml and downloads covers into the cache, off
 * the main thread, so tests poll with waitFor or hold the AsyncTask executor paused to control
 * when downloads run. The online grid pages by eight, and its labels are bare names.
 */
package wall.bt.wp.P114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.xl.util.BookMarkUtil;
import com.xl.util.FileUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The online sets, from MainActivity's "more" tab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MoreImgJobsTest {

	/**
	 * Album URLs and bookmarks built by the hd set start with this root.
	 */
	private static final String HD = "http://127.0.0.1:18114/hd/";
	private MainActivity main;
	private MoreImgHome home;

	/**
	 * The server is started once per test run; Wi-Fi is marked connected, and since the folder
	 * holds no bookmark, tab 1 is current, so home is MoreImgHome.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.cleanPopImg();
		TestSupport.startServer();
		TestSupport.wifi(true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		home = (MoreImgHome) main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Robolectric only records the intent started through main, so the MoreImg is built and set up
	 * from it here, after checking its target class.
	 */
	private MoreImg openHd() throws Exception {
		home.findViewById(R.id.btn_highres).performClick();
		Intent intent = shadowOf((android.app.Activity) main).getNextStartedActivity();
		assertEquals(MoreImg.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MoreImg.class, intent).setup().get();
	}

	private static GridView grid(MoreImg more) {
		return (GridView) more.findViewById(R.id.album_list);
	}

	private static String pageInfo(MoreImg more) {
		return ((TextView) more.findViewById(R.id.page_info)).getText().toString();
	}

	/**
	 * Scans the adapter's cells for an exact label match; it throws when the name is absent, so a
	 * bare call also asserts that the cell is shown.
	 */
	private static int position(MoreImg more, String name) {
		GridView grid = grid(more);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((TextView) cell.findViewById(R.id.tv_txt_cat)).getText().toString().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/**
	 * Covers arrive off the main thread, so this polls, up to waitFor's 20 seconds, until the grid
	 * holds the given number of cells.
	 */
	private static void waitForCells(MoreImg more, int count) throws Exception {
		TestSupport.waitFor(() -> grid(more).getAdapter().getCount() == count);
	}

	/**
	 * Idles after the click so work the button posts to the main looper has run before the test
	 * checks it.
	 */
	private static void answerLatestDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		TestSupport.idle();
	}

	@Test
	public void chooseSetWritesUrlPairsAndBackAsksToQuit() throws Exception {
		assertEquals(home.getString(R.string.txt_highres_title), ((TextView) home.findViewById(R.id.txt_hdimage)).getText());
		assertEquals(home.getString(R.string.txt_lowres_titleb), ((TextView) home.findViewById(R.id.txt_ldimageb)).getText());

		// The lowres button sets both the image root and its html root to the ld paths before
		// starting MoreImg.
		home.findViewById(R.id.btn_lowres).performClick();
		assertEquals("http://127.0.0.1:18114/ld/", MainActivity.strWebImgRootURLA);
		assertEquals("http://127.0.0.1:18114/html/ld/", MainActivity.strWebImgRootURLAHTML);
		assertEquals(MoreImg.class.getName(), shadowOf((android.app.Activity) main).getNextStartedActivity().getComponent().getClassName());
		openHd();
		assertEquals(HD, MainActivity.strWebImgRootURLA);
		assertEquals("http://127.0.0.1:18114/html/hd/", MainActivity.strWebImgRootURLAHTML);

		// The first back press is answered no and the app stays; the second is answered yes, which
		// finishes MainActivity as well.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void browseReadsIndexPagesEightAndShowsCovers() throws Exception {
		home.findViewById(R.id.btn_highres).performClick();
		Intent intent = shadowOf((android.app.Activity) main).getNextStartedActivity();
		// The root is changed after the intent is taken but before MoreImg is built; the server
		// answers 404 for the missing folder, which gives the no-data toast.
		MainActivity.strWebImgRootURLA = "http://127.0.0.1:18114/none/";
		Robolectric.buildActivity(MoreImg.class, intent).setup();
		assertEquals(home.getString(R.string.txt_no_wifi_data), ShadowToast.getTextOfLatestToast());

		// The paused executor holds each AsyncTask until runAll, which returns how many it ran.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		MoreImg more = openHd();
		// Three covers download at a time, the rest wait their turn.
		assertEquals(3, tasks.runAll());
		// runAll always returns zero or more, so the condition releases each newly queued download
		// on every poll until page 1 holds its eight cells.
		TestSupport.waitFor(() -> tasks.runAll() >= 0 && grid(more).getAdapter().getCount() == 8);
		assertEquals("page 1/2", pageInfo(more));
		TestSupport.assertGridShown(more, grid(more));
		// On the first page the prev button is hidden.
		assertEquals(View.GONE, more.findViewById(R.id.prev).getVisibility());
		// The index and each downloaded cover are kept in the cache folder under their own file
		// names.
		assertTrue(FileUtil.fileExist(TestSupport.CACHE + "index.xml"));
		assertTrue(FileUtil.fileExist(TestSupport.CACHE + "Night.jpg"));
		more.findViewById(R.id.next).performClick();
		// The root holds nine entries: eight on page 1, then Lake alone on page 2.
		TestSupport.waitFor(() -> tasks.runAll() >= 0 && grid(more).getAdapter().getCount() == 1);
		assertEquals("page 2/2", pageInfo(more));
		assertEquals(0, position(more, "Lake"));
		assertEquals(View.GONE, more.findViewById(R.id.next).getVisibility());

		// Without Wi-Fi: a toast, and the covers come from the cache.
		TestSupport.wifi(false);
		// Resetting puts back the default executor, so the offline MoreImg's tasks run without
		// runAll.
		ShadowPausedAsyncTask.reset();
		MoreImg offline = openHd();
		assertEquals(home.getString(R.string.txt_no_wifi_connection), ShadowToast.getTextOfLatestToast());
		waitForCells(offline, 8);
	}

	@Test
	public void indexIsReadWhenItsCacheFileCannotBeOpened() throws Exception {
		// A folder named index.xml stands where the cached index file would be written, so it
		// cannot be opened as a file; the index is still read and all eight cells appear.
		FileUtil.createFolders(TestSupport.CACHE + "index.xml");
		waitForCells(openHd(), 8);
	}

	@Test
	public void coversOfALeftPageOrFolderAreNotAddedAndLeaveNoDialog() throws Exception {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		MoreImg more = openHd();
		// Next before page 1's first three covers download: only page 2's Lake is added.
		more.findViewById(R.id.next).performClick();
		tasks.runAll();
		// The covers queued for page 1 still download once released; the wait for their files plus
		// the sleep and idle let any late result arrive before the count is checked.
		for (String name : new String[] {"City.jpg", "Sea.jpg", "Sky.jpg", "Lake.jpg"}) {
			TestSupport.waitFor(() -> FileUtil.fileExist(TestSupport.CACHE + name));
		}
		Thread.sleep(500);
		TestSupport.idle();
		assertEquals(1, grid(more).getAdapter().getCount());
		assertEquals(0, position(more, "Lake"));

		// Into City, whose covers are cached, while three root covers wait to download.
		FileUtil.createFolders(TestSupport.CACHE + "City");
		for (String name : new String[] {"City/Bridge.jpg", "City/Tower.jpg"}) {
			Files.copy(Paths.get(TestSupport.SAMPLE + "hd/" + name), Paths.get(TestSupport.CACHE + name));
		}
		// The executor is still paused, so the root's covers stay queued while City is opened.
		more = openHd();
		int city = position(more, "City");
		grid(more).performItemClick(null, city, city);
		waitForCells(more, 2);
		// Releasing the queued root covers after City's two cells are shown must leave no dialog
		// showing.
		tasks.runAll();
		TestSupport.waitFor(() -> FileUtil.fileExist(TestSupport.CACHE + "Snow.jpg"));
		Thread.sleep(500);
		TestSupport.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void categoryOpensInsideAndBackReturnsToRoot() throws Exception {
		MoreImg more = openHd();
		waitForCells(more, 8);
		int city = position(more, "City");
		grid(more).performItemClick(null, city, city);
		waitForCells(more, 2);
		assertEquals("page 1/1", pageInfo(more));
		// Tower is looked up only to assert that it is shown.
		position(more, "Tower");
		// A category's covers are cached in a subfolder named after the category.
		assertTrue(FileUtil.fileExist(TestSupport.CACHE + "City/Bridge.jpg"));

		// Back downloads the root's covers again where the cache lost them.
		for (String name : new String[] {"Sea.jpg", "Sky.jpg", "Forest.jpg", "Desert.jpg", "Snow.jpg"}) {
			FileUtil.delFile(TestSupport.CACHE + name);
		}
		// The first back press inside City returns to the root, re-downloads the deleted covers
		// and shows page 1 of 2 again.
		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForCells(more, 8);
		assertEquals("page 1/2", pageInfo(more));
		// At the root, back opens the quit dialog instead of finishing MoreImg.
		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(more.isFinishing());
	}

	@Test
	public void albumOpensGridAndLongPressBookmarksIt() throws Exception {
		MoreImg more = openHd();
		waitForCells(more, 8);
		int sea = position(more, "Sea");
		grid(more).performItemClick(null, sea, sea);
		// Tapping an album shows the opening toast and starts GridActivity with the album's URL
		// and its bookmark string.
		assertEquals(home.getString(R.string.txt_opening), ShadowToast.getTextOfLatestToast());
		Intent intent = shadowOf(more).getNextStartedActivity();
		assertEquals(GridActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(HD + "Sea/", intent.getStringExtra("url"));
		// The bookmark joins name, album URL and cached cover path with "|||", the form LocalImg
		// reads.
		String bookmark = "Sea|||" + HD + "Sea/|||" + TestSupport.CACHE + "Sea.jpg";
		assertEquals(bookmark, intent.getStringExtra("bookmark"));

		// Confirming the long press writes exactly that bookmark as the file's only entry.
		grid(more).getOnItemLongClickListener().onItemLongClick(grid(more), null, sea, sea);
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList(bookmark),
				new BookMarkUtil(TestSupport.BOOKMARKS, "bookmark").getElementList());
	}

	@Test
	public void clearCacheKeepsBookmarkedAlbumsOnly() throws Exception {
		MoreImg more = openHd();
		waitForCells(more, 8);
		// Each folder gets an index.xml so that the clearing has files to remove beside the
		// covers.
		for (String folder : new String[] {"Sea/", "Sky/", "City/Bridge/"}) {
			FileUtil.createFolders(TestSupport.CACHE + folder);
			java.nio.file.Files.write(java.nio.file.Paths.get(TestSupport.CACHE + folder + "index.xml"), new byte[] {1});
		}
		java.nio.file.Files.write(java.nio.file.Paths.get(TestSupport.CACHE + "City/Bridge.jpg"), new byte[] {1});
		int sea = position(more, "Sea");
		// Only Sea is bookmarked before the cache is cleared.
		grid(more).getOnItemLongClickListener().onItemLongClick(grid(more), null, sea, sea);
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);

		// Clearing runs off the main thread, so the test waits for the folders to vanish before
		// checking files.
		shadowOf(more).clickMenuItem(R.id.clearcache);
		TestSupport.waitFor(() -> !FileUtil.fileExist(TestSupport.CACHE + "City/Bridge/"));
		TestSupport.waitFor(() -> !FileUtil.fileExist(TestSupport.CACHE + "Sky/"));
		// Unbookmarked albums lose both their folder and cover, including a category's nested
		// album; Sea keeps both.
		assertFalse(FileUtil.fileExist(TestSupport.CACHE + "Sky.jpg"));
		assertFalse(FileUtil.fileExist(TestSupport.CACHE + "City/Bridge.jpg"));
		assertTrue(FileUtil.fileExist(TestSupport.CACHE + "Sea/index.xml"));
		assertTrue(FileUtil.fileExist(TestSupport.CACHE + "Sea.jpg"));
	}
}
