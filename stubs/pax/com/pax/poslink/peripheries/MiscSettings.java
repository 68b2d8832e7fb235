// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink.peripheries;

import android.content.Context;
import android.util.Log;

/** The terminal's navigation keys; the stand-in logs each setting. */
public class MiscSettings {
  public static void setHomeKeyEnable(Context context, boolean enable) {
    Log.i("poslink", "home key " + (enable ? "enabled" : "disabled"));
  }

  public static void setRecentKeyEnable(Context context, boolean enable) {
    Log.i("poslink", "recent key " + (enable ? "enabled" : "disabled"));
  }
}
