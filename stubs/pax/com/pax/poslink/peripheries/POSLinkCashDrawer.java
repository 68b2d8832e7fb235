// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink.peripheries;

import android.content.Context;
import android.util.Log;

/** The terminal's cash drawer; the stand-in logs each opening. */
public class POSLinkCashDrawer {
  static POSLinkCashDrawer instance;

  public static synchronized POSLinkCashDrawer getInstance(Context context) {
    if (instance == null) {
      instance = new POSLinkCashDrawer();
    }
    return instance;
  }

  public void open() {
    Log.i("poslink", "cash drawer opened");
  }
}
