// Stand-in for the PAX POSLink SDK, which no registry serves: written from PAX.java's calls.
package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The terminal's printer; the stand-in prints a bitmap as a PNG file in the app's files dir. */
public class POSLinkPrinter {
  public interface PrintListener {
    void onSuccess();

    void onError(ProcessResult result);
  }

  static POSLinkPrinter instance;
  Context context;
  int printed;

  public static synchronized POSLinkPrinter getInstance(Context context) {
    if (instance == null) {
      instance = new POSLinkPrinter();
    }
    instance.context = context;
    return instance;
  }

  public void setGray(int gray) {
    Log.i("poslink", "printer gray " + gray);
  }

  public void print(Bitmap bitmap, int cutMode, PrintListener listener) {
    File file = new File(context.getFilesDir(), "print" + (++printed) + ".png");
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (Exception e) {
      listener.onError(new ProcessResult("-1", e.getMessage()));
      return;
    }
    Log.i("poslink", "printed " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + file);
    listener.onSuccess();
  }
}
