package ixvodor.com.cn;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import printer.LabelPrinter;

/**
 * The library's example, on Robolectric with the stand-in printer of stubs/:
 * mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LabelPrinter.class)
public class PrintExample {

	@Test
	public void printLabels() throws Exception {
		// The host app's part: the printer is paired in the phone's settings.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		LabelPrinter printer = Shadow.extract(device);
		printer.setName("IXVODOR-Q1");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		Print print = new Print();
		System.out.println("FTTH: " + print.FTTH("GL-0001", "建国路1号\n3单元"));
		System.out.println("QR: " + print.QRcodePrint("GL-0001", "光路 GL-0001\n建国路1号"));
		System.out.println("The printer received:\n" + printer.received().replace('\r', '\n'));
		print.Close();
	}
}
