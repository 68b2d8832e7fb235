// Stand-in for the attached USB devices behind a connection, which Robolectric's
// UsbDeviceConnection doesn't answer: what is written to a device is printed and kept, and a
// device sends what it was given with send(). Used by the tests and the launcher.
package braledex.kiosko;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection extends ShadowUsbDeviceConnection {
  /** What the devices received, one entry a transfer. */
  static final List<String> received = new ArrayList<>();
  static byte[] toSend = new byte[0];

  /** Gives the attached devices text to send. */
  static synchronized void send(String text) {
    toSend = text.getBytes();
  }

  @Implementation
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    synchronized (StandInUsbConnection.class) {
      if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
        String text = new String(buffer, 0, length);
        System.out.println("usb device received: " + text);
        received.add(text);
        return length;
      }
      int n = Math.min(length, toSend.length);
      System.arraycopy(toSend, 0, buffer, 0, n);
      toSend = Arrays.copyOfRange(toSend, n, toSend.length);
      return n > 0 ? n : -1;
    }
  }
}
