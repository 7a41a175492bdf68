package wall.bt.wp.P114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.cleanPopImg();
	}

	@Test
	public void startsWithTwoTabsAndShowsMoreWhileNoBookmark() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();

		assertEquals(2, MainActivity.tabHost.getTabWidget().getTabCount());
		Activity local = main.getLocalActivityManager().getActivity("local");
		assertTrue(local instanceof LocalImg);
		assertEquals(1, MainActivity.tabHost.getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MoreImgHome);
		assertEquals("/data/PopImg/cache/", MainActivity.strLocalImgRootURLCache);
	}
}
