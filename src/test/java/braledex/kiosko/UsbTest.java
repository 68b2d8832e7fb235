/*
 * Runs Main with StandInUsbManager and StandInUsbConnection, so a device can be attached by vendor
 * and product id before the activity starts. Each test then checks what the scale and printer
 * write and what the page is sent. start() clears the recorded transfers and any pending device
 * output, since both are static and shared across tests. reading() makes the device send text,
 * then polls up to 30 times, 100 ms apart, idling the main looper so the scale thread's post
 * reaches the WebView.
 */
package braledex.kiosko;

import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
  ActivityController<Main> controller;
  Main main;

  void start(int vendor, int product) {
    StandInUsbConnection.received.clear();
    // Drops bytes left over from an earlier test, which the scale would otherwise read.
    StandInUsbConnection.send("");
    // Attached before the activity is built, so the device is present when Main creates the scale
    // and printer.
    StandInUsbManager.attach(vendor, product);
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
  }

  /** The last URL the page loaded, once the scale's thread posted or 3 s passed. */
  String reading(String text) throws InterruptedException {
    String before = shadowOf(main.view).getLastLoadedUrl();
    StandInUsbConnection.send(text);
    // Stops as soon as the URL changes; after 3 s the unchanged URL is returned.
    for (int i = 0; i < 30 && before.equals(shadowOf(main.view).getLastLoadedUrl()); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return shadowOf(main.view).getLastLoadedUrl();
  }

  @After
  public void stop() {
    controller.destroy();
  }

  @Test
  public void scaleReadsTheConfiguredCommandAndPostsEachReading() throws Exception {
    start(1659, 8963);
    // The device then receives W, the command written for "read".
    main.scale("read");
    assertEquals(Arrays.asList("W"), StandInUsbConnection.received);
    assertEquals("javascript:scale_event('12.50 lb')", reading("12.50 lb"));
    assertEquals("javascript:scale_event('3 lb')", reading("3 lb"));
  }

  @Test
  public void printWritesTheTextToThePrinterOnceAfterItIsPluggedInAgain() {
    start(1208, 3605);
    main.print("Hello");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("Hello"), StandInUsbConnection.received);
    // Unplugs the printer and plugs in a new device with the same ids; the expected list shows
    // each text written once.
    shadowOf(main.getSystemService(UsbManager.class)).removeUsbDevice(main.printer.device);
    StandInUsbManager.attach(1208, 3605);
    main.print("Again");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("Hello", "Again"), StandInUsbConnection.received);
  }

  @Test
  public void deviceThatNoIdMatchesIsLeftAlone() throws Exception {
    // Ids 1 and 2 match neither device: print writes nothing, scale returns -1, and the page keeps
    // its first URL.
    start(1, 2);
    main.print("Hello");
    assertEquals(-1, main.scale("read"));
    assertEquals(main.getString(R.string.url), reading("12.50 lb"));
    assertEquals(Collections.emptyList(), StandInUsbConnection.received);
  }
}
