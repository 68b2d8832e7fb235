// Stand-in for Android's USB permission dialog and for attaching a device, which Robolectric's
// UsbManager lacks: the user always allows, and only an attached device opens. Used by the tests
// and the launcher (robolectric.properties).
package braledex.kiosko;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
  static int attached;

  /** Grants, as the system does when the user allows: the caller's PendingIntent is sent. */
  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pi) {
    grantPermission(device);
    Intent intent = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
    try {
      pi.send(RuntimeEnvironment.getApplication(), 0, intent);
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A device that was unplugged can't be opened. */
  @Implementation
  protected UsbDeviceConnection openDevice(UsbDevice device) {
    return getDeviceList().containsValue(device) ? super.openDevice(device) : null;
  }

  /** Attaches a device with one interface of a bulk IN and a bulk OUT endpoint. */
  static void attach(int vendor, int product) {
    UsbInterface iface = new UsbInterface(0, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    iface.setEndpoints(new Parcelable[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
    configuration.setInterfaces(new Parcelable[] {iface});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++attached), vendor, product,
        0, 0, 0, "stand-in", "device " + vendor + "." + product, "1.0",
        new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
        .build(new IUsbSerialReader.Default());
    UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    shadowOf(manager).addOrUpdateUsbDevice(device, false);
  }
}
