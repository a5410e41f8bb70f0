/*
 * Stand-in for the Bluetooth label printer, a device that the tests and the example can't have.
 * It is a Robolectric shadow of BluetoothDevice, given with @Config(shadows = LabelPrinter.class):
 * each connect gets a fresh RFCOMM socket, as on a phone, and the printer reads back what the
 * library wrote on the latest link and can send bytes back on it.
 */
package printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class LabelPrinter extends ShadowBluetoothDevice {
	@RealObject private BluetoothDevice device;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PipedInputStream link;
	private ShadowBluetoothSocket socket;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket created = Shadow.newInstanceOf(BluetoothSocket.class);
		ReflectionHelpers.setField(created, "mDevice", device);
		socket = Shadow.extract(created);
		// The shadow's own pipe holds 1024 bytes and blocks a larger label; this one holds 64 KiB.
		link = new PipedInputStream(1 << 16);
		socket.setOutputStream(new PipedOutputStream(link));
		printed.reset();
		return created;
	}

	/** All that the library wrote on the latest link, as GBK text. */
	public String received() throws IOException {
		byte[] bytes = new byte[link.available()];
		printed.write(bytes, 0, link.read(bytes));
		return printed.toString("GBK");
	}

	/** Drops the latest link, as when the printer is switched off. */
	public void dropLink() throws IOException {
		link.close();
	}

	/** Sends bytes back to the phone on the latest link. */
	public void reply(byte[] bytes) throws IOException {
		socket.getInputStreamFeeder().write(bytes);
	}
}
