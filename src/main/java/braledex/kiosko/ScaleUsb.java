/*
 * Drives a USB scale through Usb. After open, opennext connects and reads type and the read
 * command from the second and third colon-separated fields of did. It sets the serial line for
 * prolific devices, then listens. scale writes a command, replacing "read" with the stored read
 * string.
 */
package braledex.kiosko;

import android.content.Context;

public class ScaleUsb extends Usb {
  String type = "";
  String read = "";

  public ScaleUsb(Context context, String[] params) {
    super(context, params);
    ACTION_USB_PERMISSION = "braledex.kiosko.ScaleUsb";
    SCRIPT = "scale_event";
  }

  void open() {
    super.open(true, true);
  }

  @Override
  void opennext() {
    connect();
    if (connection == null) {
      return;
    }
    // E.g. did "a:prolific:W" gives type "prolific" and read "W"; missing fields become empty
    // strings.
    String[] splits = did.split(":");
    type = splits.length > 1 ? splits[1] : "";
    read = splits.length > 2 ? splits[2] : "";
    if (type.equals("prolific")) {
      // SET_LINE_CODING: 9600 baud, 1 stop bit, no parity, 8 data bits
      byte[] buffer = new byte[] { (byte) 0x80, (byte) 0x25,  0x00, 0x00, 0x00, 0x00, 0x08};
      int ret = connection.controlTransfer(0x21, 0x20, 0x0000, 0x0000, buffer, buffer.length, 1000);
      if (ret < 0) {
        Main.log("scale - SET_LINE failed");
      }
    }
    listen();
  }

  int scale(String cmd) {
    if (cmd.equals("read")) {
      cmd = read;
    }
    return write(cmd);
  }
}
