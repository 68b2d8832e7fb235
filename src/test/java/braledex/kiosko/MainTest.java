/*
 * Checks that starting Main loads the configured URL, registers a PAX instance and the activity
 * itself under their bridge names, and sets the hide-navigation and fullscreen flags.
 */
package braledex.kiosko;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  @Test
  public void startLoadsThePageWithBothInterfacesInFullScreen() {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    assertEquals(main.getString(R.string.url), shadowOf(main.view).getLastLoadedUrl());
    assertTrue(shadowOf(main.view).getJavascriptInterface("PAX") instanceof PAX);
    assertEquals(main, shadowOf(main.view).getJavascriptInterface("kiosko"));
    int flags = main.getWindow().getDecorView().getSystemUiVisibility();
    // Each flag is masked out, so the other immersive flags set alongside it don't affect the
    // comparison.
    assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
  }
}
