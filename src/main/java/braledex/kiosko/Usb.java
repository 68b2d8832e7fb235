/*
 * Finds an attached USB device matching a configured id list, asks the user for permission, picks
 * bulk endpoints, and then exchanges text with the device. The permission receiver set up by open
 * fills device, iface and the endpoints, then calls the opennext hook. connect opens the device
 * and claims the interface, after which write, read and the listen thread share the connection
 * field. close sets done to stop the polling loop and releases the connection. Received text is
 * passed, together with SCRIPT, to the hosting Main context.
 */
package braledex.kiosko;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class Usb implements Runnable {

	Context context;
	UsbDevice device;
	String did;
	UsbInterface iface;
	UsbDeviceConnection connection;
	String ACTION_USB_PERMISSION;
	UsbEndpoint input = null;
	UsbEndpoint output = null;
	String[] dids;
	String SCRIPT;
	/**
	 * Shared receive buffer reused by every read, so a single read returns at most 1024 bytes.
	 */
	byte[] bytes = new byte[1024];
	/**
	 * Volatile because the listen thread polls it while close sets it from another thread.
	 */
	volatile boolean done = false;   


	public Usb(Context the_context, String[] the_dids) {
		context = the_context;
		dids = the_dids;
	}

	void open(final boolean want_input, final boolean want_output) {
		// the matched device is only stored in the field once permission is granted
		UsbDevice found = null;
		device = null;
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		// Collects the device count and every device's vendor.product ids in decimal, e.g. "[2
		// 1027.24577 1659.8963]", only for the log line.
		String str = "[" + Integer.toString(deviceList.size());
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice usbDevice = deviceIterator.next();
			str += " " + Integer.toString(usbDevice.getVendorId())+"."+Integer.toString(usbDevice.getProductId());
			// After a match the loop keeps running only to finish the log text, so the first
			// matching device wins.
			if (found != null) continue;
			for (String ids : dids) {
				// Only the text before the first colon is compared: "1027:x" matches any product
				// of vendor 1027, while "1027.24577:x" matches only that product; the whole entry
				// is kept in did.
				String[] idf = ids.split(":");
				if (idf[0].equals(Integer.toString(usbDevice.getVendorId())) || idf[0].equals(Integer.toString(usbDevice.getVendorId())+"."+Integer.toString(usbDevice.getProductId()))) {
					found = usbDevice;
					this.did = ids;
					break;
				}
			}
		}
		str += "]";
		Main.log("usb.open - " + str + " " + (found == null ? "null" : did));

		if (found == null) return;

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (ACTION_USB_PERMISSION.equals(action) == false) return;
				// Each open registers its own receiver, for its own request only.
				Usb.this.context.unregisterReceiver(this);

				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == false) {
					Main.log("usb.open - permission false");
					return;
				}
				device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if ( device == null) {
					Main.log("usb.open - device false");
					return;
				}
				// Interfaces are tried in order, and the first one offering every requested bulk
				// direction stays in iface.
				for (int i = 0; i < device.getInterfaceCount(); i++) {
					iface = device.getInterface(i);
					input = null;
					output = null;
					// The scan stops as soon as each wanted endpoint is found, so the first bulk
					// IN and first bulk OUT endpoints are used.
					for (int j = 0; 
							((want_input && input == null) ||
							(want_output && output == null)) &&
							j < iface.getEndpointCount();
							j++) {
						UsbEndpoint ep = iface.getEndpoint(j);
						if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (want_input && input == null && ep.getDirection() == UsbConstants.USB_DIR_IN) {
								input = ep;
							}
							if (want_output && output == null && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
								output = ep;
							}
						}
					}
					if ((want_input && input == null) ||
							(want_output && output == null)) {
						continue;
					}
					break;
				}
				// Also reached when no interface fit, in which case iface is left at the last one
				// tried.
				if ((want_input && input == null) ||
						(want_output && output == null)) {
					Main.log("usb.open - input/output false");
					return;
				}

				opennext();
			}
		}, new IntentFilter(ACTION_USB_PERMISSION));

		manager.requestPermission(found, pi);
	}

	void opennext() {}

	public void close() {
		done = true;
		release();
		Main.log("usb.close");
	}

	boolean connect() {
		connection = null;
		if (device == null) return false;

		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Relies on device having been set by the permission receiver, so this only succeeds after
		// open has finished.
		connection = manager.openDevice(device);
		if (connection == null) {
			Main.log("usb.connect - connection false");
			return false;
		}
		// The true argument forces any kernel driver off the interface; on failure the connection
		// is closed so no half-open handle remains.
		if (connection.claimInterface(iface, true) == false) {
			Main.log("usb.connect - claim false");
			connection.close();
			connection = null;
			return false;
		}
		return true;
	}

	void release() {
		if (connection == null) return;
		connection.releaseInterface(iface);
		connection.close();
		connection = null;
	}

	int write(String str) {
		if (connection == null) return -1;
		if (str == null || str.length() == 0) return 0 ;
		
		// Encodes with the platform default charset.
		byte[] bytes = str.getBytes();
		
		// Returns the number of bytes sent, or a negative value on failure or after the one-second
		// timeout.
		int ret = connection.bulkTransfer(output, bytes, bytes.length, 1000/*ms*/);
		Main.log("usb.write - "+ret);
		return ret;
	}
	
	String read() {
		if (connection == null) return null;

		// A timeout or error gives a non-positive count, which becomes null so the poll loop skips
		// it.
		int ret = connection.bulkTransfer(input, bytes, bytes.length, 1000);
		if (ret > 0) Main.log("usb.read - "+ret);
		return (ret > 0 ? new String(bytes, 0, ret) : null);
	}

	void listen() {
		done = false;
		Thread thread = new Thread(this);
		thread.start();
	}

	public void run() {
		Main.log("usb.listen");

		// Each pass blocks up to one second in read and then sleeps 150 ms; exceptions from read
		// or receive are swallowed so polling continues until done is set.
		while (!done) {
			try {
				String msg = read();
				if (msg != null) {
					receive(msg.trim());
				}
			}
			catch (Exception e) {}
			try { Thread.sleep(150); } catch (Exception e) {}
		}
	}

	/**
	 * Casts context to Main, so this only works when the object was built with a Main as its
	 * context.
	 */
	void receive(String msg) {
		Main.log("usb.receive - "+msg);
		((Main)context).post(SCRIPT, msg);
	}
}
