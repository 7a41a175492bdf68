/*
 * Launches the app through the package manager's launch intent from an empty PopImg folder and
 * checks the tabs it builds when no bookmark exists.
 */
package wall.bt.wp.P114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.cleanPopImg();
	}

	@Test
	public void startsWithTwoTabsAndShowsMoreWhileNoBookmark() {
		// The launch intent is resolved from the manifest, so this also checks that MainActivity
		// is the launcher activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("wall.bt.wp.P114");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		TestSupport.idle();

		// Both tabs exist even though the collection is empty, and its LocalImg is created.
		assertEquals(2, MainActivity.tabHost.getTabWidget().getTabCount());
		Activity local = main.getLocalActivityManager().getActivity("local");
		assertTrue(local instanceof LocalImg);
		// With no bookmark, tab 1 is shown first and its current activity is MoreImgHome.
		assertEquals(1, MainActivity.tabHost.getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MoreImgHome);
		// The cache root lies inside the app's PopImg folder.
		assertEquals("/data/PopImg/cache/", MainActivity.strLocalImgRootURLCache);
	}
}
