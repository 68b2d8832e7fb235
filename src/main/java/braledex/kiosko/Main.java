/*
 * Runs the kiosk as one full-screen activity: a WebView with JavaScript on loads the configured
 * page and gets two bridges, a PAX object under "PAX" and the activity itself under "kiosko",
 * whose scale and print methods pass through to ScaleUsb and PrinterUsb. The scale is opened at
 * creation, while the printer is only constructed. onDestroy runs PAX.cleanup, then closes both
 * devices. post() lets code on any thread call a page function by queuing a javascript: URL on the
 * view.
 */
package braledex.kiosko;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The kiosk: a full-screen WebView whose page drives the PAX terminal (interface "PAX") and the
 * USB scale and printer (interface "kiosko").
 */
public class Main extends Activity {
  Context context;
  WebView view;
  ScaleUsb scale;
  PrinterUsb printer;

  static void log(String msg) {
    Log.d("kiosko", msg);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    view = new WebView(this);
    view.getSettings().setJavaScriptEnabled(true);
    // With a plain WebViewClient set, links the page follows load inside this view instead of
    // being handed to another app.
    view.setWebViewClient(new WebViewClient());
    view.addJavascriptInterface(new PAX(this, view), "PAX");
    // Only the @JavascriptInterface methods, scale and print, are reachable from the page through
    // this object.
    view.addJavascriptInterface(this, "kiosko");
    setContentView(view);
    hideSystemUi();

    scale = new ScaleUsb(this, getResources().getStringArray(R.array.scale));
    scale.open();
    printer = new PrinterUsb(this, getResources().getStringArray(R.array.printer));

    // Loads the page last, so both bridges and the devices already exist when its scripts first
    // call them.
    view.loadUrl(getString(R.string.url));
  }

  @Override
  protected void onDestroy() {
    // Per PAXTest, cleanup is what turns PAX.listen off again after an INIT with Listen On.
    PAX.cleanup(this);
    scale.close();
    printer.close();
    super.onDestroy();
  }

  void hideSystemUi() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  /**
   * Calls script('msg') in the page, on the view's thread; the USB devices post from their own.
   */
  void post(String script, String msg) {
    // msg sits inside single quotes in the script, so it goes through PAX.escape first;
    // post("scale_event", "12.50 lb") loads javascript:scale_event('12.50 lb').
    final String url = "javascript:" + script + "('" + PAX.escape(msg) + "')";
    view.post(new Runnable() {
      @Override
      public void run() {
        view.loadUrl(url);
      }
    });
  }

  @JavascriptInterface
  public int scale(String cmd) {
    // UsbTest shows -1 here when no attached device matched the scale's ids.
    return scale.scale(cmd);
  }

  @JavascriptInterface
  public void print(String text) {
    printer.print(text);
  }
}
