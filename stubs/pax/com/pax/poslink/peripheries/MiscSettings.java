// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink.peripheries;

import android.content.Context;
import android.util.Log;

/** The terminal's navigation keys; the stand-in keeps whether each is enabled. */
public class MiscSettings {
  static boolean homeKey = true, recentKey = true;

  public static void setHomeKeyEnable(Context context, boolean enable) {
    homeKey = enable;
    Log.i("poslink", "home key " + (enable ? "enabled" : "disabled"));
  }

  public static void setRecentKeyEnable(Context context, boolean enable) {
    recentKey = enable;
    Log.i("poslink", "recent key " + (enable ? "enabled" : "disabled"));
  }
}
