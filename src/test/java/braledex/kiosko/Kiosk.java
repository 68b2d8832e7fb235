package braledex.kiosko;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: does Android's part and starts Main, then plays the calls file named by
 * -Dcalls as the page would call the app (see README). Not a test: the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Kiosk.Page.class)
public class Kiosk {
  /** Prints every URL that the WebView loads: the page, then the events sent back to it. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    @Implementation
    @Override
    protected void loadUrl(String url) {
      System.out.println("webview: " + url);
      super.loadUrl(url);
    }
  }

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
    for (String line : lines) {
      if (line.startsWith("usb ")) {
        String[] ids = line.substring(4).trim().split("\\.");
        StandInUsbManager.attach(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
      }
    }
    ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    Main main = controller.get();
    for (String line : lines) {
      if (line.isBlank() || line.startsWith("#") || line.startsWith("usb ")) {
        continue;
      }
      System.out.println("> " + line);
      String[] call = line.split(" ", 2);
      if (call[0].equals("device")) {
        StandInUsbConnection.send(call[1]);
        Thread.sleep(500); // the devices' listening threads poll every 150 ms
      } else {
        String[] names = call[0].split("\\.", 2);
        Object target = shadowOf(main.view).getJavascriptInterface(names[0]);
        for (Method method : target.getClass().getMethods()) {
          if (method.getName().equals(names[1]) && method.isAnnotationPresent(JavascriptInterface.class)) {
            Object[] args = call.length > 1 ? call[1].split(" ", method.getParameterCount()) : new Object[0];
            Object ret = method.invoke(target, args);
            if (ret != null) {
              System.out.println("returned " + ret);
            }
          }
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    controller.pause().stop().destroy();
    for (File file : main.getFilesDir().listFiles()) {
      System.out.println("saved: " + file);
    }
  }
}
