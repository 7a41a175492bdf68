/*
 * Drives MainActivity's collection tab with seven bookmarks written before launch: six albums from
 * the hd root and Lake from the ld root, each stored as name, album URL and cover path joined by
 * "|||". The tests read grid cells through the adapter, page with the next button and open an
 * album. They also delete bookmarks by long press and a confirming dialog button, and check that
 * the bookmark file on disk changes to match.
 */
package wall.bt.wp.P114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** My collection, MainActivity's first tab, with bookmarks made as MoreImg makes them. */
@RunWith(RobolectricTestRunner.class)
public class LocalImgJobsTest {

	/**
	 * Six albums fill exactly the first page of six cells, so the Lake bookmark added in setUp
	 * lands alone on page 2.
	 */
	private static final String[] ALBUMS = {"Sea", "Sky", "Forest", "Desert", "Snow", "Sunset"};
	private MainActivity main;
	private LocalImg local;

	/**
	 * Each test starts from an empty PopImg folder, and the cover files are copied in before
	 * MainActivity is built, because a bookmark whose cover file is missing is left out of the
	 * grid (see the second test).
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.cleanPopImg();
		BookMarkUtil bUtil = new BookMarkUtil(TestSupport.BOOKMARKS, "bookmark");
		FileUtil.createFolders(TestSupport.CACHE);
		for (String name : ALBUMS) {
			Files.copy(Paths.get(TestSupport.SAMPLE + "hd/" + name + ".jpg"), Paths.get(TestSupport.CACHE + name + ".jpg"));
			bUtil.add(name + "|||http://127.0.0.1:18114/hd/" + name + "/|||" + TestSupport.CACHE + name + ".jpg");
		}
		Files.copy(Paths.get(TestSupport.SAMPLE + "ld/Lake.jpg"), Paths.get(TestSupport.CACHE + "Lake.jpg"));
		bUtil.add("Lake|||http://127.0.0.1:18114/ld/Lake/|||" + TestSupport.CACHE + "Lake.jpg");
		// Launch happens after the bookmark file is complete; idle then runs the work posted to
		// the main looper before the tab is read.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		// The collection tab's activity is registered under the id "local" in MainActivity's
		// LocalActivityManager.
		local = (LocalImg) main.getLocalActivityManager().getActivity("local");
	}

	private GridView grid() {
		return (GridView) local.findViewById(R.id.album_list);
	}

	/**
	 * Builds a fresh cell with a null convertView, so a label can be read even when no cell is
	 * laid out on screen.
	 */
	private String label(int position) {
		View cell = grid().getAdapter().getView(position, null, grid());
		return ((TextView) cell.findViewById(R.id.tv_txt_cat)).getText().toString();
	}

	private String pageInfo() {
		return ((TextView) local.findViewById(R.id.page_info)).getText().toString();
	}

	@Test
	public void collectionPagesOpensAndDeletesBookmarks() throws Exception {
		// With bookmarks present, tab 0 (the collection) is shown first; MainActivityTest checks
		// the case with none.
		assertEquals(0, MainActivity.tabHost.getCurrentTab());
		assertEquals(6, grid().getAdapter().getCount());
		assertEquals("page 1/2", pageInfo());
		TestSupport.assertGridShown(main, grid());
		// A label is the album name, a CRLF, then the cover's width and height: 960X800 for the hd
		// covers, 320X480 for Lake's ld cover.
		assertEquals("Sea\r\n(960X800)", label(0));
		local.findViewById(R.id.next).performClick();
		TestSupport.idle();
		assertEquals("page 2/2", pageInfo());
		assertEquals("Lake\r\n(320X480)", label(0));
		// On the last page the next button is hidden.
		assertEquals(View.GONE, local.findViewById(R.id.next).getVisibility());

		grid().performItemClick(null, 0, 0);
		// The started intent is recorded on main, the tab's parent activity, not on the LocalImg
		// itself.
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(GridActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18114/ld/Lake/", intent.getStringExtra("url"));

		// Deleting the last page's only bookmark steps back to the first page.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Seven bookmarks minus Lake leaves six, which fit one page, so the page info falls from
		// 2/2 to 1/1.
		assertEquals(6, new BookMarkUtil(TestSupport.BOOKMARKS, "bookmark").getElementList().size());
		assertEquals("page 1/1", pageInfo());
		assertEquals(6, grid().getAdapter().getCount());
		// Position 1 is Sky; once it is deleted, Forest moves up into that cell and the file's
		// second entry no longer names Sky.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("Forest\r\n(960X800)", label(1));
		assertFalse(new BookMarkUtil(TestSupport.BOOKMARKS, "bookmark").getElementList().get(1).startsWith("Sky"));

		// The delete-album menu item answers with the txt_deletealbum_msg toast.
		shadowOf(local).clickMenuItem(R.id.deletealbum);
		assertEquals(local.getString(R.string.txt_deletealbum_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDeletesThePressedBookmarkPastAMissingCover() throws Exception {
		// With Sea's cover gone, Sea is not shown, so position 0 is Sky; the long press there must
		// remove Sky, leaving Sea as the file's first entry and Forest as its second.
		FileUtil.delFile(TestSupport.CACHE + "Sea.jpg");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		local = (LocalImg) main.getLocalActivityManager().getActivity("local");
		assertEquals("Sky\r\n(960X800)", label(0));
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		java.util.List<String> left = new BookMarkUtil(TestSupport.BOOKMARKS, "bookmark").getElementList();
		assertTrue(left.get(0).startsWith("Sea|||"));
		assertTrue(left.get(1).startsWith("Forest|||"));
	}

	@Test
	public void backAsksToQuitAndOkResultShowsMoreTab() throws Exception {
		// Back is consumed (onKeyDown returns true) and opens a quit dialog; its negative button
		// leaves MainActivity running.
		assertTrue(local.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertFalse(main.isFinishing());

		grid().performItemClick(null, 0, 0);
		assertEquals(GridActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		// As ActivityThread hands a tab's result back: to the TabActivity, naming the tab.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, "local"), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent()),
				ClassParameter.from(android.app.ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		TestSupport.idle();
		// A RESULT_OK handed back for the "local" tab switches MainActivity to tab 1.
		assertEquals(1, MainActivity.tabHost.getCurrentTab());
	}
}
