/*
 * Robolectric tests check the exact command text that Print sends for each label layout, read back
 * through the LabelPrinter shadow of one device. Each test first bonds that device under a name
 * with pair(), since the outcome depends on the bonded device's name. Expected output is assembled
 * row by row with text() and ports(); each printed label here begins with two N\r commands and
 * ends with W1\r.
 */
package ixvodor.com.cn;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LabelPrinter.class)
public class PrintTest {
	private static final String UNPAIRED = "打印机和手机未配对，请在手机中和打印机配对！";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
	private final LabelPrinter printer = Shadow.extract(device);
	private final Print print = new Print();

	@Test
	public void connectsToThePairedPrinterOnly() throws Exception {
		pair("Speaker");
		// A bonded device named Speaker gives 2; one named IXVODOR-P1 gives 1 and receives one
		// N\r.
		assertEquals(2, print.PrinterConnect());

		pair("IXVODOR-P1");
		assertEquals(1, print.PrinterConnect());
		assertEquals("N\r", printer.received());
		// A link that the printer dropped is opened again.
		printer.dropLink();
		// The reconnect gets a new socket, whose creation clears what the shadow recorded, so
		// received() again shows only N\r.
		assertEquals(1, print.PrinterConnect());
		assertEquals("N\r", printer.received());

		printer.setShouldThrowSecurityExceptions(true);
		// A fresh Print, with every device call throwing SecurityException, gives 3.
		assertEquals(3, new Print().PrinterConnect());
	}

	@Test
	public void printsAnEponLabel() throws Exception {
		pair("IXVODOR-P1");
		assertEquals("打印成功", print.EPONlightway("GL001", "主干光路", "A1", "B2"));
		// Field rows step down from x 210 by 20, captions at y 7 and values at y 100.
		assertEquals("N\rN\rH10\r"
				+ text(210, 7, 1, 20, "光路编码：") + text(210, 100, 1, 20, "GL001")
				+ text(190, 7, 1, 20, "光路名称：") + text(190, 100, 1, 20, "主干光路")
				+ ports("A1", "B2") + "W1\r", printer.received());
	}

	@Test
	public void printsAnOrdinaryLabelWithAtMostThreeRowsAField() throws Exception {
		pair("IXVODOR-P1");
		assertEquals("打印成功", print.Ordinarylightway("GL001", "YW9", "一\n二\n三\n四", "A1", "B2"));
		// The four-line name keeps only its first three lines, at x 180, 160 and 140.
		assertEquals("N\rN\r"
				+ text(220, 7, 1, 20, "光路编码：") + text(220, 100, 1, 20, "GL001")
				+ text(200, 7, 1, 20, "承载业务：") + text(200, 100, 1, 20, "YW9")
				+ text(180, 7, 1, 20, "光路名称：") + text(180, 100, 1, 20, "一")
				+ text(160, 100, 1, 20, "二") + text(140, 100, 1, 20, "三")
				+ ports("A1", "B2") + "W1\r", printer.received());
	}

	@Test
	public void printsAnFtthLabelSplittingAFieldWiderThanTheTemplate() throws Exception {
		pair("IXVODOR-P1");
		String wide = "路".repeat(240);
		assertEquals("打印成功", print.FTTH("GL001", wide + "1号"));
		// The 242-character address breaks after its first 240 characters, the remainder going to
		// the next row at x 180.
		assertEquals("N\rN\r"
				+ text(220, 7, 1, 20, "光路编码：") + text(220, 100, 1, 20, "GL001")
				+ text(200, 7, 1, 20, "安装地址：") + text(200, 100, 1, 20, wide)
				+ text(180, 100, 1, 20, "1号") + "W1\r", printer.received());
	}

	@Test
	public void printsAQrLabelWithAtMostFiveRows() throws Exception {
		pair("IXVODOR-P1");
		assertEquals("打印成功", print.QRcodePrint("GL001", "1\n2\n3\n4\n5\n6"));
		// Value rows keep x 220 and step y down by 22 from 130 to 42; the sixth line is dropped.
		assertEquals("N\rN\rQ240,16\rH10\rb230,60,QR,0,0,o2,r3,m4,g0,s0,\"GL001\"\r"
				+ text(220, 130, 2, 22, "1") + text(220, 108, 2, 22, "2") + text(220, 86, 2, 22, "3")
				+ text(220, 64, 2, 22, "4") + text(220, 42, 2, 22, "5") + "W1\r", printer.received());
	}

	@Test
	public void printsAQs03QrLabelWithEveryRow() throws Exception {
		pair("IXVODOR-P1");
		assertEquals("打印成功", print.QS03QRcodePrint("GL001", "1\n2\n3\n4\n5\n6"));
		// Here rows step x down by 24 from 210 to 90, and all six lines are printed.
		assertEquals("N\rN\rQ240,16\rH10\rb10,100,QR,100,100,o3,r5,m4,g0,s8,\"GL001\"\r"
				+ text(210, 20, 1, 22, "1") + text(186, 20, 1, 22, "2") + text(162, 20, 1, 22, "3")
				+ text(138, 20, 1, 22, "4") + text(114, 20, 1, 22, "5") + text(90, 20, 1, 22, "6")
				+ "W1\r", printer.received());
	}

	@Test
	public void everyLabelAsksForPairingWithoutAPairedPrinter() {
		pair("Speaker");
		// Each layout returns the pairing message instead of printing.
		assertEquals(UNPAIRED, print.EPONlightway("GL001", "主干光路", "A1", "B2"));
		assertEquals(UNPAIRED, print.Ordinarylightway("GL001", "YW9", "主干光路", "A1", "B2"));
		assertEquals(UNPAIRED, print.FTTH("GL001", "1号"));
		assertEquals(UNPAIRED, print.QRcodePrint("GL001", "1号"));
		assertEquals(UNPAIRED, print.QS03QRcodePrint("GL001", "1号"));
	}

	@Test
	public void printsAgainAfterClose() throws Exception {
		pair("IXVODOR-P1");
		assertEquals("打印成功", print.FTTH("GL001", "1号"));
		print.Close();

		// After Close the next label connects anew, and the new socket's reset leaves only the
		// second label in received().
		assertEquals("打印成功", print.FTTH("GL002", "2号"));
		assertEquals("N\rN\r" + text(220, 7, 1, 20, "光路编码：") + text(220, 100, 1, 20, "GL002")
				+ text(200, 7, 1, 20, "安装地址：") + text(200, 100, 1, 20, "2号") + "W1\r", printer.received());
	}

	/** The host's part: the device is paired under this name in the phone's settings. */
	private void pair(String name) {
		printer.setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	/** The port rows that both fibre jumper templates print across the label. */
	private static String ports(String up, String down) {
		// Caption rows sit at y 358 and values at y 265, rotated 3, on rows at x 10 and 65.
		return text(10, 358, 3, 20, "上端端口：") + text(10, 265, 3, 20, up)
				+ text(65, 358, 3, 20, "下端端口：") + text(65, 265, 3, 20, down);
	}

	private static String text(int x, int y, int rotation, int font, String row) {
		// For example text(220, 7, 1, 20, "A") gives T220,7,1,6,20,20,N,"A" followed by a carriage
		// return.
		return "T" + x + "," + y + "," + rotation + ",6," + font + "," + font + ",N,\"" + row + "\"\r";
	}
}
