package wall.bt.wp.P114;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.WallpaperManager;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registered in robolectric.properties (shadows=...). A shadow registered for a class replaces
 * Robolectric's default one; methods without @Implementation run the real framework code.
 * Replacements for Activity subclasses must extend ShadowActivity (via ParentShadowActivity here).
 */
public class RealTabShadows {
  /** ShadowActivity.getParent() returns its own (null) field; return the real mParent instead. */
  @Implements(Activity.class)
  public static class ParentShadowActivity extends ShadowActivity {
    @RealObject Activity real;
    @Implementation protected Activity getParent() { return ReflectionHelpers.getField(real, "mParent"); }
    /** ShadowActivity.finish() only marks this activity; a tab's activity finishes its TabActivity too, as Activity.finish does. */
    @Implementation protected void finish() {
      if (getParent() != null) getParent().finishFromChild(real);
      super.finish();
    }
  }

  // Robolectric's ShadowTabHost/TabSpec/TabActivity/ActivityGroup fake tabs: intents never start.
  @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
  @Implements(TabHost.TabSpec.class) public static class RealTabSpec {}
  @Implements(ActivityGroup.class) public static class RealActivityGroup extends ParentShadowActivity {}
  @Implements(TabActivity.class) public static class RealTabActivity extends RealActivityGroup {}

  /** SDK 35 ActivityThread.performLaunchActivity asks this; Robolectric's IPackageManager proxy can't answer. */
  @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
  public static class NoSdkSandbox {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) { return false; }
  }

  /** Robolectric 4.18.1's ShadowWallpaperManager references android.app.wallpaper.WallpaperDescription,
   *  absent from the SDK 35 android-all jar -> NoClassDefFoundError. Replace it. */
  @Implements(WallpaperManager.class)
  public static class SimpleWallpaperManager {
    public static Bitmap last;
    @Implementation protected void setBitmap(Bitmap b) { last = b; }
    @Resetter public static void reset() { last = null; }
  }
}
