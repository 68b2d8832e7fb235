/*
 * Sends text to a USB printer through Usb. Without a device, print opens one and opennext prints
 * once it is ready; otherwise it prints directly and reopens when the write returns a negative
 * value.
 */
package braledex.kiosko;

import android.content.Context;

public class PrinterUsb extends Usb {
  String text;

  public PrinterUsb(Context context, String[] params) {
    super(context, params);
    ACTION_USB_PERMISSION = "braledex.kiosko.PrinterUsb";
  }

  public void print(String t) {
    text = t;
    try {
      if (device == null) {
        open();
      } else {
        if (print() < 0) {
          open();
        }
      }
    }
    catch (Exception e) {
      Main.log("printerusb.print - " + e.getMessage());
    }
  }

  void open() {
    super.open(false, true);
  }

  @Override
  void opennext() {
    print();
  }

  /**
   * Each print connects, writes the stored text and releases.
   */
  int print() {
    connect();
    int ret = write(text);
    release();
    return ret;
  }
}
