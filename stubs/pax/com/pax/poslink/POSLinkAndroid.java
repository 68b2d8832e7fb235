// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink;

import android.content.Context;
import android.util.Log;

/** Start of the SDK on Android. */
public class POSLinkAndroid {
  public static void init(Context context) {
    Log.i("poslink", "init, log files " + LogSetting.fileName + "*");
  }
}
